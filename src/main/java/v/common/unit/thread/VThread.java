/*
 * A Thread base class whose final run() executes the abstract run0 body, sends any throwable from
 * it to cause, and then, in a finally block, destroys the thread's local values and calls onExit.
 * Per-thread values are kept in a TLValueMap, an array indexed by each VThreadLocal's global id.
 * VThreadLocal finds the current thread's map: the tlMap field when running on a VThread,
 * otherwise a map held in a plain ThreadLocal. Destroying a value uses the local's handler if one
 * was given, otherwise close, destory or release, chosen by the value's type.
 */
package v.common.unit.thread;

import java.io.Closeable;

import v.Destoryable;
import v.Releasable;
import v.VRunnable;

public abstract class VThread extends Thread implements VRunnable {
	/**
	 * Shared name counter, only read and bumped inside the synchronized getThreadName, so each
	 * generated name gets a distinct suffix.
	 */
	private static int incNum = 0;

	/** 获取线程命名 */
	protected static final synchronized String getThreadName(Class<?> cls) {
		String clsName = cls.getSimpleName();
		StringBuilder builder = new StringBuilder(clsName.length() + 6);
		// Every constructor passes VThread.class, so subclasses still get names like "VThread-0",
		// "VThread-1".
		builder.append(clsName).append('-').append(incNum++);
		return builder.toString();
	}

	public VThread() {
		this(false);
	}

	public VThread(boolean daemon) {
		this(getThreadName(VThread.class), daemon);
	}

	public VThread(long stackSize) {
		this(getThreadName(VThread.class), false, stackSize);
	}

	public VThread(String name, boolean daemon) {
		this(name, daemon, 0L);
	}

	public VThread(boolean daemon, long stackSize) {
		this(getThreadName(VThread.class), daemon, stackSize);
	}

	public VThread(String name, boolean daemon, long stackSize) {
		this(null, name, daemon, stackSize);
	}

	public VThread(ThreadGroup group, String name, boolean daemon, long stackSize) {
		// A null Runnable target makes the thread execute the overridden run; a stack size of 0
		// lets the JVM choose its default.
		super(group, null, name == null ? getThreadName(VThread.class) : name, stackSize);
		setDaemon(daemon);
	}

	@Override
	public final void run() {
		try {
			run0();
		} catch (Throwable e) {
			// Throwables are not rethrown; cause reports them, and the finally block still runs
			// cleanup.
			cause(e);
		} finally {
			// tlMap stays null if no VThreadLocal was touched on this thread, which recycleTLMap
			// treats as nothing to do.
			recycleTLMap(tlMap);
			onExit();
		}
	}

	public void cause(Throwable e) {
		UncaughtExceptionHandler handler = getUncaughtExceptionHandler();
		if (handler == null) {
			// The thread group implements UncaughtExceptionHandler, so it serves as the fallback.
			handler = getThreadGroup();
		}
		handler.uncaughtException(this, e);
	}

	protected abstract void run0();

	protected void onExit() {
	}

	/** 回收线程局部值映射中的资源 */
	private static final void recycleTLMap(TLValueMap tlMap) {
		if (tlMap == null) {
			return;
		}
		TLValue[] array = tlMap.array;
		for (int i = 0, n = array.length; i < n; i++) {
			TLValue tlValue = array[i];
			if (tlValue == null) {
				continue;
			}
			// The slot is cleared before destory runs, and exceptions are swallowed, so one
			// failing value does not stop the remaining slots from being released.
			array[i] = null;
			try {
				tlValue.destory();
			} catch (Throwable e) {
			}
		}
	}

	/** 可通过VThreadLocal获取的对象存储单位 */
	protected static final class TLValue implements Destoryable {
		@SuppressWarnings("rawtypes")
		protected final VThreadLocal.ResDestoryHandler handler;
		protected Object value;

		public TLValue(VThreadLocal<?> tl, Object value) {
			this.handler = tl.handler;
			this.value = value;
		}

		/** 由VThreadLocal调用,返回原值 */
		public Object setValue(Object value) {
			Object last = this.value;
			this.value = value;
			return last;
		}

		@SuppressWarnings("unchecked")
		public void destory() {
			Object value = this.value;
			if (value == null) {
				return;
			}
			try {
				// The handler takes precedence; otherwise the first matching type among Closeable,
				// Destoryable and Releasable is used, and values matching none are left alone.
				if (handler != null) {
					handler.onDestory(value);
					return;
				}
				if (value instanceof Closeable) {
					((Closeable) value).close();
					return;
				}
				if (value instanceof Destoryable) {
					((Destoryable) value).destory();
					return;
				}
				if (value instanceof Releasable) {
					((Releasable) value).release();
					return;
				}
			} catch (Throwable e) {
			}
		}
	}

