/*
 * Robolectric tests that start Avg on an 800x480 landscape mdpi display with native graphics. They
 * drive the frame loop by moving the main looper on 33 ms at a time, send keys and taps through
 * the activity, and check the message window by rendering it into an 800x480 bitmap and scanning
 * pixel colours. Settings go into the default shared preferences before the activity is built,
 * because Environment reads them from there. The tests play the bundled scenario, so the line
 * numbers and colours they expect depend on that asset.
 */
package net.torrario.avg.princessevangile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

// What the game does with its message window, one test each, then the rules it rests on.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AvgTest
{
	// The placeholder art: the window frame, the name plate's middle, the key-wait marker.
	static final int Frame = 0xE0182860, NameMiddle = 0xFF28967B, Marker = 0xFFFFD200;
	/**
	 * Red is the colour of the colour code in the scenario's second line. Novel is the colour
	 * novel mode covers the stage with, checked at its corners.
	 */
	static final int White = 0xFFFFFFFF, Red = 0xFFFF8080, Novel = 0xC0000000;
	// The window's first and second text lines on the stage, and the key-wait marker's corner.
	static final int Line1 = 356, Line2 = 386;
	/**
	 * Set by start, so each test calls start before using it.
	 */
	private Avg avg;

	@Before
	public void voiceLasts1000ms()
	{
		// Robolectric's MediaPlayer needs media info for every source. A duration of 1000 ms with
		// no preparation delay makes each voice play for one second of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private void start(int messageSpeed, int autoSpeed)
	{
		// The settings are committed before the activity is built, so even its first frame reads
		// them.
		setting("messageSpeed", messageSpeed);
		setting("autoSpeed", autoSpeed);
		// The speed 2 test expects the first line to be shown as soon as this returns, so setup
		// already runs the first frame.
		avg = Robolectric.buildActivity(Avg.class).setup().get();
	}

	private void setting(String key, int value)
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, value).commit();
	}

	private void frames(int n)
	{
		// Each step moves the looper clock on 33 ms, which runs one delayed frame plus any frames
		// that were posted with no delay.
		for (int i = 0; i < n; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
	}

	private void realFrames(long ms) throws InterruptedException
	{
		// Moves both the wall clock and looper time on, one frame per 33 ms slept. The auto test
		// uses this because it measures its waits in real milliseconds.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(33);
			frames(1);
		}
	}

	private void key(int keyCode)
	{
		// A down event sent this way reaches Avg.onKeyDown.
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private void next(int lines)
	{
		for (int i = 0; i < lines; i++) {
			// Two frames give the message time to take the key and the following line time to
			// start, as the line counts in the tests expect.
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			frames(2);
		}
	}

	private Bitmap screen()
	{
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		// Only the message view is drawn, onto a stage-sized bitmap, so pixel positions are in
		// stage coordinates whatever the display.
		avg.tmessage.renderMessageView(new Canvas(bitmap));
		return bitmap;
	}

	private static boolean near(int pixel, int color)
	{
		// Compares each of the four 8-bit channels, alpha included, with a tolerance of 40 to
		// allow for antialiasing. For example, 0xFFFF8080 against 0xFFFF9090 differs by 16 in two
		// channels, so it counts as near.
		for (int shift = 0; shift < 32; shift += 8)
			if (Math.abs((pixel >>> shift & 255) - (color >>> shift & 255)) > 40)
				return false;
		return true;
	}

	// The first and last column of pixels of the colour in rows top to top + 30, or -1 and -1.
	private static int[] span(Bitmap bitmap, int color, int top)
	{
		int[] span = {-1, -1};
		for (int y = top; y < top + 30; y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (near(bitmap.getPixel(x, y), color)) {
					// Keeps the leftmost and rightmost matching column over the 30-row band;
					// span[1] stays -1 when nothing matches.
					span[0] = span[0] < 0 ? x : Math.min(span[0], x);
					span[1] = Math.max(span[1], x);
				}
		return span;
	}

	@Test
	public void startShowsTheScenariosFirstLineInTheWindow()
	{
		start(1, 1);
		frames(40);
		Bitmap screen = screen();
		assertTrue(avg.tmessage.meswin.getVisible());
		// The script has read one line and stopped there to show it.
		assertEquals(1, avg.localdata.script.line);
		// The frame's colour at the lower left, and white text reaching past x 300, show that the
		// window is fully up and its first line typed.
		assertTrue(near(screen.getPixel(25, 475), Frame));
		assertTrue(span(screen, White, Line1)[1] > 300);
	}

	@Test
	public void typingGivesACharacterEvery2MinusSpeedFramesAndWaitsAfterW()
	{
		// Speed 0 is the slowest, and the checks below expect one character every two frames.
		start(0, 1);
		avg.tmessage.meswin.setString("ab\\w3cd");
		avg.tmessage.startMessage(true);
		// right[f] is the right edge of the white text after frame f; index 0 is not used.
		int[] right = new int[13];
		for (int f = 1; f <= 12; f++) {
			frames(1);
			right[f] = span(screen(), White, Line1)[1];
		}
		// Frame 1 shows nothing yet, frame 2 shows the a, and frame 4 adds the b.
		assertEquals(-1, right[1]);
		assertTrue(right[2] > 0);
		assertEquals(right[2], right[3]);
		assertTrue(right[4] > right[3]);
		// (2 - 0) * (3 + 1) = 8 frames after the b
		assertEquals(right[4], right[11]);
		assertTrue(right[12] > right[11]);
		// reputChar draws as many characters as are shown, here 2: the text then reaches twice as
		// far from its left edge at x 40.
		avg.tmessage.meswin.setString("MMMMMM");
		avg.tmessage.meswin.tick();
		avg.tmessage.meswin.tick();
		avg.tmessage.meswin.render();
		int shown = span(screen(), White, Line1)[1];
		avg.tmessage.meswin.reputChar();
		avg.tmessage.meswin.render();
		// The 3 px tolerance allows for rounding at the glyph edges.
		assertEquals(shown * 2 - 40, span(screen(), White, Line1)[1], 3);
	}

	@Test
	public void centreFlushesTheLineWithoutAdvancing()
	{
		start(1, 1);
		// After 3 frames at speed 1 the line is only partly typed.
		frames(3);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		frames(1);
		assertEquals(Avg.PhaseMessageWait, avg.phase);
		assertTrue(span(screen(), White, Line1)[1] > 300);
		// Ten more frames without a key do not move on: the complete line needs a second centre
		// press.
		frames(10);
		assertEquals(Avg.PhaseMessageWait, avg.phase);
		assertEquals(1, avg.localdata.script.line);
	}

	@Test
	public void keyWaitMarkerAnimatesOnceTheLineIsShownAndCentreAdvancesToTheEnd()
	{
		start(1, 1);
		frames(3);
		// No marker is drawn while the line is still typing.
		assertEquals(-1, span(screen(), Marker, 450)[0]);
		frames(40);
		int[] top = new int[2];
		for (int i = 0; i < 2; i++) {
			Bitmap screen = screen();
			// Scans the marker's column upwards and keeps the topmost marker pixel. This is done
			// twice, 8 frames apart, and different tops show that the marker moves.
			for (int y = 479; y >= 440; y--)
				if (near(screen.getPixel(760, y), Marker))
					top[i] = y;
			frames(8);
		}
		assertTrue(top[0] > 0 && top[1] > 0 && top[0] != top[1]);
		// A tap counts as the centre key.
		avg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		frames(2);
		assertEquals(2, avg.localdata.script.line);
		// At most 100 presses must reach the scenario's end, where Script finishes the activity.
		for (int i = 0; i < 100 && !avg.isFinishing(); i++)
			next(1);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void speed2ShowsTheLineAtOnceAndWaitsForTheKey()
	{
		start(2, 1);
		assertEquals(Avg.PhaseMessageWait, avg.phase);
		assertTrue(span(screen(), White, Line1)[1] > 300);
		frames(30);
		assertEquals(1, avg.localdata.script.line);
	}

	@Test
	public void skipAdvancesALineAFrameUntilItIsTurnedOff()
	{
		start(1, 1);
		// S turns skip on here, and pressing S again below turns it off.
		key(KeyEvent.KEYCODE_S);
		// The first frame shows the line; each frame after advances, and the next line starts at once.
		frames(3);
		assertEquals(3, avg.localdata.script.line);
		key(KeyEvent.KEYCODE_S);
		frames(30);
		// With skip off, the third line waits for the key like any other.
		assertEquals(3, avg.localdata.script.line);
		assertEquals(Avg.PhaseMessageWait, avg.phase);
	}

	@Test
	public void autoAdvancesAfterItsWaitAndNotWhileTheVoicePlays() throws InterruptedException
	{
		// At speed 2 each line is shown at once, so only auto's wait decides when the line moves
		// on.
		start(2, 1);
		next(1);
		key(KeyEvent.KEYCODE_A);
		realFrames(500);
		assertEquals(2, avg.localdata.script.line);
		realFrames(700);
		assertEquals(3, avg.localdata.script.line);
		// A one-second voice holds the line through 300 ms of real frames, even at auto speed 2.
		// The 30 further frames take looper time past its second, and then the line moves on.
		avg.tmediaplayer.playVoice("voice.wav");
		setting("autoSpeed", 2);
		realFrames(300);
		assertTrue(avg.tmediaplayer.isPlayingVoice());
		assertEquals(3, avg.localdata.script.line);
		frames(30);
		assertTrue(avg.localdata.script.line > 3);
	}

	@Test
	public void voicePlaysWithTheNextLineAndCentreStopsIt()
	{
		// The early lines have no voice. The line reached at 5 plays one, and the centre press
		// that moves on to 7 leaves no voice playing.
		start(2, 1);
		next(2);
		assertFalse(avg.tmediaplayer.isPlayingVoice());
		next(1);
		assertEquals(5, avg.localdata.script.line);
		assertTrue(avg.tmediaplayer.isPlayingVoice());
		next(1);
		assertFalse(avg.tmediaplayer.isPlayingVoice());
		assertEquals(7, avg.localdata.script.line);
	}

	@Test
	public void speakerNameStandsOnThePlateInWindowModeAndInlineInNovelMode()
	{
		start(2, 1);
		Bitmap named = screen();
		// The width the plate should have, measured at font size 24, which the checks below need
		// to match the window's.
		int nameWidth = new TString("【Ann】", 24, new Paint(Paint.ANTI_ALIAS_FLAG)).getNameWidth(true);
		assertTrue(nameWidth > 0);
		// The plate's middle image is stretched to exactly the name's width, so the span of its
		// colour from row 310 equals nameWidth.
		int[] middle = span(named, NameMiddle, 310);
		assertEquals(nameWidth, middle[1] - middle[0] + 1);
		// The name's letters reach below the top 8 rows of the plate (the middle image is 8 px wide).
		assertTrue(span(named, White, 318)[0] >= 0);
		avg.tmessage.meswin.setString("Hello. This is the message window.");
		avg.tmessage.startMessage(true);
		frames(1);
		Bitmap plain = screen();
		// A named line and a plain one end at the same x, which shows that the name is not typed
		// into the text in window mode.
		assertEquals(span(plain, White, Line1)[1], span(named, White, Line1)[1]);
		// A line with no name gets no plate.
		assertEquals(-1, span(plain, NameMiddle, 310)[0]);

		setting("messageSpeed", 1);
		avg.tmessage.meswin.setMode(TMessage.Message.ModeNovel);
		avg.tmessage.meswin.setString("【Ann】Hi");
		avg.tmessage.startMessage(true);
		frames(1);
		// In novel mode the name is typed inline, so the first row reaches past the name plus a
		// margin from x 40.
		assertTrue(span(screen(), White, 30)[1] > 40 + nameWidth + 20);
	}

	@Test
	public void novelModeDarkensTheStageAndKeepsLinesOnThePageUntilClear()
	{
		start(2, 1);
		// Four lines in, the scenario has switched to novel mode.
		next(4);
		assertEquals(TMessage.Message.ModeNovel, avg.tmessage.meswin.getMode());
		Bitmap screen = screen();
		assertTrue(near(screen.getPixel(5, 5), Novel) && near(screen.getPixel(795, 475), Novel));
		int right = span(screen, White, 30)[1];
		assertTrue(right > 300);
		// The key-wait marker sits on the same row, after the text.
		assertTrue(span(screen, Marker, 30)[0] > right);
		next(1);
		screen = screen();
		// The next line keeps the first row as it was and adds a second row.
		assertEquals(right, span(screen, White, 30)[1]);
		assertTrue(span(screen, White, 60)[1] > 200);
		next(1);
		screen = screen();
		assertTrue(span(screen, White, 30)[1] > 200);
		// After @clear the page starts again from the first row.
		assertEquals(-1, span(screen, White, 60)[1]);
		next(1);
		assertEquals(TMessage.Message.ModeWindow, avg.tmessage.meswin.getMode());
		// Back in window mode, the stage corner is left transparent.
		assertEquals(0, Color.alpha(screen().getPixel(5, 5)));
	}

	@Test
	public void colourCodeColoursTheCharactersAfterIt()
	{
		start(2, 1);
		next(2);
		Bitmap screen = screen();
		// The scenario's second line begins with red characters, which end before the white ones
		// start.
		int[] red = span(screen, Red, Line1);
		int[] white = span(screen, White, Line1);
		assertTrue(red[0] >= 0 && red[1] < white[0]);

		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 40, Bitmap.Config.ARGB_8888));
		// drawChars returns the colour in effect after the text, so a colour code carries on; for
		// empty text it returns the colour it was given.
		assertEquals(0xFF00FF00, avg.tmessage.meswin.drawChars(canvas, "a\\c00FF00b", 0, 0, White));
		assertEquals(Red, avg.tmessage.meswin.drawChars(canvas, "", 0, 0, Red));
		Bitmap centred = Bitmap.createBitmap(800, 40, Bitmap.Config.ARGB_8888);
		// centeringChars centres the text on x 400: the two ends of its span add up to 800 within
		// 6 px.
		avg.tmessage.meswin.centeringChars(new Canvas(centred), "MMMM", 400, 0, White);
		int[] span = span(centred, White, 0);
		assertTrue(span[0] > 340 && Math.abs(span[0] + span[1] - 800) <= 6);
	}

	@Test
	public void hideHidesTheWindowUntilTheNextKeyAndResumes()
	{
		start(1, 1);
		frames(3);
		// The right edge of the partly typed line before the window is hidden.
		int typed = span(screen(), White, Line1)[1];
		key(KeyEvent.KEYCODE_H);
		frames(10);
		assertFalse(avg.tmessage.meswin.getVisible());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		frames(1);
		assertTrue(avg.tmessage.meswin.getVisible());
		// The same edge after the window is shown again proves that typing paused while it was
		// hidden.
		assertEquals(typed, span(screen(), White, Line1)[1]);
		frames(1);
		// One frame later the phase is back to the message, so typing carries on.
		assertEquals(Avg.PhaseMessage, avg.phase);
		// 40 frames let the line finish and wait. Hiding and showing it then leaves it waiting on
		// the same script line.
		frames(40);
		key(KeyEvent.KEYCODE_H);
		frames(1);
		assertFalse(avg.tmessage.meswin.getVisible());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		frames(2);
		assertTrue(avg.tmessage.meswin.getVisible());
		assertEquals(Avg.PhaseMessageWait, avg.phase);
		assertEquals(1, avg.localdata.script.line);
	}

	@Test
	public void fadeGoesThroughTheWipeAndHidesAtTheEndOfAFadeOut()
	{
		start(2, 1);
		// fadeVisible false starts the fade out. Four frames into the eight-frame wipe, the
		// frame's alpha is partway.
		avg.tmessage.meswin.fadeVisible(false);
		frames(4);
		int alpha = Color.alpha(screen().getPixel(25, 475));
		assertTrue(alpha > 0x20 && alpha < 0xC0);
		// By the end of the wipe the window has been hidden.
		frames(8);
		assertFalse(avg.tmessage.meswin.getVisible());
		avg.tmessage.meswin.fadeVisible(true);
		frames(1);
		assertTrue(avg.tmessage.meswin.getVisible());
		// fadeVisible true shows the window at once but nearly transparent, and it then fades in
		// over the next frames.
		assertTrue(Color.alpha(screen().getPixel(25, 475)) < 0x20);
		frames(10);
		assertTrue(near(screen().getPixel(25, 475), Frame));
	}

	@Test
	public void renderMessageViewScalesTheShownWindowAndDrawsNothingWhenHidden()
	{
		start(2, 1);
		Bitmap half = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
		avg.tmessage.renderMessageView(new Canvas(half));
		// On a 400x240 canvas the window is drawn scaled, and its frame colour is found inside the
		// smaller bitmap.
		assertTrue(near(half.getPixel(12, 172), Frame));
		key(KeyEvent.KEYCODE_H);
		Bitmap hidden = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
		avg.tmessage.renderMessageView(new Canvas(hidden));
		// Straight after H the window is hidden, and nothing at all is drawn, so the bitmap
		// matches an empty one.
		assertTrue(hidden.sameAs(Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void linesWrapAtTheLengthOfTheXmlAndBreakAtNewLine()
	{
		start(2, 1);
		// Sixty M's overflow the first line and wrap onto the second.
		avg.tmessage.meswin.setString("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
		avg.tmessage.startMessage(true);
		frames(1);
		Bitmap screen = screen();
		int right = span(screen, White, Line1)[1];
		// 20 px into the window, and 28 characters of pitch 24 and 1 px each: 700 px
		assertTrue(right > 700 && right <= 20 + 20 + 700);
		assertTrue(span(screen, White, Line2)[1] > 300);
		// The Java escape puts a backslash-n code into the text, which breaks the line after ab.
		avg.tmessage.meswin.setString("ab\\ncd");
		avg.tmessage.startMessage(true);
		frames(1);
		screen = screen();
		assertTrue(span(screen, White, Line1)[1] < 80);
		// The second line starts at the text's left margin, at x 40 or more.
		assertTrue(span(screen, White, Line2)[0] >= 40);
	}
}
