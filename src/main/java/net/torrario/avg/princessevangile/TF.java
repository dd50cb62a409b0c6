/*
 * Draws a bitmap at its own size, with its top-left corner at x, y and no paint.
 */
package net.torrario.avg.princessevangile;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class TF
{
	public static void DrawBitmap(Canvas canvas, Bitmap bitmap, int x, int y)
	{
		canvas.drawBitmap(bitmap, x, y, null);
	}
}
