/*
 * Tests the pool variants beside the usage-based one: a pool whose elements are requested by id, a
 * pool keeping one sub-pool per key, a simple pool that lends an element around a callback, and a
 * pool of soft-referenced objects. Each test drives one pool through getting, sharing, releasing,
 * refreshing and closing, and checks the outcome through the factory's record of created and
 * closed elements.
 */
package de.sytavia.sst.shared.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OtherPoolsTest {

	static class IdPool extends IdentifiablePool<Element> {
		IdPool(IElementFactory<Element> f, int usageLimit) {
			// The usage limit passed in bounds how often one element is handed out at once, as
			// poolById shows with a limit of 2.
			super("ids", f, new Object[] {"x"}, 0, usageLimit, 0);
		}
	}

	static class IdFactory extends Element.Factory {
		@Override
		Object id(Object[] creationParameters) {
			// The requested id sits second to last among the creation parameters, as the asserted
			// {"x", "a", -1L} shows; a request for "wrong" yields an element whose id is "other",
			// so the pool's id check can be exercised.
			Object id = creationParameters[creationParameters.length - 2];
			return "wrong".equals(id) ? "other" : id;
		}
	}

	@Test // P3
	void poolById() throws Exception {
		IdFactory f = new IdFactory();
		IdPool pool = new IdPool(f, 2);
		Element a = pool.getElement("a");
		// The pool appends the requested id and -1L after its own parameter "x".
		assertArrayEquals(new Object[] {"x", "a", -1L}, a.parameters);
		assertSame(a, pool.getElement("a", 10));
		// The second request for "a" shared the existing element, bringing its usage to the limit
		// of 2, so a third request below finds nothing to share and times out.
		assertEquals(2, a.usage());
		Element b = pool.getElement("b");
		assertEquals("b", b.getId());
		assertEquals(2, pool.getCurrentSize());
		assertThrows(PoolTimeoutException.class, () -> pool.getElement("a", 10));
		// The element created for "wrong" carries the id "other"; the pool rejects it with a
		// message quoting that id and closes it, and it is the third created element.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> pool.getElement("wrong"));
		assertTrue(e.getMessage().contains("\"other\""), e.getMessage());
		assertTrue(f.created.get(2).closed);
		// a was handed out twice, so it needs two releases before it counts as unused.
		a.release();
		a.release();
		b.release();
		// With nothing in use, the refresh drops both elements at once and the pool is empty.
		pool.scheduleRefresh();
		assertEquals(0, pool.getCurrentSize());
		pool.close();
		// A closed pool returns null instead of an element and reports -1 as its high size limit.
		assertNull(pool.getElement("a"));
		assertEquals(-1, pool.getHighSizeLimit());

		// Creation disallowed while an element is created: the element is closed on the timeout.
		IdPool[] ids = new IdPool[1];
		// The one-slot array lets this factory reach the pool that is built after it.
		IdFactory g = new IdFactory() {
			@Override
			public Element createPooledElement(Object[] creationParameters) throws Exception {
				ids[0].setElementCreationAllowed(false);
				return super.createPooledElement(creationParameters);
			}
		};
		ids[0] = new IdPool(g, 1);
		assertThrows(PoolTimeoutException.class, () -> ids[0].getElement("a", 10));
		assertTrue(g.created.get(0).closed);
	}

	@Test // P4
	void keyedPools() throws Exception {
		Element.Factory f = new Element.Factory();
		KeyedPool<String, Element> pool = new KeyedPool<>(PoolConfiguration.<Element>builder().setName("keyed")
				.setElementFactory(f).setCreationParameters(new Object[] {"x"}).setHighSizeLimit(2).build());
		Element a = pool.getElement("k1");
		Element b = pool.getElement("k2");
		// Here the key comes before the creation parameters, with -1L after them.
		assertArrayEquals(new Object[] {"k1", "x", -1L}, a.parameters);
		assertArrayEquals(new Object[] {"k2", "x", -1L}, b.parameters);
		// Runtime info is kept per key: k2 has its one element in use, and an unknown key has no
		// info at all.
		PoolRuntimeInfo info = pool.getRuntimeInfo("k2");
		assertEquals(1, info.getCountOfUsedElements());
		assertEquals(1, info.getCurrentSize());
		assertNull(pool.getRuntimeInfo("none"));
		a.release();
		// a is already released, so removal with a timeout of 0 succeeds, closes a, and the next
		// request for k1 creates a new element.
		assertTrue(pool.removeAllElements("k1", 0));
		assertTrue(a.closed);
		Element c = pool.getElement("k1");
		assertNotSame(a, c);
		c.release();
		b.release();
		// Nothing is in use anymore, so close(0) succeeds and closes the elements of every key.
		assertTrue(pool.close(0));
		assertTrue(pool.isClosed());
		assertTrue(b.closed && c.closed);
		assertNull(pool.getElement("k1"));

		// An old pool closed after a new one took its key leaves the new one in place.
		KeyedPool<String, Element> auto = new KeyedPool<>(PoolConfiguration.<Element>builder().setName("auto")
				.setElementFactory(f).setAutoDestroy(true).build());
		Element old = auto.getElement("k");
		// The removal waits up to 10 s for old to be released, but detaches the key before that,
		// which the loop below waits for.
		Thread remover = new Thread(() -> auto.removeAllElements("k", 10_000));
		remover.start();
		while(auto.getRuntimeInfo("k") != null) {
			Thread.sleep(5);
		}
		// The key is free again, so this request builds a new pool for k while old is still out.
		Element fresh = auto.getElement("k");
		old.release();
		remover.join();
		// The new pool for k keeps fresh as its one used element after the old pool has been
		// closed.
		assertEquals(1, auto.getRuntimeInfo("k").getCountOfUsedElements());
		fresh.release();
		auto.close();
	}

	@Test // P5
	void simplePool() throws Exception {
		List<String> returned = new ArrayList<>();
		int[] created = {0};
		SimplePool<String, IOException> pool = new SimplePool<>() {
			@Override
			protected String newElement() {
				return "e" + ++created[0];
			}

			@Override
			protected void onReturn(String element) {
				returned.add(element);
			}
		};
		// The nested call needs a second element while e1 is out, so e2 is created; e2 comes back
		// first, then e1.
		assertEquals("e1+e2", pool.withElement(a -> a + "+" + pool.withElement(b -> b)));
		// Returned elements are handed out again in the order they came back: e2 returned before
		// e1, so it is taken first.
		assertEquals("e2", pool.withElement(a -> a));
		IOException failure = new IOException("op");
		// The callback's exception reaches the caller unchanged, and its element, e1, is still
		// returned.
		assertSame(failure, assertThrows(IOException.class, () -> pool.withElement(a -> {
			throw failure;
		})));
		assertEquals(List.of("e2", "e1", "e2", "e1"), returned);
		// Only two elements were ever created, since each later call reused a returned one.
		assertEquals(2, created[0]);
	}

	@Test // P6
	void softReferences() throws Exception {
		int[] created = {0};
		SoftReferencePool<StringBuilder> pool = new SoftReferencePool<>() {
			@Override
			protected StringBuilder createNewObject() {
				created[0]++;
				return new StringBuilder();
			}
		};
		StringBuilder a = pool.get();
		StringBuilder b = pool.get();
		assertNotSame(a, b);
		pool.ret(a);
		// The returned object is handed out again instead of a third one being created.
		assertSame(a, pool.get());
		assertEquals(2, created[0]);
		pool.ret(b);
		// Returning b a second time, or returning an object the pool never handed out, is refused.
		assertThrows(IllegalStateException.class, () -> pool.ret(b));
		assertThrows(IllegalStateException.class, () -> pool.ret(new StringBuilder()));
	}
}
