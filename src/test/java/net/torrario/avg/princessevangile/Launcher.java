package net.torrario.avg.princessevangile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): starts Avg under Robolectric, the Android host here, on an 800x480
 * landscape display, presses the keys named in -Dkeys (KeyEvent names such as DPAD_CENTER, S, A,
 * H, or TAP) one after another with about a second of frames between them, run in real time, and
 * writes a PNG of the screen after each into target/. Surefire's plain run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Launcher
{
	@Test
	public void play() throws Exception
	{
		// The host's part: the placeholder voice plays for a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Avg avg = Robolectric.buildActivity(Avg.class).setup().get();
		String[] keys = System.getProperty("keys", "").trim().split("\\s+");
		for (int i = 0; i <= keys.length && !avg.isFinishing(); i++) {
			if (i > 0 && keys[i - 1].equals("TAP"))
				avg.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 400, 240, 0));
			else if (i > 0 && !keys[i - 1].isEmpty())
				avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + keys[i - 1])));
			for (int f = 0; f < 30; f++) {
				Thread.sleep(33);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			}
			Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
			avg.getWindow().getDecorView().draw(new Canvas(screen));
			String name = "target/screen-" + i + ".png";
			try (FileOutputStream out = new FileOutputStream(name)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote " + name + (i > 0 ? " after " + keys[i - 1] : ""));
		}
		System.out.println(avg.isFinishing() ? "The scenario has ended." : "Stopped at the last key.");
	}
}
