/*
 * Tests the executor helpers: an executor that caps how many tasks run at once on a shared pool,
 * an executor running each task on the caller's thread, a closeable wrapper that shuts an executor
 * down and waits for it, and an executor that runs actions in repeated waves until they or a
 * global check stop. Tasks are held back by latches or sleeps, and counters record how many ran
 * and how many overlapped.
 */
package de.sytavia.sst.shared.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExecutorsTest {

	/**
	 * Polls every 5 ms until the condition holds and fails the test after 10 s.
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while(!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "condition not reached");
			Thread.sleep(5);
		}
	}

	@Test // R1
	void limitedConcurrency() throws Exception {
		ExecutorService pool = Executors.newCachedThreadPool();
		try {
			// At most 2 of the 5 gated tasks run at once; the other 3 wait in its queue.
			LimitedConcurrencyExecutorService s = new LimitedConcurrencyExecutorService(pool, 2);
			AtomicInteger running = new AtomicInteger(), max = new AtomicInteger(), done = new AtomicInteger();
			CountDownLatch gate = new CountDownLatch(1);
			for(int i = 0; i < 5; i++) {
				s.execute(() -> {
					max.accumulateAndGet(running.incrementAndGet(), Math::max);
					try {
						gate.await();
					} catch(InterruptedException e) {
						throw new IllegalStateException(e);
					}
					running.decrementAndGet();
					done.incrementAndGet();
				});
			}
			await(() -> running.get() == 2);
			assertEquals(3, s.enqueuedTaskCount());
			// Waiting for termination before shutdown is refused.
			assertThrows(IllegalStateException.class, () -> s.awaitTermination(1, TimeUnit.SECONDS));
			gate.countDown();
			// call runs the task and returns its result, here once the gate is open.
			assertEquals("x", s.call(() -> "x"));
			s.shutdown();
			assertTrue(s.isShutdown());
			// The zero wait reports termination, and all five tasks ran with never more than two
			// at once.
			assertTrue(s.awaitTermination(0, TimeUnit.MILLISECONDS));
			assertTrue(s.isTerminated());
			assertEquals(5, done.get());
			assertEquals(2, max.get());
			// Without a backing executor, execute fails.
			assertThrows(IllegalStateException.class, () -> new LimitedConcurrencyExecutorService(null, 1).execute(() -> {}));
		} finally {
			pool.shutdownNow();
		}
	}

	@Test // R2
	void synchronousExecution() throws Exception {
		SynchronousExecutorService s = new SynchronousExecutorService();
		Thread[] ran = new Thread[1];
		s.execute(() -> ran[0] = Thread.currentThread());
		assertSame(Thread.currentThread(), ran[0]);
		// The task has already run when submit returns, so a zero wait on the future gets 4.
		assertEquals(4, s.submit(() -> 4).get(0, TimeUnit.MILLISECONDS));
		// Before shutdown the wait returns false; after it, new tasks are rejected and the wait
		// returns true.
		assertFalse(s.awaitTermination(1, TimeUnit.MILLISECONDS));
		s.shutdown();
		assertThrows(RejectedExecutionException.class, () -> s.execute(() -> {}));
		assertTrue(s.awaitTermination(1, TimeUnit.MILLISECONDS));
	}

	@Test // R3
	void shutsDownOnClose() throws Exception {
		AtomicInteger done = new AtomicInteger();
		ExecutorService service;
		// Closing shuts the executor down and waits for the 50 ms task, so it has run once when
		// the try ends.
		try(AutoCloseableExecutorService<ExecutorService> s = new AutoCloseableExecutorService<>(Executors.newSingleThreadExecutor())) {
			service = s.get();
			service.execute(() -> {
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					return;
				}
				done.incrementAndGet();
			});
		}
		assertTrue(service.isTerminated());
		assertEquals(1, done.get());

		IllegalStateException failure = new IllegalStateException("shutdown");
		SynchronousExecutorService refusing = new SynchronousExecutorService() {
			@Override
			public void shutdown() {
				throw failure;
			}

			@Override
			public boolean awaitTermination(long timeout, TimeUnit unit) {
				return true;
			}
		};
		// An exception from shutdown passes through close unchanged.
		assertSame(failure, assertThrows(IllegalStateException.class, () -> new AutoCloseableExecutorService<>(refusing).close()));
		// A null executor is accepted.
		new AutoCloseableExecutorService<>(null).close();

		// An interrupted wait is reported, not taken for termination.
		CountDownLatch release = new CountDownLatch(1);
		ExecutorService busy = Executors.newSingleThreadExecutor();
		busy.execute(() -> {
			try {
				release.await();
			} catch(InterruptedException e) {
				// ends the task
			}
		});
		// The interrupt flag set here makes close's wait on the busy executor throw
		// InterruptedException rather than return as if terminated.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, () -> new AutoCloseableExecutorService<>(busy).close());
		release.countDown();
	}

	/**
	 * Each action counts its calls and asks for another wave while it has seen fewer than three,
	 * so one action runs three times.
	 */
	static class Wave implements WavelikeCallable<Void> {
		final AtomicInteger calls;
		int waves;

		Wave(AtomicInteger calls) {
			this.calls = calls;
		}

		@Override
		public void beforeWave() {
			waves++;
		}

		@Override
		public Void call() {
			calls.incrementAndGet();
			return null;
		}

		@Override
		public boolean afterWave() {
			// After the third beforeWave, waves is 3 and the action asks to stop.
			return waves < 3;
		}
	}

	@Test // R10
	void wavesOfParallelActions() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		WavelikeExecutor w = new WavelikeExecutor(3) {
			@Override
			protected java.util.concurrent.Callable<?> newAction() {
				return new Wave(calls);
			}

			@Override
			protected boolean afterWaveGlobal(long executionTime, Throwable e) throws Exception {
				errors.add(e);
				return super.afterWaveGlobal(executionTime, e);
			}
		};
		try {
			w.run();
		} finally {
			w.close();
		}
		// Three actions over three waves give 9 calls, and afterWaveGlobal was called twice.
		assertEquals(9, calls.get());
		assertEquals(2, errors.size());

		// A failing action ends the waves through afterWaveGlobal.
		AtomicInteger waves = new AtomicInteger();
		WavelikeExecutor failing = new WavelikeExecutor(2) {
			@Override
			protected java.util.concurrent.Callable<?> newAction() {
				return () -> {
					waves.incrementAndGet();
					throw new IllegalStateException("x");
				};
			}
		};
		try {
			failing.run();
		} finally {
			failing.close();
		}
		// Both actions failed in the first wave, so no second wave started.
		assertEquals(2, waves.get());
	}
}
