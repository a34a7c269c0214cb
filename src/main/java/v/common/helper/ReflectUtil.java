/*
 * Reflection helpers that walk a class and its superclasses up to, but not including, Object to
 * collect annotations, fields, methods and the no-argument @PostConstruct and @PreDestroy hooks.
 * Members they find are made accessible before they are returned, so callers can invoke or read
 * them directly. The remaining methods wrap class lookup, no-argument construction and every Field
 * get and set, rethrowing any reflective exception as RuntimeException so callers need no checked
 * handling. The class holds no state, and its methods can be called in any order.
 */
package v.common.helper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public final class ReflectUtil {
	public static final boolean isStatis(Field f) {
		return Modifier.isStatic(f.getModifiers());
	}

	public static final boolean isStatis(Method m) {
		return Modifier.isStatic(m.getModifiers());
	}

	public static final boolean isFinal(Field f) {
		return Modifier.isFinal(f.getModifiers());
	}

	public static final boolean isFinal(Method m) {
		return Modifier.isFinal(m.getModifiers());
	}

	public static final boolean isFinal(Class<?> cls) {
		return Modifier.isFinal(cls.getModifiers());
	}

	public static final boolean isAbstract(Class<?> cls) {
		return Modifier.isAbstract(cls.getModifiers());
	}

	/**
	 * Class.forName's one-argument form also initializes the class, so static initializers run
	 * here; an unknown name surfaces as an unchecked RuntimeException.
	 */
	public static final Class<?> getClassByName(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An annotation on the method itself wins; otherwise the nearest class in the declaring
	 * class's superclass chain carrying it is returned, and null if none does before Object.
	 */
	public static final <T extends Annotation> T findAnnotation(Method m, Class<T> annCls) {
		T ann = m.getAnnotation(annCls);
		if (ann != null)
			return ann;

		Class<?> cls = m.getDeclaringClass();
		while (cls != Object.class){
			if ((ann = cls.getAnnotation(annCls)) != null)
				break;
			
			cls = cls.getSuperclass();
		}
		
		return ann;
	}

	/**
	 * The method's own annotation is placed first, then the helper pushes class annotations in
	 * front of it, so for B extends A the list reads A's, B's, then the method's: outermost first,
	 * the method last.
	 */
	public static final <T extends Annotation> LinkedList<T> queryAnnotation(Method m, Class<T> annCls){
		LinkedList<T> result = new LinkedList<>();
		
		T ann = m.getAnnotation(annCls);
		if (ann != null)
			result.addFirst(ann);
		
		queryAnnotation(m.getDeclaringClass(), annCls, result);
		return result;
	}
	
	/**
	 * Returns the annotation of the closest class in the chain, or null; passing Object.class
	 * skips the loop and returns null.
	 */
	public static final <T extends Annotation> T findAnnotation(Class<?> cls, Class<T> annCls) {
		T ann = null;
		while (cls != Object.class){
			if ((ann = cls.getAnnotation(annCls)) != null)
				break;
			
			cls = cls.getSuperclass();
		}
		return ann;
	}
	
	public static final <T extends Annotation> LinkedList<T> queryAnnotation(Class<?> cls, Class<T> annCls){
		LinkedList<T> result = new LinkedList<>();
		queryAnnotation(cls, annCls, result);
		return result;
	}
	/**
	 * Walking from subclass to superclass with addFirst reverses the order, so each superclass's
	 * annotation ends up before those of its subclasses.
	 */
	private static final <T extends Annotation> void queryAnnotation(Class<?> cls, Class<T> annCls, LinkedList<T> result){
		T ann;
		while (cls != Object.class){
			if ((ann = cls.getAnnotation(annCls)) != null)
				result.addFirst(ann);
			cls = cls.getSuperclass();
		}
	}

	/**
	 * Fields of the subclass come before inherited ones, and static and private fields are
	 * included; fields of the same name at different levels are all kept.
	 */
	public static final LinkedList<Field> queryField(Class<?> cls) {
		LinkedList<Field> flds = new LinkedList<Field>();
		while (cls != Object.class) {
			Field[] fs = cls.getDeclaredFields();
			for (Field f : fs) {
				f.setAccessible(true);
				flds.add(f);
			}
			cls = cls.getSuperclass();
		}
		return flds;
	}

	/**
	 * Methods are deduplicated by name plus parameter type names. The first declaration stored
	 * under a key stays, so an override declared in a subclass wins over the superclass one.
	 */
	public static final LinkedList<Method> queryMethod(Class<?> cls) {
		// Subclass declarations are gathered before superclass ones, and this order is what lets
		// putIfAbsent below keep the overriding method.
		List<Method> lst = new LinkedList<Method>();
		while (cls != Object.class) {
			Method[] ms = cls.getDeclaredMethods();
			for (Method m : ms) {
				m.setAccessible(true);
				lst.add(m);
			}
			cls = cls.getSuperclass();
		}

		// LinkedHashMap keeps first-seen order, so the returned list still lists subclass methods
		// before inherited ones.
		Map<String, Method> ms = new LinkedHashMap<String, Method>();
		for (Method m : lst) {
			String name = getMethodStr(m);
			ms.putIfAbsent(name, m);
		}
		return new LinkedList<Method>(ms.values());
	}

	/**
	 * Builds the deduplication key from the method name and Class.getName of each parameter, e.g.
	 * put(java.lang.String,int); the return type is not part of it.
	 */
	private static final String getMethodStr(Method m) {
		StringBuilder buf = new StringBuilder(256);
		buf.append(m.getName());
		buf.append('(');

		Class<?>[] args = m.getParameterTypes();
		for (int i = 0, c = args.length; i < c; i++) {
			if (i > 0)
				buf.append(',');
			buf.append(args[i].getName());
		}
		buf.append(')');
		return buf.toString();
	}

	public static final Method getInitMethod(Class<?> cls){
		while(cls != Object.class){
			Method[] ms = cls.getDeclaredMethods();
			for(Method m : ms){
				if (m.getParameterTypes().length != 0)
					continue;
				
				if (m.getAnnotation(PostConstruct.class) != null){
					m.setAccessible(true);
					return m;
				}
			}
			cls = cls.getSuperclass();
		}
		
		return null;
	}
	
	public static final Method getDestoryMethod(Class<?> cls){
		while(cls != Object.class){
			Method[] ms = cls.getDeclaredMethods();
			for(Method m : ms){
				if (m.getParameterTypes().length != 0)
					continue;
				
				if (m.getAnnotation(PreDestroy.class) != null){
					m.setAccessible(true);
					return m;
				}
			}
			cls = cls.getSuperclass();
		}
		return null;
	}
	
	/**
	 * Requires a no-argument constructor of any visibility; a missing constructor or an exception
	 * thrown while constructing is rethrown wrapped in RuntimeException.
	 */
	public static final <T> T newObj(Class<T> type) {
		try {
			Constructor<T> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This and the typed getters below pass through to Field and wrap any exception, such as
	 * IllegalArgumentException for an object of the wrong class, in RuntimeException; obj is
	 * ignored for static fields.
	 */
	public static final Object get(Field field, Object obj) {
		try {
			return field.get(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final boolean getBoolean(Field field, Object obj) {
		try {
			return field.getBoolean(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final byte getByte(Field field, Object obj) {
		try {
			return field.getByte(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final short getShort(Field field, Object obj) {
		try {
			return field.getShort(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final char getChar(Field field, Object obj) {
		try {
			return field.getChar(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final int getInt(Field field, Object obj) {
		try {
			return field.getInt(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final long getLong(Field field, Object obj) {
		try {
			return field.getLong(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final float getFloat(Field field, Object obj) {
		try {
			return field.getFloat(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final double getDouble(Field field, Object obj) {
		try {
			return field.getDouble(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * For a primitive field Field.set unwraps a boxed val; a null val for such a field is rejected
	 * and wrapped like any other failure.
	 */
	public static final void set(Field field, Object obj, Object val) {
		try {
			field.set(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setBoolean(Field field, Object obj, boolean val) {
		try {
			field.setBoolean(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setByte(Field field, Object obj, byte val) {
		try {
			field.setByte(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setShort(Field field, Object obj, short val) {
		try {
			field.setShort(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setChar(Field field, Object obj, char val) {
		try {
			field.setChar(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setInt(Field field, Object obj, int val) {
		try {
			field.setInt(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setLong(Field field, Object obj, long val) {
		try {
			field.setLong(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setFloat(Field field, Object obj, float val) {
		try {
			field.setFloat(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final void setDouble(Field field, Object obj, double val) {
		try {
			field.setDouble(obj, val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
