/*
 * Checks ReflectUtil against small nested class hierarchies. The checks cover modifier tests,
 * class lookup by name and annotation search that climbs from a method to its class and
 * superclasses. They also cover field and method listing order across a hierarchy, construction
 * through the no-argument constructor, and lookup of the methods tagged as lifecycle hooks. Typed
 * field reads and writes, and the RuntimeException thrown on a mismatch, are checked too.
 */
package v.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.jupiter.api.Test;

class ReflectUtilTest {
	@Retention(RetentionPolicy.RUNTIME)
	@interface Tag {
		String value();
	}

	/**
	 * A carries the only Tag in the A-B chain. The lookups on B and its methods prove that the
	 * search reaches the superclass.
	 */
	@Tag("A")
	static abstract class A {
		int x;

		void f() {
		}

		void g() {
		}
	}

	static class B extends A {
		/**
		 * This field hides A.x, so queryField must report both fields, and this one holds 7 so
		 * that reading it proves private access works.
		 */
		private int x = 7;
		static final int Y = 1;

		@Deprecated
		void f() {
		}
	}

	@Tag("C")
	static final class C extends B {
		@Tag("m")
		void m() {
		}

		void n() {
		}
	}

	static class Base {
		@PostConstruct
		void init() {
		}
	}

	static class Sub extends Base {
		/**
		 * The constructor is private, yet newObj still builds a Sub.
		 */
		private Sub() {
		}

		/**
		 * This method takes a parameter, and the test expects getInitMethod to return the
		 * inherited no-argument init instead.
		 */
		@PostConstruct
		void initWith(int a) {
		}

		@PreDestroy
		void bye() {
		}
	}

	static class NoDefault {
		NoDefault(int a) {
		}
	}

	static class Throwing {
		Throwing() {
			throw new IllegalStateException();
		}
	}

	/**
	 * queryField returns these fields in declaration order, and fieldAccess indexes them by that
	 * order, so reordering the fields breaks the test.
	 */
	static class Values {
		Object o;
		boolean z;
		byte b;
		short s;
		char c;
		int i;
		long l;
		float f;
		double d;
	}

	@Test
	void modifiersAndClassLookup() throws Exception {
		Field y = B.class.getDeclaredField("Y");
		Method f = B.class.getDeclaredMethod("f");
		assertTrue(ReflectUtil.isStatis(y) && ReflectUtil.isFinal(y));
		assertFalse(ReflectUtil.isStatis(f) || ReflectUtil.isFinal(f));
		// names is static and so serves as a static method sample.
		assertTrue(ReflectUtil.isStatis(ReflectUtilTest.class.getDeclaredMethod("names", List.class)));
		assertTrue(ReflectUtil.isFinal(C.class) && ReflectUtil.isAbstract(A.class));
		assertFalse(ReflectUtil.isFinal(B.class) || ReflectUtil.isAbstract(B.class));
		assertSame(C.class, ReflectUtil.getClassByName(C.class.getName()));
		assertThrows(RuntimeException.class, () -> ReflectUtil.getClassByName("v.NoSuchClass"));
	}

	@Test
	void annotationLookup() throws Exception {
		assertEquals("m", ReflectUtil.findAnnotation(C.class.getDeclaredMethod("m"), Tag.class).value());
		// n has no Tag of its own, so the value comes from C, its declaring class.
		assertEquals("C", ReflectUtil.findAnnotation(C.class.getDeclaredMethod("n"), Tag.class).value());
		assertEquals("A", ReflectUtil.findAnnotation(B.class.getDeclaredMethod("f"), Tag.class).value());
		assertNull(ReflectUtil.findAnnotation(Base.class.getDeclaredMethod("init"), Tag.class));
		assertEquals("A", ReflectUtil.findAnnotation(B.class, Tag.class).value());
		assertNull(ReflectUtil.findAnnotation(Base.class, Tag.class));

		List<String> tags = new ArrayList<>();
		for (Tag t : ReflectUtil.queryAnnotation(C.class.getDeclaredMethod("m"), Tag.class))
			tags.add(t.value());
		// The Tags are collected from the farthest superclass down to the method itself: A, then
		// C, then m.
		assertEquals("[A, C, m]", tags.toString());
		// There are two Tags, on A and C, because B has none. The last one is the nearest class.
		assertEquals(2, ReflectUtil.queryAnnotation(C.class, Tag.class).size());
		assertEquals("C", ReflectUtil.queryAnnotation(C.class, Tag.class).getLast().value());
	}

