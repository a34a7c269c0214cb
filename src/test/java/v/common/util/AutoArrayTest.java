/*
 * Drives one AutoArray through growth, set past the end, bounded and unbounded reads, enumeration,
 * popping, resizing and clearing. It checks the length and contents after each step.
 */
package v.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Enumeration;

import org.junit.jupiter.api.Test;

class AutoArrayTest {
    @Test
    void growsSetsPopsAndClears() {
        AutoArray<String> arr = new AutoArray<>(2, 2);
        assertEquals("[]", arr.toString());
        // add returns the new length.
        assertEquals(1, arr.add("a"));
        assertEquals(2, arr.add("b"));
        assertEquals(3, arr.add("c"));
        assertTrue(arr.capacity() >= 3);
        assertEquals("b", arr.get(1));
        // Setting index 6 grows the array to length 7, fills indexes 3 to 5 with null and returns
        // null as the old value.
        assertNull(arr.set(6, "g"));
        assertEquals(7, arr.length());
        assertEquals("b", arr.set(1, "B"));
        assertEquals("[a,B,c,null,null,null,g]", arr.toString());
        // opt returns null for any index outside the range, while get throws.
        assertNull(arr.opt(7));
        assertNull(arr.opt(-1));
        assertThrows(IndexOutOfBoundsException.class, () -> arr.get(7));

        StringBuilder seen = new StringBuilder();
        for (Enumeration<String> e = arr.enumeration(); e.hasMoreElements();)
            seen.append(e.nextElement());
        // The enumeration skips the null slots.
        assertEquals("aBcg", seen.toString());

        assertEquals("g", arr.popLast());
        assertEquals(6, arr.length());
        // popLastObj takes the last non-null element and drops the trailing nulls, so the length
        // goes from 6 to 2.
        assertEquals("c", arr.popLastObj());
        assertEquals(2, arr.length());

        // setLength returns the old length of 2 and pads with null up to 20.
        assertEquals(2, arr.setLength(20));
        assertTrue(arr.capacity() >= 20);
        assertNull(arr.get(19));
        assertEquals("B", arr.popLastObj());
        assertEquals(1, arr.length());
        arr.set(0, null);
        // Once every slot is null, popLastObj returns null and the length goes to 0.
        assertNull(arr.popLastObj());
        assertEquals(0, arr.length());
        arr.add("x");
        arr.clear();
        assertEquals(0, arr.length());
        // rawget reads the slot directly, and clear has left it null.
        assertNull(arr.rawget(0));
    }
}
