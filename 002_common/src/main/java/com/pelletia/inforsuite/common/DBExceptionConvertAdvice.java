/*
 * Interceptor that runs the intercepted call unchanged and rethrows any Exception it raises as a
 * DataAccessException built from it.
 */
package com.pelletia.inforsuite.common;

import com.pelletia.inforsuite.common.exception.DataAccessException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class DBExceptionConvertAdvice implements MethodInterceptor {

	public Object invoke(MethodInvocation invocation) throws Throwable {

		try {
			return invocation.proceed();
		} catch (Exception e) {
			throw new DataAccessException(e);
		}

	}
}
