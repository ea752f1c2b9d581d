package com.pelletia.inforsuite.util.threadpoolGroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.pelletia.inforsuite.util.threads.DispatcherQueue;

/** The custom executor's rules and the dispatcher queue. */
class CustomThreadExecutorTest {

	@Test
	void createExecutorEnforcesNameAndPriority() throws Exception {
		CustomThreadExecutor c = new CustomThreadExecutor();
		c.createExecutor();
		assertNull(c.getExecutor());
		assertThrows(IllegalStateException.class, () -> c.execute(() -> { }));

		c.setThreadPriority(5);
		assertEquals("Name cannot be null in ThreadPoolGroup.xml!",
				assertThrows(RuntimeException.class, c::createExecutor).getMessage());
		c.setName("web");
		c.setThreadPriority(11);
		assertEquals("ThreadPriority must be 1 to 10!",
				assertThrows(RuntimeException.class, c::createExecutor).getMessage());
		assertNull(c.getExecutor());
	}

	@Test
	void dispatcherQueueSpreadsAcrossChildren() throws Exception {
		DispatcherQueue<String> q = new DispatcherQueue<>(3);
		for (String s : new String[] { "a", "b", "c", "d", "e", "f" }) {
			q.offer(s);
		}
		assertEquals(6, q.size());
		// Offers go to children 1, 2, 0, 1, 2, 0; the first consumer thread is bound to child 0.
		assertEquals("c", q.poll());
		assertEquals("f", q.poll());
		assertEquals(4, q.size());
		FutureTask<String> second = new FutureTask<>(q::poll);
		new Thread(second).start();
		assertEquals("a", second.get(5, TimeUnit.SECONDS));
		assertEquals(3, q.size());
		// once its own child is empty, a consumer takes from the others in turn
		assertEquals("d", q.poll());
		assertEquals("b", q.poll());
		assertEquals("e", q.poll());
		assertNull(q.poll());

		// one consumer for three children: what lands in a child that no consumer is bound to is still taken
		DispatcherQueue<String> lone = new DispatcherQueue<>(3);
		FutureTask<String> consumer = new FutureTask<>(lone::take);
		new Thread(consumer).start();
		lone.offer("x");
		assertEquals("x", consumer.get(5, TimeUnit.SECONDS));
	}
}
