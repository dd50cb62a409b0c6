package net.torrario.avg.princessevangile;

import android.view.KeyEvent;

public class TKey
{
	// The key press, or the tap, that the loop has not used yet.
	private int keyCode;
	private boolean touch;

	public void setKeyCode(int keyCode)
	{
		this.keyCode = keyCode;
	}

	public void setTouch()
	{
		touch = true;
	}

	// A tap counts as the center key.
	public int getKeyCode()
	{
		return touch ? KeyEvent.KEYCODE_DPAD_CENTER : keyCode;
	}

	public void clear()
	{
		touch = false;
	}

	public void clearKeyCode()
	{
		keyCode = 0;
	}
}