	protected static final class TLValueMap {
		protected final int stepLength;
		protected TLValue[] array;

		public TLValueMap() {
			this(8, 8);
		}

		public TLValueMap(int initSize) {
			this(initSize, initSize);
		}

		public TLValueMap(int initSize, int stepLength) {
			this.stepLength = stepLength;
			this.array = new TLValue[initSize];
		}

		public final TLValue get(int mapIdx) {
			return mapIdx < this.array.length ? this.array[mapIdx] : null;
		}

		public final void set(int mapIdx, TLValue value) {
			checkCapacity(mapIdx + 1);
			this.array[mapIdx] = value;
		}

		/** 容量不足时按步长扩容 */
		private final void checkCapacity(int requiredCapacity) {
			if (requiredCapacity > array.length) {
				TLValue[] tmp = new TLValue[getNewCapacity(requiredCapacity, stepLength)];
				System.arraycopy(array, 0, tmp, 0, array.length);
				array = tmp;
			}
		}

		private static final int getNewCapacity(int requiredCapacity, int stepLength) {
			// Rounds up to a multiple of the step: with step 8, required 9 gives 8, which is less
			// than 9, so 16; required 16 stays 16.
			int i = requiredCapacity / stepLength * stepLength;
			return i < requiredCapacity ? i + stepLength : i;
		}
	}

	private static final class NormalTLMap {
		protected final TLValueMap tlMap = new TLValueMap(8, 8);

		public NormalTLMap() {
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void finalize() throws Throwable {
			// When a plain thread's NormalTLMap is finalized, its values are destroyed the same
			// way run() destroys them for a VThread.
			recycleTLMap(this.tlMap);
		}
	}

	private static final ThreadLocal<NormalTLMap> NORMAL_TL = new ThreadLocal<NormalTLMap>() {
		@Override
		protected NormalTLMap initialValue() {
			return new NormalTLMap();
		}
	};
	protected TLValueMap tlMap;

	public static class VThreadLocal<T> {
		private static int incNumId = 0;

		private static final synchronized int incNum() {
			return incNumId++;
		}

		public interface ResDestoryHandler<V> {
			void onDestory(V value);
		}

		/**
		 * Each local draws a distinct index from the synchronized counter; it names the same slot
		 * in every thread's map and also serves as hashCode.
		 */
		private final int mapIdx = incNum();
		private final ResDestoryHandler<T> handler;

		public VThreadLocal() {
			this(null);
		}

		public VThreadLocal(ResDestoryHandler<T> handler) {
			this.handler = handler;
		}

		/** 获取当前值 */
		public final T get() {
			TLValueMap tlMap = currentTLMap();
			TLValue tlValue = tlMap.get(this.mapIdx);
			if (tlValue == null) {
				// The initial value is stored in a new slot, so later calls return it without
				// calling initialValue again, even when it is null.
				T value = initialValue();
				tlMap.set(this.mapIdx, new TLValue(this, value));
				return value;
			}
			@SuppressWarnings({ "unchecked", "rawtypes" })
			final T val = (T) tlValue.value;
			return val;
		}

		/** 设置值并返回原值 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public final T set(T value) {
			final TLValueMap tlMap = currentTLMap();
			TLValue tlValue = tlMap.get(this.mapIdx);
			if (tlValue == null) {
				tlMap.set(this.mapIdx, new TLValue(this, value));
				// Returns null when this thread had no slot yet.
				return null;
			}
			return (T) tlValue.setValue(value);
		}

		/** 清除值 */
		public final T remove() {
			TLValue tlValue = currentTLMap().get(this.mapIdx);
			if (tlValue == null) {
				return null;
			}
			@SuppressWarnings({ "unchecked", "rawtypes" })
			final T lastValue = (T) tlValue.setValue(null);
			return lastValue;
		}

		protected T initialValue() {
			return null;
		}

		@Override
		public final int hashCode() {
			return this.mapIdx;
		}

		private static final TLValueMap currentTLMap() {
			final Thread cur = Thread.currentThread();
			if (cur instanceof VThread) {
				VThread vThread = (VThread) cur;
				if (vThread.tlMap == null) {
					// Created lazily; this path only reads or writes the running thread's own
					// field.
					return vThread.tlMap = new TLValueMap(8, 8);
				}
				return vThread.tlMap;
			}
			return NORMAL_TL.get().tlMap;
		}
	}
}
