/*
 * String helpers for hashing, splitting, character replacement and searching, plus reflective
 * access to the internal arrays of String and StringBuilder. The static initializer looks up the
 * reflective constructor and fields once and stores them in static fields that every thread
 * shares. Each reflective path falls back to the public API when its handle is null or a call
 * fails, so results match in both cases. The nested buf class supplies charset encoders and
 * decoders, reusing per-thread UTF-8 instances, and converts between ByteBuffer and CharBuffer on
 * top of them.
 */
package v.common.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import v.VContext;

public final class StrUtil {
	/**
	 * Returned for an empty input to spilt, because splitting an empty string would otherwise
	 * yield no elements at all.
	 */
	private static final String[] EMPTY_STRS = new String[] { "" };

	/**
	 * Builds a String from a char array; DEF uses the public constructor.
	 */
	private interface StrFactory {
		String newStr(char[] chars);

		public static final StrFactory DEF = new StrFactory() {
			public String newStr(char[] chars) {
				return new String(chars);
			}
		};
	}

	/**
	 * Creates strings through String's (char[], boolean) constructor, passing true, as obtained
	 * reflectively in getFactory.
	 */
	private static final class StrFactory78 implements StrFactory {
		private final Constructor<String> constr;

		public StrFactory78(Constructor<String> constr) {
			this.constr = constr;
		}

		public String newStr(char[] chars) {
			try {
				return constr.newInstance(chars, true);
			} catch (Throwable e) {
				// After the first failure the shared factory switches to DEF, so later calls skip
				// reflection, while this call still returns a string built from the same chars.
				factory = StrFactory.DEF;
				return new String(chars);
			}
		}
	}

	/**
	 * Read by every newStr call and replaced by StrFactory78 on failure, so it is not final.
	 */
	private static StrFactory factory;

	static {
		// Each lookup catches Throwable and returns a fallback or null, so class initialization
		// succeeds even when these String or StringBuilder members are missing or inaccessible.
		factory = StrUtil.getFactory();

		sbValueField = getSbValueField();
		strValueField = getStrValueField();
	}

	private static final StrFactory getFactory() {
		try {
			Constructor<String> constr = String.class.getDeclaredConstructor(char[].class, boolean.class);
			constr.setAccessible(true);
			return new StrFactory78(constr);
		} catch (Throwable e) {
			return StrFactory.DEF;
		}
	}

	/**
	 * Uses the same 31-based formula as String.hashCode: for "ab", 31*97+98 gives 3105; an empty
	 * sequence gives 0.
	 */
	public static final int hashCode(CharSequence cs) {
		int h = 0;
		int l = cs.length();
		if (l > 0) {
			for (int i = 0; i < l; i++) {
				h = 31 * h + cs.charAt(i);
			}
		}
		return h;
	}

	/**
	 * Same formula in a long accumulator, which overflows much later than the int version; for
	 * short inputs both return the same value.
	 */
	public static final long hashCodeL(CharSequence cs) {
		long h = 0;
		int l = cs.length();
		if (l > 0) {
			for (int i = 0; i < l; i++) {
				h = 31 * h + cs.charAt(i);
			}
		}
		return h;
	}
	
	public static final String newStr(char[] cs) {
		return factory.newStr(cs);
	}

	private static Field sbValueField;

	private static final Field getSbValueField() {
		try {
			Field field = StringBuilder.class.getSuperclass().getDeclaredField("value");
			field.setAccessible(true);
			return field;
		} catch (Throwable e) {
			return null;
		}
	}

	private static Field strValueField;

