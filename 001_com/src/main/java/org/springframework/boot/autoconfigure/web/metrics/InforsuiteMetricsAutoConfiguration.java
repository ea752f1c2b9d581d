/*
 * Registers a metrics binder bean on Micrometer's MeterRegistry. This happens only in a web
 * application where both InforsuiteMetrics and Manager are on the classpath.
 */
package org.springframework.boot.autoconfigure.web.metrics;

import com.pelletia.bixi.Manager;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnWebApplication
@ConditionalOnClass(value = { InforsuiteMetrics.class ,Manager.class } )
public class InforsuiteMetricsAutoConfiguration {
    // Created only when a MeterRegistry bean exists and no InforsuiteMetrics or binder bean is
    // already defined, so an application-defined bean takes its place.
    @Bean
    @ConditionalOnBean(MeterRegistry.class)
    @ConditionalOnMissingBean({ InforsuiteMetrics.class, InforsuiteMetricsBinder.class })
    public InforsuiteMetricsBinder inforsuiteMetricsBinder(MeterRegistry meterRegistry) {
        return new InforsuiteMetricsBinder(meterRegistry);
    }
}