	static List<String> names(List<? extends java.lang.reflect.Member> ms) {
		List<String> names = new ArrayList<>();
		for (java.lang.reflect.Member m : ms)
			names.add(m.getDeclaringClass().getSimpleName() + "." + m.getName());
		return names;
	}

	@Test
	void memberListing() throws Exception {
		List<Field> flds = ReflectUtil.queryField(B.class);
		// The subclass's own fields come first, static ones included, and then the superclass
		// fields, so the hidden A.x appears as well.
		assertEquals("[B.x, B.Y, A.x]", names(flds).toString());
		assertEquals(7, flds.get(0).get(new B()));

		List<Method> ms = ReflectUtil.queryMethod(B.class);
		// A.f is left out because B overrides it, while A.g, which is not overridden, is kept
		// after B's methods.
		assertEquals("[B.f, A.g]", names(ms).toString());
		assertNotNull(ReflectUtil.findAnnotation(ms.get(0), Deprecated.class));
	}

	@Test
	void objectLifecycle() {
		assertTrue(ReflectUtil.newObj(Sub.class) instanceof Sub);
		assertThrows(RuntimeException.class, () -> ReflectUtil.newObj(NoDefault.class));
		// Both a missing no-argument constructor and a constructor that throws are reported as
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> ReflectUtil.newObj(Throwing.class));

		assertEquals("init", ReflectUtil.getInitMethod(Sub.class).getName());
		assertEquals("bye", ReflectUtil.getDestoryMethod(Sub.class).getName());
		assertNull(ReflectUtil.getDestoryMethod(Base.class));
		assertNull(ReflectUtil.getInitMethod(Values.class));
	}

	@Test
	void fieldAccess() {
		Values v = new Values();
		List<Field> f = ReflectUtil.queryField(Values.class);
		ReflectUtil.set(f.get(0), v, "o");
		ReflectUtil.setBoolean(f.get(1), v, true);
		ReflectUtil.setByte(f.get(2), v, (byte) 2);
		ReflectUtil.setShort(f.get(3), v, (short) 3);
		ReflectUtil.setChar(f.get(4), v, 'c');
		ReflectUtil.setInt(f.get(5), v, 5);
		ReflectUtil.setLong(f.get(6), v, 6L);
		ReflectUtil.setFloat(f.get(7), v, 7f);
		ReflectUtil.setDouble(f.get(8), v, 8d);
		assertEquals("o", v.o);
		assertTrue(v.z && v.b == 2 && v.s == 3 && v.c == 'c' && v.i == 5 && v.l == 6 && v.f == 7 && v.d == 8);

		assertEquals("o", ReflectUtil.get(f.get(0), v));
		assertTrue(ReflectUtil.getBoolean(f.get(1), v));
		assertEquals(2, ReflectUtil.getByte(f.get(2), v));
		assertEquals(3, ReflectUtil.getShort(f.get(3), v));
		assertEquals('c', ReflectUtil.getChar(f.get(4), v));
		assertEquals(5, ReflectUtil.getInt(f.get(5), v));
		assertEquals(6L, ReflectUtil.getLong(f.get(6), v));
		assertEquals(7f, ReflectUtil.getFloat(f.get(7), v));
		assertEquals(8d, ReflectUtil.getDouble(f.get(8), v));

		// Writing a String into an int field, or reading an Object field as an int, fails with a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> ReflectUtil.set(f.get(5), v, "five"));
		assertThrows(RuntimeException.class, () -> ReflectUtil.getInt(f.get(0), v));
	}
}
