/*
 * Walks through four helpers in turn. An AutoArray grows when set past its end. StrUtil.spilt
 * splits with a limit. A VThread reads a VThreadLocal whose first value is a Closeable, and
 * ReflectUtil lists the methods this class declares.
 */
import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.Arrays;

import v.common.helper.ReflectUtil;
import v.common.helper.StrUtil;
import v.common.unit.thread.VThread;
import v.common.util.AutoArray;

/** A short tour of the library; run it as the README says. */
public class Example {
	/**
	 * The thread tests show that a Closeable held in a VThreadLocal is closed when its VThread
	 * exits, so this line prints after run0 returns.
	 */
	static final VThread.VThreadLocal<Closeable> RES = new VThread.VThreadLocal<Closeable>() {
		@Override
		protected Closeable initialValue() {
			return () -> System.out.println("resource closed as its thread ended");
		}
	};

	public static void main(String[] args) throws Exception {
		AutoArray<String> arr = new AutoArray<>(2);
		arr.add("a");
		arr.add("b");
		// After two adds the length is 2. Setting index 4 grows the array and leaves indexes 2 and
		// 3 null, so the length becomes 5.
		arr.set(4, "e");
		System.out.println("AutoArray: " + arr + ", length " + arr.length());

		// The StrUtil tests show that empty pieces are dropped and that, once the limit is
		// reached, the last piece keeps the rest of the input.
		System.out.println("spilt: " + Arrays.toString(StrUtil.spilt("x,,y,z", ',', 2)));

		VThread t = new VThread() {
			@Override
			protected void run0() {
				System.out.println(getName() + " holds " + (RES.get() != null ? "a resource" : "nothing"));
			}
		};
		t.start();
		t.join();

		for (Method m : ReflectUtil.queryMethod(Example.class))
			System.out.println("method found: " + m.getName());
	}
}
