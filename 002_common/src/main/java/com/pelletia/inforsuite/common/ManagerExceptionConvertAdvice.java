/*
 * Interceptor that runs the intercepted call and, on any Exception, throws a new exception of the
 * matching category built from the caught one. For example, a thrown ObjectNotExistException comes
 * back as a new ObjectNotExistException. Errors are not caught.
 */
package com.pelletia.inforsuite.common;

import com.pelletia.inforsuite.common.exception.DataAccessException;
import com.pelletia.inforsuite.common.exception.DataOperationException;
import com.pelletia.inforsuite.common.exception.ObjectAlreadyDeletedException;
import com.pelletia.inforsuite.common.exception.ObjectAlreadyExistException;
import com.pelletia.inforsuite.common.exception.ObjectCompletenessException;
import com.pelletia.inforsuite.common.exception.ObjectNotExistException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ManagerExceptionConvertAdvice implements MethodInterceptor{
		
		
		public Object invoke(MethodInvocation invocation) throws Throwable {			
			
			try 
			{
				return invocation.proceed();
			}
			catch (Exception e)
			{
				
				// The checks run in this order, so a subclass of a listed type gets the first
				// wrapper it matches. Anything that matches none, including a DataAccessException,
				// becomes a DataAccessException.
				if (e instanceof ObjectNotExistException)
					throw new ObjectNotExistException(e);
				else if (e instanceof ObjectAlreadyExistException)
					throw new ObjectAlreadyExistException(e);
				else if (e instanceof ObjectAlreadyDeletedException)
					throw new ObjectAlreadyDeletedException(e);
				else if (e instanceof ObjectCompletenessException)
					throw new ObjectCompletenessException(e);
				else if (e instanceof DataOperationException)
					throw new DataOperationException(e);
				else
					throw new DataAccessException(e);
					
			}

		}

	}
