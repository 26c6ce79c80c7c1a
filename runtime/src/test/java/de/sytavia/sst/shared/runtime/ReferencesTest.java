/*
 * Tests for lazily filled references and their auto-closing forms, a load-once cache, an action
 * that runs at most once at a time under a condition, and a callable whose concurrent callers
 * share one running call. Each test drives the class under test through a fixed sequence of calls.
 * It then checks counters or recorded lists to prove how often the supplied callbacks ran. The
 * concurrent tests hold the first caller inside its callback with latches, so that a second caller
 * is sure to arrive while the first is still running.
 */
package de.sytavia.sst.shared.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ReferencesTest {

	/**
	 * Numbers each created value ("v1", "v2", and so on) and records every value passed to
	 * destroy, so the tests can see exactly when initialValue and destroy ran.
	 */
	static class Counted extends LazilyInitializingReference<String, IOException> {
		int created;
		final List<String> destroyed = new ArrayList<>();

		@Override
		protected String initialValue() {
			// The prefix increment makes the first value "v1", not "v0".
			return "v" + ++created;
		}

		@Override
		protected void destroy(String previousValue) {
			destroyed.add(previousValue);
		}
	}

	@Test // R4
	void lazyValues() throws Exception {
		Counted r = new Counted();
		assertEquals("v1", r.get());
		// The same "v1" again shows that initialValue ran only once.
		assertEquals("v1", r.get());
		// clear hands "v1" to destroy, so the next get has to create "v2".
		r.clear();
		assertEquals(List.of("v1"), r.destroyed);
		assertEquals("v2", r.get());

		// This form takes the supplier on each get; once a value is held, later suppliers are
		// ignored, which is why the next line still returns "a" rather than "b".
		LazilyInitializingReference2<String, IOException> r2 = new LazilyInitializingReference2<>();
		assertEquals("a", r2.get(() -> "a"));
		assertEquals("a", r2.get(() -> "b"));
		assertEquals("a", r2.getAndClear());
		// A supplier that yields null is expected to throw, and the reference stays empty, so the
		// next line fills it with "c".
		assertThrows(NullPointerException.class, () -> r2.get(() -> null));
		assertEquals("c", r2.get(() -> "c"));
		r2.clear();
		// After clear, getAndClear returns null instead of creating a value.
		assertNull(r2.getAndClear());
	}

	@Test // R4
	void autoCloseableLazyValues() throws Exception {
		AtomicInteger closed = new AtomicInteger();
		AutoCloseableLazilyInitializingReference<AutoCloseable, RuntimeException> r = new AutoCloseableLazilyInitializingReference<>() {
			@Override
			protected AutoCloseable initialValue() {
				// Each value's close increments the counter, so the counter counts values actually
				// closed.
				return closed::incrementAndGet;
			}
		};
		r.get();
		r.close();
		r.close();
		// The second close does nothing: one value, one close.
		assertEquals(1, closed.get());

		AutoCloseableLazilyInitializingReference<AutoCloseable, RuntimeException> unused = new AutoCloseableLazilyInitializingReference<>() {
			@Override
			protected AutoCloseable initialValue() {
				return closed::incrementAndGet;
			}
		};
		unused.close();
		// Closing an unused reference creates no value (the count at the end stays at 2), and any
		// later get is expected to fail.
		assertThrows(IllegalStateException.class, unused::get);

		AutoCloseableLazilyInitializingReference2<AutoCloseable, RuntimeException> r2 = new AutoCloseableLazilyInitializingReference2<>();
		r2.get(() -> closed::incrementAndGet);
		r2.close();
		r2.close();
		// 2 = the one value of r plus the one of r2; unused added nothing.
		assertEquals(2, closed.get());
	}

	@Test // R5
	void loadOnceCache() throws Exception {
		List<String> loads = new ArrayList<>();
		Cache<String, String, String, IOException> c = new Cache<>() {
			@Override
			protected String load(String context, String key) throws IOException {
				loads.add(key);
				if(key.equals("bad")) {
					throw new IOException(key);
				}
				return key.equals("none") ? null : context + key;
			}
		};
		assertEquals("ca", c.get("c", "a"));
		// A different context still gives "ca", so an entry is found by key alone once it is
		// loaded.
		assertEquals("ca", c.get("x", "a"));
		assertNull(c.get("c", "none"));
		// A null result is cached too: "none" is loaded only once.
		assertNull(c.get("c", "none"));
		// A null key is not passed to load; loads holds no null.
		assertNull(c.get("c", null));
		assertThrows(IOException.class, () -> c.get("c", "bad"));
		// Failures are not cached, so "bad" is loaded again and appears twice below.
		assertThrows(IOException.class, () -> c.get("c", "bad"));
		assertEquals(List.of("a", "none", "bad", "bad"), loads);

		loads.clear();
		// With false, null results are not kept, so "k" is loaded on every get.
		Cache<String, String, String, IOException> noNulls = new Cache<>(false) {
			@Override
			protected String load(String context, String key) {
				loads.add(key);
				return null;
			}
		};
		noNulls.get(null, "k");
		noNulls.get(null, "k");
		assertEquals(List.of("k", "k"), loads);
	}

	@Test // R6
	void oneConditionalActionAtATime() throws Exception {
		CountDownLatch inRun = new CountDownLatch(1), release = new CountDownLatch(1);
		AtomicInteger runs = new AtomicInteger();
		// An array lets the anonymous class read a value that the test changes later.
		boolean[] condition = {true};
		AtomicConditionalAction<RuntimeException> a = new AtomicConditionalAction<>() {
			@Override
			protected boolean checkCondition() {
				return condition[0];
			}

			@Override
			protected void run() {
				runs.incrementAndGet();
				inRun.countDown();
				try {
					release.await();
				} catch(InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		ExecutorService s = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> first = s.submit(a::runConditionally);
			inRun.await();
			// Releases the first run after 50 ms, which gives the main thread time to enter
			// runConditionally and wait.
			Thread releaser = new Thread(() -> {
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					return;
				}
				release.countDown();
			});
			releaser.start();
			// Waits for the running action and does not run it again.
			assertFalse(a.runConditionally());
			// True, because this call actually ran the action.
			assertTrue(first.get());
			condition[0] = false;
			// With the condition false, run is skipped, so runs stays at 1.
			assertFalse(a.runConditionally());
			assertEquals(1, runs.get());
		} finally {
			// shutdownNow interrupts a worker that is still blocked on a latch if an assertion
			// failed.
			s.shutdownNow();
		}
	}

	@Test // R7
	void sharesARunningCallsResult() throws Exception {
		CountDownLatch inCall = new CountDownLatch(1), release = new CountDownLatch(1);
		AtomicInteger calls = new AtomicInteger();
		PseudoParallelCallable<Integer> c = new PseudoParallelCallable<>() {
			@Override
			protected Integer callAction() throws Exception {
				int n = calls.incrementAndGet();
				inCall.countDown();
				release.await();
				// Only a second real invocation throws, so the second future returning 1 proves
				// that it shared the first call's result.
				if(n == 2) {
					throw new IOException("second");
				}
				return n;
			}
		};
		ExecutorService s = Executors.newFixedThreadPool(2);
		try {
			Future<Integer> first = s.submit(c);
			inCall.await();
			Future<Integer> second = s.submit(c);
			// Gives the second task time to join the running call before it is released.
			Thread.sleep(50);
			release.countDown();
			assertEquals(1, first.get());
			assertEquals(1, second.get());
			assertEquals(1, calls.get());
			// The shared call has ended, so this starts a new one; n becomes 2 and the IOException
			// shows that the result is not kept after the call. The release latch is already open,
			// so the call does not block.
			assertThrows(IOException.class, c::call);
		} finally {
			s.shutdownNow();
		}
	}
}
