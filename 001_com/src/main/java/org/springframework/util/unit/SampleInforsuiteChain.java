/*
 * Enables Spring's static-resource chain when the environment property inforsuite.chain is true,
 * by appending a property source with the resource-chain keys set to true. Nothing is added
 * otherwise.
 */
package org.springframework.util.unit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

public class SampleInforsuiteChain implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {
  private boolean chain = false;

  @Override
  public void initialize(ConfigurableApplicationContext applicationContext) {
    ConfigurableEnvironment environment = applicationContext.getEnvironment();
       
    // Boolean.parseBoolean returns false for a missing (null) property or any text other than
    // "true" in any case.
    chain = Boolean.parseBoolean(
    environment.getProperty("inforsuite.chain"));
    
    environment.getProperty("spring.web.resources.chain.enabled");
    MutablePropertySources sources = environment.getPropertySources();

    Map<String, Object> map = new LinkedHashMap<>();
    if (chain == true) {
        map.put("spring.web.resources.chain.enabled",chain);
        map.put("spring.resources.chain.enabled",chain);

        // Both sources share the same map holding both keys. addLast gives them the lowest
        // precedence, so any source already defining these keys still wins.
        sources.addLast(new MapPropertySource("spring.web.resources.chain.enabled", map));
        sources.addLast(new MapPropertySource("spring.resources.chain.enabled", map));
    } 
     
   }

  @Override
  public int getOrder() {
    // Order 0 places this between initializers with negative and positive orders.
    return 0;
  }
  
}
