package net.torrario.avg.princessevangile;

import android.graphics.Color;
import android.graphics.Paint;

public class TString
{
	// A line of text and its codes: 【Name】 at the start names the speaker, \n starts a new line,
	// \cRRGGBB colours the characters after it and \wN gives the character before it a wait of N.
	private String str;
	private String name = "";
	private int nameEnd;
	private int index;
	private int color;
	private int fontSize;
	private Paint paint;

	public TString(String str, int fontSize, Paint paint)
	{
		this(str, Color.WHITE, fontSize, paint);
	}

	public TString(String str, int color, int fontSize, Paint paint)
	{
		this.str = str;
		this.color = color;
		this.fontSize = fontSize;
		this.paint = paint;
		int end = str.indexOf('】');
		if (str.startsWith("【") && end > 0) {
			name = str.substring(1, end);
			nameEnd = end + 1;
		}
		// The characters start after the name, which window mode shows on the name plate.
		index = nameEnd;
	}

	public String getName()
	{
		return name;
	}

	// The width of the name as the plate draws it; only that width (plate true) is asked for.
	public int getNameWidth(boolean plate)
	{
		int width = 0;
		for (int i = 0; i < name.length(); i++)
			width += getPitch(paint, name.charAt(i));
		return width;
	}

	// Starts the characters from the first one, so those of 【Name】 come too, marked isName.
	public void setDefaultStringIndex()
	{
		index = 0;
	}

	public TCharacter getCharacter(Paint paint)
	{
		while (index < str.length()) {
			int at = index;
			char c = str.charAt(index++);
			if (c == '\\' && str.startsWith("c", index)) {
				color = 0xFF000000 | Integer.parseInt(str.substring(index + 1, index + 7), 16);
				index += 7;
				continue;
			}
			if (c == '\\' && str.startsWith("n", index)) {
				c = '\n';
				index++;
			}
			int wait = 0;
			if (str.startsWith("\\w", index) && index + 2 < str.length()) {
				wait = str.charAt(index + 2) - '0';
				index += 3;
			}
			return new TCharacter(c, c == '\n' ? 0 : getPitch(paint, c), color, wait, at < nameEnd);
		}
		return null;
	}

	private int getPitch(Paint paint, char c)
	{
		paint.setTextSize(fontSize);
		return (int) Math.ceil(paint.measureText(String.valueOf(c)));
	}
}
