/*
 * Checks StrUtil's hashing, string building, bounded search, splitting with and without a limit,
 * and charset coding through StrUtil.buf. The expected values come from the plain String methods
 * or are worked out by hand. In the coding case a UTF-8 round trip must keep every character, and
 * malformed input must be replaced or rejected depending on the charset.
 */
package v.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import v.VContext;

class StrUtilTest {
	@Test
	void hashing() {
		// 'a' is 97 and 'b' is 98, and 97 * 31 + 98 = 3105, which matches String.hashCode.
		assertEquals(3105, StrUtil.hashCode("ab"));
		assertEquals("hello world!".hashCode(), StrUtil.hashCode(new StringBuilder("hello world!")));
		assertEquals(2728214731449726429L, StrUtil.hashCodeL("hello world!"));
		assertEquals(0L, StrUtil.hashCodeL(""));
	}

	@Test
	void building() {
		assertEquals("abc", StrUtil.newStr(new char[] { 'a', 'b', 'c' }));
		assertEquals("abc", StrUtil.sbToString(new StringBuilder(3).append("abc")));
		// The StringBuilder is built once with capacity equal to the text length and once with
		// spare room, and the result must be the same text either way.
		assertEquals("abc", StrUtil.sbToString(new StringBuilder(16).append("abc")));
		// Three characters are taken from index 1, which gives "el", appended after the existing
		// "x".
		assertEquals("xel", StrUtil.appendValue(new StringBuilder("x"), "hello", 1, 3).toString());
		assertEquals("a::b::c", StrUtil.replace("a.b.c", '.', "::"));
		assertTrue(StrUtil.isEmpty(null) && StrUtil.isEmpty(""));
		assertFalse(StrUtil.isEmpty(" "));
		assertEquals(3, StrUtil.indexOf("abcabc", 'a', 1, 6));
		// The end bound is exclusive, so the 'c' at index 2 lies outside the range 0 to 2.
		assertEquals(-1, StrUtil.indexOf("abcabc", 'c', 0, 2));
	}

	@Test
	void splitting() {
		assertArrayEquals(new String[] { "a", "b" }, StrUtil.spilt("a,,b,", ','));
		// With true, empty pieces are kept, including the leading one.
		assertEquals(Arrays.asList("", "a", "", "b"), StrUtil.spiltStr(new ArrayList<String>(), ",a,,b", ',', 0, true));
		assertArrayEquals(new String[] { "a", "b,c" }, StrUtil.spilt(",a,,b,c", ',', 2));
		assertEquals(Arrays.asList("a,b"), StrUtil.spiltAsList("a,b", ',', 1));
		// An empty input gives one empty piece in the array form but an empty list in the list
		// form.
		assertArrayEquals(new String[] { "" }, StrUtil.spilt("", ','));
		assertTrue(StrUtil.spiltAsList("", ',').isEmpty());
	}

	@Test
	void charsetCoding() {
		String text = "héllo, 世界 €";
		ByteBuffer bytes = StrUtil.buf.getBytes(CharBuffer.wrap(text), StrUtil.buf.getCharsetEncoder(VContext.UTF_8));
		// getBytes leaves the position after the written bytes, so flip is needed before the byte
		// count can be read.
		bytes.flip();
		assertEquals(text.getBytes(StandardCharsets.UTF_8).length, bytes.remaining());
		CharBuffer chars = StrUtil.buf.decodeBytes(bytes, StrUtil.buf.getCharsetDecoder(VContext.UTF_8));
		assertEquals(text, chars.flip().toString());

		byte[] bad = { 'a', (byte) 0xFF };
		CharBuffer replaced = StrUtil.buf.decodeBytes(ByteBuffer.wrap(bad), StrUtil.buf.getCharsetDecoder(VContext.UTF_8));
		// UTF-8 decoding replaces the malformed 0xFF with U+FFFD, while the US-ASCII decoder below
		// makes the same input throw.
		assertEquals("a\uFFFD", replaced.flip().toString());
		assertThrows(RuntimeException.class, () -> StrUtil.buf.decodeBytes(ByteBuffer.wrap(bad),
				StrUtil.buf.getCharsetDecoder(StandardCharsets.US_ASCII)));

		// The arguments are a start offset and a length: offset 6 with length 5 covers "world".
		assertEquals("world", StrUtil.buf.wrapCharBuf("hello world", 6, 5).toString());
		assertEquals("lo w", StrUtil.buf.wrapCharBuf(new StringBuilder("hello world"), 3, 4).toString());
	}
}
