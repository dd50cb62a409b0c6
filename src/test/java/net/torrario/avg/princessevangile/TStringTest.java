/*
 * Robolectric tests of TString with native graphics, so measureText returns real glyph widths. One
 * test checks that a 【Name】 prefix is split off as the name and skipped unless the index is reset.
 * The other walks through the codes for wait, new line and colour.
 */
package net.torrario.avg.princessevangile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The text rules of TString.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TStringTest
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	@Test
	public void nameStandsApartUnlessTheDefaultIndexIsSet()
	{
		// The first character comes after the name, so it is H and is not marked as part of the
		// name.
		TString string = new TString("【Ann】Hi", 24, paint);
		assertEquals("Ann", string.getName());
		TCharacter first = string.getCharacter(paint);
		assertEquals('H', first.character);
		assertFalse(first.isName);
		// Reset to index 0, the name comes back with its brackets, each character marked isName.
		// The pitches of the name's letters, brackets left out, add up to getNameWidth.
		string.setDefaultStringIndex();
		int width = 0;
		for (char c : "【Ann】".toCharArray()) {
			TCharacter tchar = string.getCharacter(paint);
			assertEquals(c, tchar.character);
			assertTrue(tchar.isName);
			if (c != '【' && c != '】')
				width += tchar.pitch;
		}
		assertTrue(width > 0);
		assertEquals(width, string.getNameWidth(true));
		assertFalse(string.getCharacter(paint).isName);

		TString unnamed = new TString("Hi", 24, paint);
		assertEquals("", unnamed.getName());
		assertEquals(0, unnamed.getNameWidth(true));
		assertEquals('H', unnamed.getCharacter(paint).character);
	}

	@Test
	public void codesGiveNewLinesColoursAndWaits()
	{
		// With the Java escapes resolved, the text gives a with wait 3, then b, a new line, and c
		// in the colour the assertion expects.
		TString string = new TString("a\\w3b\\n\\c102030c", 24, paint);
		TCharacter a = string.getCharacter(paint);
		assertEquals('a', a.character);
		assertEquals(3, a.wait);
		assertEquals(0xFFFFFFFF, a.color);
		assertTrue(a.pitch > 0);
		TCharacter b = string.getCharacter(paint);
		assertEquals('b', b.character);
		assertEquals(0, b.wait);
		assertEquals('\n', string.getCharacter(paint).character);
		TCharacter c = string.getCharacter(paint);
		assertEquals('c', c.character);
		assertEquals(0xFF102030, c.color);
		// null marks the end of the text.
		assertNull(string.getCharacter(paint));
		// The four-argument constructor sets the starting colour.
		assertEquals(0xFF445566, new TString("x", 0xFF445566, 24, paint).getCharacter(paint).color);
	}
}
