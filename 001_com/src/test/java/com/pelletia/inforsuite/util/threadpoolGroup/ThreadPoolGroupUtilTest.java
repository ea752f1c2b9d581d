/*
 * Starts the pools defined in the test resources' ThreadPoolGroup.xml. A request URL must select
 * the pool whose map matches it, and any other URL gets the default executor. Starting must be
 * refused while the function is disabled.
 */
package com.pelletia.inforsuite.util.threadpoolGroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Pools from the test resources' ThreadPoolGroup.xml, chosen by request URL. */
class ThreadPoolGroupUtilTest {

	@AfterEach
	void stopPools() {
		// Disables the function and stops every pool SaxReader parsed, so no threads outlive a
		// test and the next test starts disabled.
		ThreadPoolGroupUtil.setEnabled(false);
		for (CustomThreadExecutor c : SaxReader.handler.getCteList()) {
			if (c.getExecutor() != null) {
				c.getExecutor().shutdownNow();
			}
		}
	}

	@Test
	void urlPicksThePoolOfItsMap() throws Exception {
		ThreadPoolGroupUtil.setEnabled(true);
		ThreadPoolGroupUtil.startThreadPoolGroup();

		CustomThreadExecutor orders = ThreadPoolGroupUtil.getCustomThreadpool("/api/orders/1");
		assertEquals("orders", orders.getName());
		CompletableFuture<String> thread = new CompletableFuture<>();
		orders.execute(() -> thread.complete(Thread.currentThread().getName()));
		// Threads of the orders pool are named with the pool name followed by two dashes.
		assertTrue(thread.get(5, TimeUnit.SECONDS).startsWith("orders--"));

		assertSame(ThreadPoolGroupUtil.getDefaultExecutor(), ThreadPoolGroupUtil.getCustomThreadpool("/other/1"));
	}

	@Test
	void fileEnabledButFunctionDisabledIsRefused() {
		// stopPools disables the function after every test and this test never enables it, so the
		// start throws.
		assertThrows(RuntimeException.class, ThreadPoolGroupUtil::startThreadPoolGroup);
	}
}
