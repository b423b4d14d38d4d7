/*
 * Checks ArrayEx.newInstance, which builds an array of a given element type from a Vector or from
 * a delimited string. Boxed and primitive targets are covered, and so are empty tokens and a null
 * delimiter set. Null is expected for a null vector, an unparsable token, an unsupported type and
 * an empty string.
 */
package com.welvedor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ArrayExTest {

    @Test
    public void vectorToArrays() {
        Vector<Integer> v = new Vector<>(Arrays.asList(3, 1, 2));
        assertArrayEquals(new Integer[] { 3, 1, 2 }, (Integer[]) ArrayEx.newInstance(Integer.class, v));
        assertArrayEquals(new int[] { 3, 1, 2 }, (int[]) ArrayEx.newInstance(ArrayEx.TYPE_int, v));
        assertArrayEquals(new double[] { 3, 1, 2 }, (double[]) ArrayEx.newInstance(ArrayEx.TYPE_double, v), 0);
        assertNull(ArrayEx.newInstance(Integer.class, (Vector) null));
    }

    @Test
    public void delimitedStringToArray() {
        // Each character of ",; " is a delimiter, and empty tokens are dropped, leaving 1, 2, 3.
        assertArrayEquals(new Integer[] { 1, 2, 3 }, (Integer[]) ArrayEx.newInstance(Integer.class, "1,,2; 3", ",; "));
        // With null delimiters, the space-separated string still splits.
        assertArrayEquals(new Integer[] { 4, 5 }, (Integer[]) ArrayEx.newInstance(Integer.class, "4 5", null));
    }

    @Test
    public void rejectedTokenOrTypeGivesNull() {
        assertNull(ArrayEx.newInstance(Integer.class, "1,x", ","));
        assertNull(ArrayEx.newInstance(Object.class, "1", ","));
        assertNull(ArrayEx.newInstance(Integer.class, "", ","));
    }
}
