/*
 * Sets every bean definition to lazy initialization unless an exclude filter rejects it.
 * postProcessBeanFactory first gathers the filters: each exclude-filter bean, plus one built-in
 * filter for SmartInitializingSingleton types. It then walks every bean definition name. For each
 * AbstractBeanDefinition that is not already lazy, it resolves the bean type and turns lazyInit on
 * when no filter matches.
 */
package org.springframework.boot.autoconfigure.web.lazyInitialization;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.boot.autoconfigure.web.lazyInitialization.filter.InforsuiteLazyInitializationExcludeFilter;
import org.springframework.core.Ordered;

/**
 * Post processor to apply {@link InforsuiteLazyInitializationExcludeFilter}s to any
 * {@link AbstractBeanDefinition}s found in the application context.
 *
 */
public final class InforsuiteLazyInitializationBeanFactoryPostProcessor implements BeanFactoryPostProcessor, Ordered {

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    // Filters are collected once, before the loop, so every definition is tested against the same
    // list.
    Collection<InforsuiteLazyInitializationExcludeFilter> filters = getFilters(beanFactory);
    String[] beanDefinitionNames = beanFactory.getBeanDefinitionNames();
    for (String beanName : beanDefinitionNames) {
      BeanDefinition beanDefinition = beanFactory.getBeanDefinition(beanName);
      if (beanDefinition instanceof AbstractBeanDefinition) {
        postProcess(beanFactory, filters, beanName, (AbstractBeanDefinition) beanDefinition);
      }
    }
  }

  /**
   * Filter beans are looked up without non-singletons and without eager initialization. The
   * SmartInitializingSingleton filter is appended after them.
   */
  private Collection<InforsuiteLazyInitializationExcludeFilter> getFilters(ConfigurableListableBeanFactory beanFactory) {
    ArrayList<InforsuiteLazyInitializationExcludeFilter> filters = new ArrayList<>(
            beanFactory.getBeansOfType(InforsuiteLazyInitializationExcludeFilter.class, false, false).values());
    filters.add(InforsuiteLazyInitializationExcludeFilter.forBeanTypes(SmartInitializingSingleton.class));
    return filters;
  }

  /**
   * A definition already flagged lazy is left as is. Any other definition becomes lazy unless
   * excluded.
   */
  private void postProcess(ConfigurableListableBeanFactory beanFactory,
                           Collection<InforsuiteLazyInitializationExcludeFilter> filters, String beanName, AbstractBeanDefinition beanDefinition) {
    Boolean lazyInit = beanDefinition.isLazyInit();
    if (lazyInit == null || !lazyInit) {
      Class<?> beanType = getBeanType(beanFactory, beanName);
      if (!isExcluded(filters, beanName, beanDefinition, beanType)) {
        beanDefinition.setLazyInit(true);
      }
    }
  }

  /**
   * A NoSuchBeanDefinitionException becomes null. isExcluded treats null as not excluded, so such
   * a bean is made lazy.
   */
  private Class<?> getBeanType(ConfigurableListableBeanFactory beanFactory, String beanName) {
    try {
      return beanFactory.getType(beanName);
    }
    catch (NoSuchBeanDefinitionException ex) {
      return null;
    }
  }

  /**
   * Returns true at the first matching filter. With a null type or an empty filter list the answer
   * is false.
   */
  private boolean isExcluded(Collection<InforsuiteLazyInitializationExcludeFilter> filters, String beanName,
                             AbstractBeanDefinition beanDefinition, Class<?> beanType) {
    for (InforsuiteLazyInitializationExcludeFilter filter : filters) {
      if (beanType != null && filter.isExcluded(beanName, beanDefinition, beanType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Highest precedence puts this ahead of other ordered BeanFactoryPostProcessors.
   */
  @Override
  public int getOrder() {
    return Ordered.HIGHEST_PRECEDENCE;
  }

}
