package com.pelletia.inforsuite.common;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelletia.inforsuite.common.exception.BudgetMoneyLessInvoiceException;
import com.pelletia.inforsuite.common.exception.DataAccessException;
import com.pelletia.inforsuite.common.exception.ObjectAlreadyDeletedException;
import com.pelletia.inforsuite.common.exception.ObjectNotExistException;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;

class ExceptionConvertAdviceTest {

	interface Work {
		void run();
	}

	private static Work proxy(MethodInterceptor advice, RuntimeException thrown, Error error) {
		ProxyFactory factory = new ProxyFactory(Work.class, advice);
		factory.setTarget((Work) () -> {
			if (error != null) {
				throw error;
			}
			throw thrown;
		});
		return (Work) factory.getProxy();
	}

	@Test
	void managerAdviceKeepsKnownTypesAndWrapsTheRest() {
		ObjectNotExistException notExist = new ObjectNotExistException("missing");
		ObjectNotExistException rewrapped = assertThrows(ObjectNotExistException.class,
				() -> proxy(new ManagerExceptionConvertAdvice(), notExist, null).run());
		assertSame(notExist, rewrapped.getCause());

		ObjectAlreadyDeletedException deleted = new ObjectAlreadyDeletedException("gone");
		assertSame(deleted, assertThrows(ObjectAlreadyDeletedException.class,
				() -> proxy(new ManagerExceptionConvertAdvice(), deleted, null).run()).getCause());

		BudgetMoneyLessInvoiceException budget = new BudgetMoneyLessInvoiceException("budget");
		assertSame(budget, assertThrows(DataAccessException.class,
				() -> proxy(new ManagerExceptionConvertAdvice(), budget, null).run()).getCause());

		AssertionError error = new AssertionError("fatal");
		assertSame(error, assertThrows(AssertionError.class,
				() -> proxy(new ManagerExceptionConvertAdvice(), null, error).run()));
	}

	@Test
	void dbAdviceWrapsEveryExceptionButNotErrors() {
		ObjectNotExistException notExist = new ObjectNotExistException("missing");
		assertSame(notExist, assertThrows(DataAccessException.class,
				() -> proxy(new DBExceptionConvertAdvice(), notExist, null).run()).getCause());

		AssertionError error = new AssertionError("fatal");
		assertSame(error, assertThrows(AssertionError.class,
				() -> proxy(new DBExceptionConvertAdvice(), null, error).run()));
	}
}
