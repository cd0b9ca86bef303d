/*
 * Tests the Strings helpers on zero-padded char arrays. chars() copies text into 512 slots, so a
 * zero marks its end. text() turns a result buffer back into a string that, as the assertions
 * show, stops at the first zero.
 */
package syvivia.jpos113.strings;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The field splitting that the card parser rests on.
 */
public class StringsTest
{
    private static char[] chars(String text)
    {
        return Arrays.copyOf(text.toCharArray(), 512);
    }

    private static String text(char[] data)
    {
        return Strings.charArrayToString(data, data.length);
    }

    @Test
    public void subStringCopiesTheNumberedField()
    {
        char[] field = new char[256];
        // Fields are numbered from 1, so field 2 is the 10 chars between the two carets. The next
        // call shows that a shorter field overwrites and ends the longer one in the same buffer.
        // Field 0, a field past the last one and empty input all return 0.
        assertEquals(10, Strings.subString(2, '^', chars("%B4000^SMITH/JANE^2712"), field));
        assertEquals("SMITH/JANE", text(field));
        assertEquals(4, Strings.subString(3, '^', chars("%B4000^SMITH/JANE^2712"), field));
        assertEquals("2712", text(field));
        assertEquals(0, Strings.subString(1, '^', chars(""), field));
        assertEquals(0, Strings.subString(0, '^', chars("a^b"), field));
        assertEquals(0, Strings.subString(3, '^', chars("a^b"), field));
    }

    @Test
    public void subStringIndexCopiesAtMostLenCharsFromTheOffset()
    {
        char[] part = new char[256];
        // From offset 7, the 9 chars after 2712101 are copied. The return value is 1 when
        // something is copied, not the count, and a len past the end stops at the zero, as "101"
        // shows.
        assertEquals(1, Strings.subStringIndex(7, 9, chars("2712101123456789?"), part));
        assertEquals("123456789", text(part));
        assertEquals(1, Strings.subStringIndex(4, 99, chars("2712101"), part));
        assertEquals("101", text(part));
        assertEquals(0, Strings.subStringIndex(0, 4, chars(""), part));
    }

    @Test
    public void charArrayLenCountsToTheZeroButNoFurtherThan256()
    {
        // Counting stops at the first zero; a 300-char array with no zero stops at 256.
        assertEquals(3, Strings.charArrayLen(chars("abc")));
        char[] full = new char[300];
        Arrays.fill(full, 'x');
        assertEquals(256, Strings.charArrayLen(full));
    }
}
