package com.pelletia.inforsuite.util.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Using the dispatch algorithm to provide multi-Queue to improve concurrency 
 * Use the ThreadLocal to ensure that the same thread is always operate the same queue
 *
 * @param <E> the type of elements held in this collection
 */
public class DispatcherQueue<E> extends LinkedBlockingQueue<E>{
	private int factor;
	// Defined to avoid unnecessary "overflow"
	private static final int THRESHOLD = 1000000;
	// A consumer whose children are all empty waits on its own child this long before it looks at
	// the others again
	private static final long WAIT_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
	private static final long serialVersionUID = 1L;
	private AtomicInteger producerCount = new AtomicInteger();
	private LinkedBlockingQueue<E>[] children;

	/**
	 * Creates the concurrent factor of some child of the Queue
	 * 
	 * @param factor the number of child queues
	 */
	public DispatcherQueue(int factor) {
		// The factor must be at least 1. A factor of 0 makes add divide by zero, and a negative
		// one fails array creation.
		this.factor = factor;
		children = (LinkedBlockingQueue<E>[])new LinkedBlockingQueue[factor];
		for (int i = 0; i < factor; i++) {
			children[i] = new LinkedBlockingQueue<>();
		}
	}

	/**
	 * Elements live only in the children, so the size is their sum.
	 */
	@Override
	public int size() {
		int size = 0;
		for (int i = 0; i < factor; i++) {
			size += children[i].size();
		}
		return size;
	}

	@Override
	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean remove(Object task) {
		for (int i = 0; i < factor; i++) {
			if (children[i].remove(task)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean add(E t) {
		int i = producerCount.incrementAndGet();
		// Producers spread round robin starting at child 1; e.g. with factor 4 the children used
		// are 1, 2, 3, 0, 1, and so on.
		return children[i % factor].add(t);
	}

	@Override
	public boolean offer(E t) {
		int i = producerCount.incrementAndGet();
		return children[i % factor].add(t);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		int i = producerCount.incrementAndGet();
		return children[i % factor].offer(e, timeout, unit);
	}
	
	private ThreadLocal<Integer> threadIndex = new ThreadLocal<>();
	// Starts at -1 so that the first consumer thread gets index 0
	private AtomicInteger consumerCount = new AtomicInteger(-1);

	@Override
	public E take() throws InterruptedException {
		// Each consumer thread is bound to one child for life and takes from it first. While it is
		// empty the thread takes from the other children, and waits on its own in between.
		Integer index = threadIndex.get();
		if (index == null) {
			index = consumerCount.incrementAndGet();
			index %= factor;
			threadIndex.set(index);
		}
		E take = pollAny(index);
		while (take == null) {
			take = children[index].poll(WAIT_NANOS, TimeUnit.NANOSECONDS);
			if (take == null) {
				take = pollAny(index);
			}
		}
		// Counters are reset before they can overflow. A reset can race with concurrent
		// increments, which only shifts the spread.
		if (producerCount.get() >= THRESHOLD) {
			producerCount.getAndSet(0);
		}
		if (consumerCount.get() >= THRESHOLD) {
			consumerCount.getAndSet(0);
		}
		return take;
	}

	@Override
	public E poll() {
		Integer index = threadIndex.get();
		if (index == null) {
			index = consumerCount.incrementAndGet();
			index %= factor;
			threadIndex.set(index);
		}
		E poll = pollAny(index);
		if (producerCount.get() >= THRESHOLD) {
			producerCount.getAndSet(0);
		}
		if (consumerCount.get() >= THRESHOLD) {
			consumerCount.getAndSet(0);
		}
		return poll;
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		Integer index = threadIndex.get();
		if (index == null) {
			index = consumerCount.incrementAndGet();
			index %= factor;
			threadIndex.set(index);
		}
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		E poll = pollAny(index);
		while (poll == null && System.nanoTime() - deadline < 0) {
			poll = children[index].poll(Math.min(WAIT_NANOS, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
			if (poll == null) {
				poll = pollAny(index);
			}
		}
		if (producerCount.get() >= THRESHOLD) {
			producerCount.getAndSet(0);
		}
		if (consumerCount.get() >= THRESHOLD) {
			consumerCount.getAndSet(0);
		}
		return poll;
	}

	/**
	 * The child at index first, then the others in turn; null when all are empty. So an element in
	 * a child that no consumer thread is bound to is still taken.
	 */
	private E pollAny(int index) {
		E e = null;
		for (int i = 0; e == null && i < factor; i++) {
			e = children[(index + i) % factor].poll();
		}
		return e;
	}

}