	private static final Field getStrValueField() {
		try {
			Field field = String.class.getDeclaredField("value");
			field.setAccessible(true);
			return field;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Only when the builder's array is exactly full does the array hold no unused slots, so it is
	 * passed to newStr instead of calling toString; any other case, or an unreadable array, uses
	 * toString.
	 */
	public static final String sbToString(StringBuilder sb) {
		if (sb.length() == sb.capacity()) {
			char[] value = getSBRawValue(sb);
			if (value != null)
				return StrUtil.newStr(value);
		}

		return sb.toString();
	}

	public static final boolean isEmpty(String s) {// null or length 0
		return (s == null || s.isEmpty());
	}

	/**
	 * 查找字符串中字符的位置
	 * 
	 * @param s
	 *            字符串
	 * @param c
	 *            字符
	 * @param start
	 *            开始位置
	 * @param end
	 *            结束位置
	 * @return 字符位置，未找到返回 -1
	 */
	public static final int indexOf(CharSequence s, char c, int start, int end) {
		// Searches the range from start inclusive to end exclusive; indexes outside the sequence
		// make charAt throw.
		for (int i = start; i < end; i++)
			if (s.charAt(i) == c)
				return i;

		return -1;
	}

	public static final String[] spilt(String str, char ch) {
		return spilt(str, ch, 0);
	}

	/**
	 * A positive n caps the number of pieces, with the last piece holding the unsplit rest; 0
	 * means no limit.
	 */
	public static final String[] spilt(String str, char ch, int n) {
		if (str.isEmpty())
			return EMPTY_STRS;

		List<String> lst = StrUtil.spiltAsList(str, ch, n);
		return lst.toArray(new String[lst.size()]);
	}

	public static final List<String> spiltAsList(String str, char ch) {
		return spiltAsList(str, ch, 0);
	}

	public static final List<String> spiltAsList(String str, char ch, int n) {
		LinkedList<String> lst = new LinkedList<String>();
		StrUtil.spiltStr(lst, str, ch, n, false);
		return lst;
	}

	/**
	 * For "a,b,c" with ',' and n=2: "a" is added, the next piece raises i to 3 and breaks, and the
	 * tail "b,c" is added after the loop. With hasEmpty false, empty segments are skipped without
	 * counting toward n, so "a,,b" yields a and b.
	 */
	public static final Collection<String> spiltStr(Collection<String> set, String str, char ch, int n, boolean hasEmpty) {
		int s = 0, e = 0;
		int c = str.length();
		int i = 1;
		for (; s < c; s = e + 1) {
			e = str.indexOf(ch, s);
			e = e == -1 ? c : e;
			if (s < e || hasEmpty) {
				if (n > 0 && ++i > n)
					break;
				set.add(str.substring(s, e));
			}
		}
		if (s < c)
			set.add(str.substring(s, c));

		return set;
	}

	/**
	 * Returns null when the field is unavailable or reading or casting it fails, which callers
	 * treat as the signal to use the public API.
	 */
	public static final char[] getSBRawValue(StringBuilder sb) {
		if (sbValueField == null)
			return null;

		try {
			return (char[]) sbValueField.get(sb);
		} catch (Exception e) {
			return null;
		}
	}

	public static final char[] getStrRawValue(String s) {
		if (strValueField == null)
			return null;

		try {
			return (char[]) strValueField.get(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The length is grown first so the builder's array has room, and the array is fetched only
	 * afterwards because growing may replace it; for "ab" plus "xyz" from 0 to 3, the chars are
	 * copied into slots 2 to 4. If the array is unavailable, the length is restored and a normal
	 * append is done.
	 */
	public static final StringBuilder appendValue(final StringBuilder sb, String s, int start, int end) {
		final int len = sb.length();
		sb.setLength(len + end - start);
		final char[] buf = getSBRawValue(sb);
		if (buf == null) {
			sb.setLength(len);
			sb.append(s, start, end);
		} else
			s.getChars(start, end, buf, len);

		return sb;
	}

	/**
	 * Every occurrence of o is replaced by the whole string n; the capacity of the length plus 32
	 * is only a starting size.
	 */
	public static final String replace(String s, char o, String n) {
		int len = s.length();
		StringBuilder buf = new StringBuilder(len + 32);
		for (int i = 0; i < len; i++) {
			char ch;
			if ((ch = s.charAt(i)) == o)
				buf.append(n);
			else
				buf.append(ch);
		}
		return buf.toString();
	}

	public static final class buf {
		public static final CharsetEncoder getCharsetEncoder(Charset cs) {
			// The charset is matched by identity with VContext.UTF_8, so only that instance gets
			// the per-thread coder; other charsets get a new coder with default error actions.
			return cs == VContext.UTF_8 ? UTF_8_ENCODER.get() : cs.newEncoder();
		}

		public static final CharsetDecoder getCharsetDecoder(Charset cs) {
			return cs == VContext.UTF_8 ? UTF_8_DECODER.get() : cs.newDecoder();
		}

		public static final CharBuffer decodeBytes(ByteBuffer src, CharsetDecoder decoder) {
			// The buffer is sized for the decoder's worst case and returned without a flip, with
			// its position after the last decoded char, so callers must flip it before reading.
			CharBuffer dst = CharBuffer.allocate((int) ((double) decoder.maxCharsPerByte() * src.remaining()));
			decodeBytes(src, dst, decoder);
			return dst;
		}

		public static final void decodeBytes(ByteBuffer src, CharBuffer dst, CharsetDecoder decoder) {
			try {
				// Passing true marks the end of input before flushing; any result other than
				// underflow is thrown, and a CharacterCodingException is wrapped in
				// RuntimeException.
				CoderResult result = decoder.decode(src, dst, true);
				if (!result.isUnderflow())
					result.throwException();

				result = decoder.flush(dst);
				if (!result.isUnderflow())
					result.throwException();
			} catch (CharacterCodingException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Sized from maxBytesPerChar and, like decodeBytes, returned without a flip.
		 */
		public static final ByteBuffer getBytes(CharBuffer src, CharsetEncoder encoder) {
			ByteBuffer dst = ByteBuffer.allocate((int) ((double) encoder.maxBytesPerChar() * src.remaining()));
			getBytes(src, dst, encoder);
			return dst;
		}

		public static final void getBytes(CharBuffer src, ByteBuffer dst, CharsetEncoder encoder) {
			try {
				CoderResult result = encoder.encode(src, dst, true);
				if (!result.isUnderflow())
					result.throwException();

				result = encoder.flush(dst);
				if (!result.isUnderflow())
					result.throwException();
			} catch (CharacterCodingException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * With the raw array the buffer's position is start and its limit is start+len; the copied
		 * fallback starts at 0, so read only between position and limit.
		 */
		public static final CharBuffer wrapCharBuf(String s, int start, int len) {
			char[] value = getStrRawValue(s);
			if (value == null) {// raw value unavailable: copy the range
				value = new char[len];
				s.getChars(start, start + len, value, 0);
				return CharBuffer.wrap(value, 0, len);
			} else
				return CharBuffer.wrap(value, start, len);
		}

		public static final CharBuffer wrapCharBuf(StringBuilder sb, int start, int len) {
			char[] value = getSBRawValue(sb);
			if (value == null) {// raw value unavailable: copy the range
				value = new char[len];
				sb.getChars(start, start + len, value, 0);
				return CharBuffer.wrap(value, 0, len);
			}

			return CharBuffer.wrap(value, start, len);
		}

		/**
		 * One UTF-8 encoder per thread, replacing malformed or unmappable input instead of
		 * reporting it, so encoding with it does not fail on bad characters.
		 */
		private static final ThreadLocal<CharsetEncoder> UTF_8_ENCODER = new ThreadLocal<CharsetEncoder>() {
			@Override
			protected CharsetEncoder initialValue() {
				CharsetEncoder ret = VContext.UTF_8.newEncoder();
				ret.onMalformedInput(CodingErrorAction.REPLACE);
				ret.onUnmappableCharacter(CodingErrorAction.REPLACE);
				return ret;
			}

			// Each get resets the coder so state left over from the last use on this thread does
			// not leak into the next.
			public CharsetEncoder get() {
				CharsetEncoder ret = super.get();
				ret.reset();
				return ret;
			}
		};

		/**
		 * The decoder counterpart, also replacing bad input and reset on each get.
		 */
		private static final ThreadLocal<CharsetDecoder> UTF_8_DECODER = new ThreadLocal<CharsetDecoder>() {
			@Override
			protected CharsetDecoder initialValue() {
				CharsetDecoder ret = VContext.UTF_8.newDecoder();
				ret.onMalformedInput(CodingErrorAction.REPLACE);
				ret.onUnmappableCharacter(CodingErrorAction.REPLACE);
				return ret;
			}

			public CharsetDecoder get() {
				CharsetDecoder ret = super.get();
				ret.reset();
				return ret;
			}
		};
	}
}
