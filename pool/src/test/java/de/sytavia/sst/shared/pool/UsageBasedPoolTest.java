/*
 * Tests the usage-based pool: handing out and sharing elements up to the size and usage limits,
 * timeouts while waiting, factory failures, creation being disallowed, background filling, cleanup
 * of unused elements, self-destruction, refreshes with pre-instantiated successors, and closing
 * with elements still in use. Effects of background work are polled for with a 10 s limit, and the
 * factory's record of created and closed elements shows which elements the pool made and dropped.
 */
package de.sytavia.sst.shared.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class UsageBasedPoolTest {

	/**
	 * Polls every 5 ms until the condition holds and fails the test after 10 s, for effects that
	 * the pool's background work brings about.
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while(!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "condition not reached");
			Thread.sleep(5);
		}
	}

	/**
	 * Every pool here is named "p" and creates its elements from the single parameter "x", to
	 * which the pool appends -1L.
	 */
	private static PoolConfiguration.Builder<Element> builder(Element.Factory f) {
		return PoolConfiguration.<Element>builder().setName("p").setElementFactory(f).setCreationParameters(new Object[] {"x"});
	}

	/** A factory whose second creation fails. */
	private static Element.Factory failingSecondCreation() {
		return new Element.Factory() {
			@Override
			public Element createPooledElement(Object[] creationParameters) throws Exception {
				// count() is 1 only on the second call; the null appended raises it to 2, so later
				// calls succeed and created.get(1) stays null.
				if(count() == 1) {
					created.add(null);
					throw new IllegalStateException("factory down");
				}
				return super.createPooledElement(creationParameters);
			}
		};
	}

	@Test // P1
	void usageLimitedPool() throws Exception {
		Element.Factory f = new Element.Factory();
		UsageBasedPool<Element> pool = new UsageBasedPool<>(builder(f).setHighSizeLimit(2).build());
		Element a = pool.getElement();
		Element b = pool.getElement();
		assertNotSame(a, b);
		assertArrayEquals(new Object[] {"x", -1L}, a.parameters);
		assertEquals(1, a.usage());
		// toString shows the size limits 0-2, two elements filled and both used, and no thread
		// waiting.
		assertEquals("Pool \"p\"[size=0-2, filled=2, used=2, waiting=0]", pool.toString());
		// Both elements are in use and a third may not be created, so the 10 ms wait times out,
		// and getMaxWaits counts that one waiter.
		assertThrows(PoolTimeoutException.class, () -> pool.getElement(10));
		assertEquals(1, pool.getMaxWaits());
		a.release();
		// The released a is reused rather than a new element made, as the factory count of 2
		// confirms.
		assertSame(a, pool.getElement(10));
		assertEquals(2, f.count());
		assertEquals(2, pool.getCountOfUsedElements());
		assertEquals(2, pool.getMaxSize());
		a.release();
		b.release();
		assertFalse(pool.isInUse());
		pool.close();
		assertNull(pool.getElement());
		assertEquals("Pool \"p\"[closed]", pool.toString());
		assertEquals(2, f.closed());
		// A closed element refuses to report its usage.
		assertThrows(IllegalStateException.class, a::usage);
	}

	@Test
	void sharedElementsAndFactoryFailures() throws Exception {
		Element.Factory f = failingSecondCreation();
		UsageBasedPool<Element> pool = new UsageBasedPool<>(builder(f).setHighSizeLimit(2).setUsageLimit(2).build());
		Element a = pool.getElement();
		// Below the high-size limit a new element is preferred, so the failing factory shows.
		assertThrows(IllegalStateException.class, pool::getElement);
		// The failed creation leaves no entry behind, so the size stays 1, and the third factory
		// call works again.
		assertEquals(1, pool.getCurrentSize());
		Element b = pool.getElement();
		assertNotSame(a, b);
		// At the high-size limit the least used element is shared.
		assertEquals(2, pool.getElement().usage());
		// A high size limit of 0 is refused by the pool, a usage limit of 0 already by the
		// builder.
		assertThrows(IllegalArgumentException.class,
				() -> new UsageBasedPool<>(builder(f).setHighSizeLimit(0).build()));
		assertThrows(IllegalArgumentException.class, () -> builder(f).setUsageLimit(0));
		UsageBasedPool<Element> other = new UsageBasedPool<>(builder(f).build());
		// An entry from another pool cannot be released here.
		assertThrows(IllegalArgumentException.class, () -> other.release(a.poolEntry));
		pool.close(1);
		other.close();
	}

	@Test
	void creationDisallowedWhileCreatingFreesTheSlot() throws Exception {
		@SuppressWarnings("unchecked")
		UsageBasedPool<Element>[] pool = new UsageBasedPool[1];
		Element.Factory f = new Element.Factory() {
			@Override
			public Element createPooledElement(Object[] creationParameters) throws Exception {
				Element e = super.createPooledElement(creationParameters);
				if(count() == 1) {
					// Creation is disallowed right after the first element was made, so the pool
					// must wait for permission before taking it in.
					pool[0].setElementCreationAllowed(false);
				}
				return e;
			}
		};
		pool[0] = new UsageBasedPool<>(builder(f).setHighSizeLimit(1).build());
		// The wait for creation to be allowed again times out: the new element is closed.
		assertThrows(PoolTimeoutException.class, () -> pool[0].getElement(10));
		assertTrue(f.created.get(0).closed);
		pool[0].setElementCreationAllowed(true);
		// With creation allowed again the next request succeeds.
		assertNotNull(pool[0].getElement(10));
		pool[0].close(1);
	}

	@Test // P2
	void autoFillCleanupAndAutoDestroy() throws Exception {
		Element.Factory f = new Element.Factory();
		// With auto fill the pool creates elements up to its low size limit of 2 in the
		// background; a maximum concurrency of 1 keeps those creations one at a time, as the
		// factory's peak of 1 confirms.
		UsageBasedPool<Element> filled = new UsageBasedPool<>(builder(f).setLowSizeLimit(2).setHighSizeLimit(3)
				.setAutoFill(true).setMaxConcurrency(1).build());
		await(() -> filled.getCurrentSize() == 2);
		filled.close();
		assertEquals(1, f.maxConcurrent.get());

		Element.Factory g = new Element.Factory();
		// The short 20 ms timeout lets the cleanup drop the unused b soon; auto destroy lets the
		// pool close itself once it is empty.
		UsageBasedPool<Element> cleaned = new UsageBasedPool<>(builder(g).setHighSizeLimit(2).setTimeout(20).setAutoDestroy(true).build());
		Element a = cleaned.getElement();
		Element b = cleaned.getElement();
		b.release();
		// The unused element is removed by the cleanup, the used one stays until released.
		await(() -> cleaned.getCurrentSize() == 1);
		await(() -> b.closed);
		assertFalse(cleaned.isClosed());
		a.release();
		// Empty and without a minimum size: the pool destroys itself.
		await(cleaned::isClosed);
		await(() -> a.closed);
	}

	@Test // P2
	void refreshAndPreInstantiation() throws Exception {
		Element.Factory f = new Element.Factory();
		UsageBasedPool<Element> pool = new UsageBasedPool<>(builder(f).setHighSizeLimit(2).build());
		Element a = pool.getElement();
		Element b = pool.getElement();
		b.release();
		// The refresh drops the unused b at once but keeps the used a, which is closed only after
		// its release.
		pool.scheduleRefresh();
		assertEquals(1, pool.getCurrentSize());
		assertFalse(a.closed);
		a.release();
		await(() -> a.closed);
		assertEquals(0, pool.getCurrentSize());
		pool.close();

		// A recently used element gets a fresh successor from the cleanup, applied while unused.
		Element.Factory g = new Element.Factory();
		// With a 30 ms timeout the cleanup runs soon; the pre-instantiation age and the low size
		// limit of 1 let it replace the released element with a fresh one.
		UsageBasedPool<Element> pre = new UsageBasedPool<>(builder(g).setHighSizeLimit(1).setTimeout(30)
				.setMaxPreInstantiationAge(60_000).setLowSizeLimit(1).build());
		Element first = pre.getElement();
		first.release();
		// first is closed once its successor has taken its place.
		await(() -> first.closed);
		Element next = pre.getElement();
		assertNotSame(first, next);
		next.release();
		pre.close();

		// A failing pre-instantiation ends, so the refreshed entry is removed at release.
		Element.Factory h = failingSecondCreation();
		// The factory's second creation is the pre-instantiation started by the refresh, so that
		// one fails.
		UsageBasedPool<Element> failing = new UsageBasedPool<>(builder(h).setHighSizeLimit(1).setMaxPreInstantiationAge(60_000).build());
		Element used = failing.getElement();
		failing.scheduleRefresh();
		// isPreInstantiating is read under the pool's lock because the pool changes it from
		// another thread; the wait ends once the failed creation has been given up.
		await(() -> {
			synchronized(failing) {
				return !used.poolEntry.isPreInstantiating();
			}
		});
		used.release();
		await(() -> used.closed);
		// The next element comes from the third factory call, which works.
		assertNotSame(used, failing.getElement(10));
		failing.close(1);
	}

	@Test // P7
	void closeAndEmpty() throws Exception {
		Element.Factory f = new Element.Factory();
		AbstractUsageBasedPool pool = new AbstractUsageBasedPool("raw", f, null, 0, 2, 1, 0);
		AbstractPooledElement a = pool.getElement();
		CountDownLatch removing = new CountDownLatch(1);
		// The release comes 50 ms after removal starts, so removeAllElements has to wait for it.
		Thread releaser = new Thread(() -> {
			try {
				removing.await();
				Thread.sleep(50);
			} catch(InterruptedException e) {
				return;
			}
			a.release();
		});
		releaser.start();
		removing.countDown();
		// Waits until the used element is back, then removes it.
		pool.removeAllElements();
		assertTrue(((Element) a).closed);
		assertEquals(0, pool.getCurrentSize());
		AbstractPooledElement b = pool.getElement();
		assertNotSame(a, b);
		// The timeout runs out with b still in use; b is removed all the same.
		assertFalse(pool.close(50));
		assertTrue(((Element) b).closed);
		assertTrue(pool.close(50));
		// A null pool is accepted without an exception.
		AbstractPool.closeQuietly(null, 0);
	}
}
