/*
 * Loads PNG images from the app's assets by name, with the .png added here, as ARGB_8888 bitmaps.
 * A missing file fails with an unchecked exception.
 */
package net.torrario.avg.princessevangile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class TStorage
{
	private Context context;

	TStorage(Context context)
	{
		this.context = context;
	}

	public Bitmap loadImage(String name)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false the bitmap keeps the pixel size of its file whatever the display
		// density, so it matches the fixed stage coordinates.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try (InputStream in = context.getAssets().open(name + ".png")) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
