/*
 * One character to draw, made by TString. It holds the character's pitch in pixels (0 for a new
 * line), its ARGB colour, the wait after it and whether it belongs to the speaker name.
 */
package net.torrario.avg.princessevangile;

public class TCharacter
{
	public char character;
	public int pitch;
	public int color;
	public int wait;
	public boolean isName;

	TCharacter(char character, int pitch, int color, int wait, boolean isName)
	{
		this.character = character;
		this.pitch = pitch;
		this.color = color;
		this.wait = wait;
		this.isName = isName;
	}
}
