/*
 * Tests the timing and locking helpers: a minimum period between actions, callables skipped within
 * that period, a periodic task thread, closeable locks, waits with a timeout, and a runnable that
 * keeps its failure instead of throwing it.
 */
package de.sytavia.sst.shared.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.impl.NoOpLog;
import org.junit.jupiter.api.Test;

class ControlsTest {

	@Test // R8
	void rateLimits() throws Exception {
		LimitedFrequencyControl control = new LimitedFrequencyControl() {
			@Override
			protected long getMinPeriod() {
				return 60_000;
			}
		};
		// The first check passes; a test within the 60 s minimum period is refused and reports a
		// period shorter than that minimum.
		assertTrue(control.canDo());
		LimitedFrequencyControl.Result r = control.test();
		assertFalse(r.canDo);
		assertTrue(r.period < 60_000);

		List<Long> skipped = new ArrayList<>();
		LimitedFixedFrequencyCallable<Integer, RuntimeException> c = new LimitedFixedFrequencyCallable<>(60_000) {
			@Override
			protected Integer callAction(long currentPeriod, Integer lastResult) {
				return lastResult == null ? 1 : lastResult + 1;
			}

			@Override
			protected void actionSkipped(long currentPeriod, Integer lastResult) {
				skipped.add(currentPeriod);
			}
		};
		// The second call falls inside the period, so it is skipped: it returns the last result 1
		// and reports the skip once.
		assertEquals(1, c.call());
		assertEquals(1, c.call());
		assertEquals(1, skipped.size());

		// A negative minimum period lets every call run, so the second call counts up to 2.
		LimitedFrequencyCallable<Integer, RuntimeException> always = new LimitedFrequencyCallable<>() {
			@Override
			protected long getMinPeriod() {
				return -1;
			}

			@Override
			protected Integer callAction(long currentPeriod, Integer lastResult) {
				return lastResult == null ? 1 : lastResult + 1;
			}
		};
		always.call();
		assertEquals(2, always.call());
	}

	@Test // R9
	void periodicTaskThread() throws Exception {
		Semaphore tasks = new Semaphore(0), cleanup = new Semaphore(0);
		// With a period of 0 the task runs once at start and again only when forced, as the final
		// zero spare permits show.
		PeriodicTaskExecutor t = new PeriodicTaskExecutor("periodic", 0) {
			@Override
			protected void doTask() {
				tasks.release();
			}

			@Override
			protected void doCleanup() {
				cleanup.release();
			}
		};
		t.start();
		assertTrue(tasks.tryAcquire(10, TimeUnit.SECONDS));
		t.forceTask();
		assertTrue(tasks.tryAcquire(10, TimeUnit.SECONDS));
		// terminate ends the thread after its cleanup has run.
		t.terminate();
		assertTrue(cleanup.tryAcquire(10, TimeUnit.SECONDS));
		t.join(10_000);
		assertFalse(t.isAlive());
		assertEquals(0, tasks.availablePermits());
	}

	@Test // R16
	void locks() throws Exception {
		ReentrantLock a = new ReentrantLock(), b = new ReentrantLock();
		try(AutoCloseableLock l = new AutoCloseableLock(a)) {
			assertTrue(a.isHeldByCurrentThread());
			// replace unlocks a and locks b, so the same closeable now guards b.
			l.replace(b);
			assertFalse(a.isHeldByCurrentThread());
			assertTrue(b.isHeldByCurrentThread());
			// Closing early is allowed; the close at the end of the try does not fail, and b ends
			// up unlocked.
			l.close();
		}
		assertFalse(b.isLocked());
		// The other thread ends without unlocking, so a stays held by it and tryLock from here
		// gives null, at once and after 10 ms.
		Thread other = new Thread(a::lock);
		other.start();
		other.join();
		assertNull(AutoCloseableLock.tryLock(a));
		assertNull(AutoCloseableLock.tryLock(a, 10, TimeUnit.MILLISECONDS));
		try(AutoCloseableLock l = AutoCloseableLock.tryLock(b)) {
			assertEquals(1, b.getHoldCount());
		}
		assertFalse(b.isLocked());

		// The body runs while b is held, and b is unlocked afterwards.
		assertEquals(Boolean.TRUE, new WithLock<Boolean>(b) {
			@Override
			protected Boolean callWithLock() {
				return b.isHeldByCurrentThread();
			}
		}.call());
		assertFalse(b.isLocked());
	}

	@Test // R17
	void waitsWithATimeout() throws Exception {
		Object monitor = new Object();
		List<Object> expired = new ArrayList<>();
		// Each doWait returns false until the 200 ms timeout has run out, then true after
		// reporting the source once to timeoutExpired.
		AbstractWaitWithTimeout<IllegalStateException> w = new AbstractWaitWithTimeout<>(200, 5) {
			@Override
			protected void timeoutExpired(Object source) {
				expired.add(source);
			}
		};
		assertTrue(w.getRemainingTime(monitor) > 0);
		while(!w.doWait(monitor)) {
			assertFalse(w.isTimeoutExpired());
		}
		assertTrue(w.isTimeoutExpired());
		assertEquals(List.of(monitor), expired);
		assertEquals(0, w.getRemainingTime(monitor));
		// A second argument of 0 is refused.
		assertThrows(IllegalArgumentException.class, () -> new AbstractWaitWithTimeout<RuntimeException>(1, 0) {
			@Override
			protected void timeoutExpired(Object source) {
			}
		});

		AbstractWaitWithTimeout<IllegalStateException> failing = new AbstractWaitWithTimeout<>(1, 5) {
			@Override
			protected void timeoutExpired(Object source) {
				throw new IllegalStateException("expired");
			}
		};
		// The wrapper passes waits and queries on to the failing wait, so the exception from
		// timeoutExpired reaches the caller.
		WaitWithTimeoutWrapper<IllegalStateException> wrapped = new WaitWithTimeoutWrapper<>(failing) {
		};
		assertThrows(IllegalStateException.class, () -> wrapped.doWait(monitor));
		assertTrue(wrapped.isTimeoutExpired());
		assertEquals(1, wrapped.getTimeout());

		// A wait without timeout never expires and reports -1 as its remaining time.
		WaitWithTimeout<RuntimeException> none = WaitWithTimeout.noTimeout();
		assertFalse(none.doWait(monitor));
		assertEquals(-1, none.getRemainingTime(monitor));
		assertFalse(none.isTimeoutExpired());
	}

	@Test // R18
	void trapsFailures() {
		int[] n = {0};
		// Each run fails; the first error is kept until cleared, so the second run's error is
		// dropped and after clearing the third run's is stored.
		QuietRunnable r = new QuietRunnable(new NoOpLog()) {
			@Override
			protected void runAny() throws Exception {
				throw new java.io.IOException("run " + ++n[0]);
			}
		};
		r.run();
		r.run();
		assertEquals("run 1", r.getError().getMessage());
		r.clearError();
		r.run();
		assertEquals("run 3", r.getError().getMessage());
	}
}
