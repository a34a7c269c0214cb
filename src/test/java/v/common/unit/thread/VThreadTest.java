/*
 * Runs VThread subclasses to completion and checks their lifecycle. run0 executes on the thread
 * itself, an uncaught exception reaches the handler before onExit runs, and the default name
 * follows a numbered pattern. It also checks that values held in VThreadLocals are initialised
 * once per thread and given back when the thread exits. Closeable, Destoryable and Releasable
 * values are each freed in their own way, unless a handler was passed to the constructor.
 */
package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import v.Destoryable;
import v.Releasable;

class VThreadTest {
	static final class Worker extends VThread {
		final List<String> log = new CopyOnWriteArrayList<>();
		final Runnable body;

		Worker(Runnable body) {
			this.body = body;
		}

		@Override
		protected void run0() {
			log.add(Thread.currentThread() == this ? "run0 on own thread" : "run0 elsewhere");
			body.run();
		}

		@Override
		protected void onExit() {
			log.add("onExit");
		}
	}

	static Worker runToEnd(Runnable body) throws InterruptedException {
		Worker w = new Worker(body);
		// The handler appends to the Worker's own log, which lets the test see where the exception
		// arrives relative to onExit.
		w.setUncaughtExceptionHandler((t, e) -> ((Worker) t).log.add("caught " + e.getMessage()));
		w.start();
		w.join();
		return w;
	}

	@Test
	void runsOnOwnThreadAndHandsOnFailure() throws Exception {
		Worker w = runToEnd(() -> {
			throw new IllegalStateException("boom");
		});
		assertEquals("[run0 on own thread, caught boom, onExit]", w.log.toString());
		assertTrue(w.getName().matches("VThread-\\d+"), w.getName());
	}

	@Test
	void threadLocalValuesAndTheirRelease() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		// A one-element array lets the anonymous subclass below increment the counter.
		int[] inits = { 0 };
		VThread.VThreadLocal<String> counted = new VThread.VThreadLocal<String>() {
			@Override
			protected String initialValue() {
				return "init" + ++inits[0];
			}
		};
		// This value's close throws, yet the later values are still freed and nothing reaches the
		// Worker's log.
		VThread.VThreadLocal<Object> failing = new VThread.VThreadLocal<>();
		// With a handler, the held value goes to the handler and is not closed, so "closed, not
		// handled" never appears.
		VThread.VThreadLocal<Object> handled = new VThread.VThreadLocal<>(v -> log.add("handler " + v));
		VThread.VThreadLocal<Object> closeable = new VThread.VThreadLocal<>();
		VThread.VThreadLocal<Object> destoryable = new VThread.VThreadLocal<>();
		VThread.VThreadLocal<Object> releasable = new VThread.VThreadLocal<>();

		Worker w = runToEnd(() -> {
			assertEquals("init1", counted.get());
			assertEquals("init1", counted.get());
			// set and remove both return the value that was held before. After remove, get returns
			// null without calling initialValue again, which keeps inits at 1.
			assertEquals("init1", counted.set("mine"));
			assertEquals("mine", counted.remove());
			assertNull(counted.get());
			failing.set((Closeable) () -> {
				throw new IllegalStateException();
			});
			handled.set((Closeable) () -> log.add("closed, not handled"));
			closeable.set((Closeable) () -> log.add("closed"));
			destoryable.set((Destoryable) () -> log.add("destoryed"));
			releasable.set((Releasable) () -> log.add("released"));
		});
		assertEquals("[run0 on own thread, onExit]", w.log.toString());
		assertEquals(1, inits[0]);
		assertEquals(4, log.size());
		assertTrue(log.get(0).startsWith("handler "));
		// The handler runs first, and the other values are freed in the order in which they were
		// set.
		assertEquals("[closed, destoryed, released]", log.subList(1, 4).toString());
		// The test thread has its own slot, so reading here calls initialValue again.
		assertEquals("init2", counted.get());
	}

	@Test
	void manyLocalsGrowTheMap() throws Exception {
		List<VThread.VThreadLocal<Integer>> locals = new CopyOnWriteArrayList<>();
		for (int i = 0; i < 20; i++)
			locals.add(new VThread.VThreadLocal<Integer>());
		Worker w = runToEnd(() -> {
			for (int i = 0; i < 20; i++)
				assertNull(locals.get(i).set(i));
			for (int i = 0; i < 20; i++)
				assertEquals(i, locals.get(i).get());
		});
		assertEquals("[run0 on own thread, onExit]", w.log.toString());
	}
}
