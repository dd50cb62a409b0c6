package net.torrario.avg.princessevangile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

public class TCanvas extends View
{
	private static final int WipeFrames = 8;
	private int wipeType;
	private int wipeFrame;

	TCanvas(Context context)
	{
		super(context);
	}

	public static Typeface getFontFamily()
	{
		return Typeface.DEFAULT;
	}

	public static int getFontStyle()
	{
		return Typeface.NORMAL;
	}

	public static boolean isKindle()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);
	}

	public void setRenewFlag()
	{
		invalidate();
	}

	// Type 3 fades the message window in and type 4 fades it out, over WipeFrames frames of
	// the loop; they are the only wipes used.
	public void setWipe(int type, Bitmap image, int time)
	{
		wipeType = type;
		wipeFrame = 0;
	}

	void tickWipe()
	{
		if (wipeType == 0)
			return;
		TMessage.Message meswin = ((Avg) getContext()).tmessage.meswin;
		int alpha = 255 * wipeFrame / WipeFrames;
		meswin.setAlpha(wipeType == 3 ? alpha : 255 - alpha);
		if (++wipeFrame <= WipeFrames)
			return;
		// At the end of a fade out the window is hidden, at its full alpha for the next show.
		if (wipeType == 4) {
			meswin.setVisible(false);
			meswin.setAlpha(255);
		}
		wipeType = 0;
	}
}
