/*
 * Runs the game's message window. TMessage moves the activity between the typing phase
 * (PhaseMessage) and the key-wait phase (PhaseMessageWait), and the inner Message class draws the
 * text. startMessage either shows the whole text at once or starts typing it. During typing,
 * tickMessage pulls characters through Message.tick at a pace set by the message speed.
 * tickMessageWait then waits for the center key, skip mode or the auto timer before handing
 * control back to the script through setInitScriptTick. Message composes its frame, text, name
 * plate and key-wait icon into imageBase, which its ImageView shows and renderMessageView copies
 * onto another canvas.
 */
package net.torrario.avg.princessevangile;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TMessage
{
	private Context context;
	private Avg activity;
	private TScreenStatus tScreenStatus;
	private GlobalData globaldata;

	/**
	 * Time in milliseconds when the text finished appearing; the auto-advance delay in
	 * tickMessageWait is measured from it, so every path into PhaseMessageWait resets it.
	 */
	private long autoTimer;
	/**
	 * Ticks left before tickMessage draws the next character.
	 */
	private int messageWaitCounter;
	/**
	 * When false, tickMessageWait advances on its first tick without waiting for a key or the auto
	 * timer.
	 */
	private boolean messageWait;

	public Message meswin;

	/**
	 * The context is cast to Avg and its globaldata is read, so it must be the Avg activity.
	 */
	TMessage(Context context, TScreenStatus tScreenStatus)
	{
		this.context = context;
		activity = (Avg) context;
		globaldata = activity.globaldata;
		this.tScreenStatus = tScreenStatus;

		meswin = new Message(context);
	}

	public void startMessage(boolean waitFlag)
	{
		messageWait = waitFlag;
		// Speed 0 gives 2 ticks per character and speed 1 gives 1 tick.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		// When skipping, or at the fastest speed, the whole text is drawn at once and the phase
		// goes straight to PhaseMessageWait, the key wait. Otherwise PhaseMessage types it out one
		// tick at a time.
		if (activity.isSkip() || globaldata.environment.getMessageSpeed() == 2) {
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(Avg.PhaseMessageWait);
		} else
			activity.setPhase(Avg.PhaseMessage);
	}

	/**
	 * Resumes typing without changing messageWait. At speed 2 the counter is 0, so the
	 * pre-decrement in tickMessage goes to -1 and a character is drawn on every tick.
	 */
	public void restartMessage()
	{
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		activity.setPhase(Avg.PhaseMessage);
	}

	public void tickMessage(TKey tKey)
	{
		// The center key or skip mode flushes the rest of the text. The key is cleared so the same
		// press does not also dismiss the key wait in PhaseMessageWait.
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip()) {
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				tKey.clear();
				tKey.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(Avg.PhaseMessageWait);
			return;
		}
		// Each character's wait scales the delay before the next one. For example, speed 0 and
		// wait 3 give (2 - 0) * (3 + 1) = 8 ticks. A wait of -1 means the text ended, and the
		// phase moves to PhaseMessageWait.
		if (--messageWaitCounter <= 0) {
			int wait = meswin.tick();
			if (wait == -1) {
				autoTimer = System.currentTimeMillis();
				activity.setPhase(Avg.PhaseMessageWait);
			}
			// When wait is -1 this gives 0, but the phase has already moved on.
			messageWaitCounter = (2 - globaldata.environment.getMessageSpeed()) * (wait + 1);
		}
	}

	public void tickMessageWait(TKey tKey)
	{
		// The delay is 1000 * (2 - autoSpeed) ms, so auto speed 0 waits 2000 ms and speed 1 waits
		// 1000 ms. Even after the delay, the script only advances once no voice is playing.
		if (activity.isAuto()) {
			if ((autoTimer + 1000 * (2 - globaldata.environment.getAutoSpeed())) < System.currentTimeMillis()) {
				if (!activity.tmediaplayer.isPlayingVoice()) {
					activity.localdata.script.setVoice(null);
					activity.setInitScriptTick();
				}
			}
		}
		// Any one of these conditions ends the wait. The voice is stopped and cleared so it does
		// not run into the next line, and skip mode also sets nowait.
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() || !messageWait) {
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				tKey.clear();
				tKey.clearKeyCode();
			}
			if (activity.tmediaplayer.isPlayingVoice())
				activity.tmediaplayer.stopVoice(false);
			meswin.setKeyWait(false);
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
			if (activity.isSkip())
				activity.nowait = true;
		}
	}

	public void startMessageWindowOff()
	{
		if (meswin.getVisible())
			meswin.setVisible(false);
	}

	/**
	 * Shows the window again after startMessageWindowOff hid it.
	 */
	public void tickMessageWindowOff(int t)
	{
		meswin.setVisible(true);
	}

	public void renderMessageView(Canvas canvas)
	{
		if (!meswin.getVisible())
			return;
		// Turning the drawing cache off and then on again makes getDrawingCache build a fresh
		// bitmap from the view's current contents.
		meswin.imageView.setDrawingCacheEnabled(false);
		meswin.imageView.setDrawingCacheEnabled(true);
		Bitmap bitmap = meswin.imageView.getDrawingCache();
		if (bitmap != null) {
			// The source rectangle has the surface size and the destination fills the target
			// canvas, so the window image is scaled to that canvas.
			canvas.drawBitmap(bitmap,
					new Rect(0, 0, activity.tScreenStatus.surfaceWidth, activity.tScreenStatus.surfaceHeight),
					new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		}
	}

	/**
	 * Holds the window layout read from xml_meswin. Characters are drawn onto stringimage at the
	 * pen position fx/fy, and render composites everything into imageBase for the ImageView.
	 */
	class Message
	{
		private ImageView imageView;
		private Bitmap frameimage;
		/**
		 * Text layer the size of the window; characters stay on it until setString (window mode)
		 * or clearString erases it.
		 */
		private Bitmap stringimage;
		private Bitmap nameimage;
		private Bitmap nameimagel;
		private Bitmap nameimager;
		private Bitmap nameimagec;
		/**
		 * Full-canvas bitmap shown by imageView; render redraws it from scratch each time.
		 */
		private Bitmap imageBase;
		private Canvas stringcanvas;
		private Canvas namecanvas;
		private Canvas canvasBase;
		private int windowwidth;
		private int windowheight;
		private int messagewidth;
		private int namewidth;
		/**
		 * Top-left of the text area inside the window, copied from the window or novel offsets by
		 * setMode.
		 */
		private int messagex;
		private int messagey;
		private int winMessagex;
		private int winMessagey;
		private int winMessageLength;
		private int winLineCount;
		private int novelMessagex;
		private int novelMessagey;
		private int novelMessageLength;
		private int nameOffsetX;
		private int nameOffsetY;
		private int nameOffsetStringX;
		private int nameOffsetStringY;
		private int waitx;
		private int waity;
		private int messageLength;
		private int mode;
		/**
		 * Pen position for the next character, relative to stringimage.
		 */
		private int fx;
		private int fy;
		/**
		 * Position just after the last drawn character; in novel mode the key-wait icon is placed
		 * from it.
		 */
		private int lastfx;
		private int lastfy;
		/**
		 * Number of characters shown so far, which reputChar draws again.
		 */
		private int fcnt;
		private int fontPitchY;
		private int fontPitchX;
		private boolean visible;
		private boolean keywait;
		/**
		 * Animation counter for the key-wait icon, cycling 0 to 31.
		 */
		private int keywaitcount;
		/**
		 * Set once the text has been fully drawn; the key-wait icon appears only when this and
		 * keywait are both true.
		 */
		private boolean messagefinish;
		private Avg avg;
		private TString string;
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;
		private Bitmap keywaitimage;
		private int windowx;
		private int windowy;
		private int fontSize = 24;
		private Paint textPaint;
		private Paint.FontMetrics fontMetrics;

		public Message(Context context)
		{
			// Defaults apply to any tag the XML omits. fontPitchX copies the default 24, so a
			// FontSize given without PitchX leaves the pitch at 24.
			fontSize = 24;
			fontPitchX = fontSize;
			fontPitchY = 26;

			avg = (Avg) context;
			XmlResourceParser xml = avg.getResources().getXml(R.xml.xml_meswin);
			try {
				int eventType = xml.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (xml.getName().equals("FontSize")) {
								// Each recognised tag advances the parser to its text node and
								// parses it as an integer. A non-numeric value throws
								// NumberFormatException, which the catch blocks below do not
								// handle.
								eventType = xml.next();
								fontSize = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("WinOffsetX")) {
								eventType = xml.next();
								winMessagex = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("WinOffsetY")) {
								eventType = xml.next();
								winMessagey = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("NovelOffsetX")) {
								eventType = xml.next();
								novelMessagex = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("NovelOffsetY")) {
								eventType = xml.next();
								novelMessagey = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("PitchX")) {
								eventType = xml.next();
								fontPitchX = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("PitchY")) {
								eventType = xml.next();
								fontPitchY = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("WinLength")) {
								eventType = xml.next();
								winMessageLength = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("WinLineCount")) {
								eventType = xml.next();
								winLineCount = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("NovelLength")) {
								eventType = xml.next();
								novelMessageLength = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("NameOffsetX")) {
								eventType = xml.next();
								nameOffsetX = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("NameOffsetY")) {
								eventType = xml.next();
								nameOffsetY = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("NameOffsetStringX")) {
								eventType = xml.next();
								nameOffsetStringX = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("NameOffsetStringY")) {
								eventType = xml.next();
								nameOffsetStringY = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("WaitX")) {
								eventType = xml.next();
								waitx = Integer.parseInt(xml.getText());
							} else if (xml.getName().equals("WaitY")) {
								eventType = xml.next();
								waity = Integer.parseInt(xml.getText());
							}
							break;
					}
					// Advances past the current event; after a tag's text has been read, this
					// moves on to its end tag.
					eventType = xml.next();
				}
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			} finally {
				// An IOException or parser error ends parsing early, keeping the values read so
				// far, and the parser is closed either way.
				xml.close();
			}

			// Setting -1 makes the mode check in setMode differ, so the window-mode bitmaps are
			// always loaded here, after the XML offsets are known.
			mode = -1;
			setMode(ModeWindow);
			imageView = new ImageView(avg);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
			// This uses the outer TMessage field tScreenStatus, so TMessage must assign it before
			// it constructs Message.
			params.leftMargin = tScreenStatus.left;
			params.topMargin = tScreenStatus.top;
			avg.addContentView(imageView, params);
			// The composite bitmap takes the canvas size, while the view itself takes the surface
			// size.
			imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(imageBase);
			imageView.setImageBitmap(imageBase);

			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(fontSize);
			textPaint.setColor(Color.WHITE);
			textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
			fontMetrics = textPaint.getFontMetrics();

			keywaitimage = avg.tstorage.loadImage("keywait");
			visible = false;
			// The window stays hidden until setVisible or setString shows it.
			imageView.setVisibility(View.INVISIBLE);
			namewidth = 0;
		}

		public void setVisible(boolean flag)
		{
			// Only a change from visible to hidden asks tcanvas to renew, so the area behind the
			// window gets redrawn.
			if (visible != flag) {
				if (!flag)
					avg.tcanvas.setRenewFlag();
			}
			visible = flag;
			imageView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		}

		public void fadeVisible(boolean flag)
		{
			// Acts only when the state changes: it starts a tcanvas wipe, redraws imageBase
			// through render(), and then leaves the view visible.
			if (visible != flag) {
				avg.tcanvas.setWipe(flag ? 3 : 4, null, 0);
				render(); // Update cache
				avg.tcanvas.setRenewFlag();
				visible = true;
				imageView.setVisibility(View.VISIBLE);
			}
		}

		public boolean getVisible()
		{
			return visible;
		}

		public void setMode(int mode)
		{
			// Cleared on every call, even when the mode does not change.
			messagefinish = false;
			if (this.mode != mode) {
				this.mode = mode;
				avg.localdata.script.setMessageMode(mode);
				// The constructor calls setMode before imageView exists, hence the null check.
				if (imageView != null)
					imageView.setAlpha(255);
				if (mode == ModeWindow) {
					messagex = winMessagex;
					messagey = winMessagey;
					messageLength = winMessageLength;
					fx = messagex;
					fy = messagey;

					frameimage = avg.tstorage.loadImage("meswin");
					nameimagel = avg.tstorage.loadImage("meswinnamel");
					nameimager = avg.tstorage.loadImage("meswinnamer");
					nameimagec = avg.tstorage.loadImage("meswinnamec");
					windowwidth = frameimage.getWidth();
					windowheight = frameimage.getHeight();

					// The window is centred horizontally and sits on the bottom edge. For example,
					// an 800x480 canvas and a 760x160 frame give windowx 20 and windowy 320.
					windowx = (tScreenStatus.canvasWidth - windowwidth) / 2;
					windowy = tScreenStatus.canvasHeight - windowheight;
					// Each character slot gets one extra pixel. For example, a pitch of 24 and a
					// length of 20 give 24*20+20 = 500 pixels before the text wraps.
					messagewidth = fontPitchX * messageLength + messageLength;
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
					stringimage.eraseColor(0);
					stringcanvas = new Canvas(stringimage);
					// The name text bitmap is as wide as the window and as tall as the centre name
					// piece.
					nameimage = Bitmap.createBitmap(windowwidth, nameimagec.getHeight(), Bitmap.Config.ARGB_8888);
					nameimage.eraseColor(0);
					namecanvas = new Canvas(nameimage);
				} else if (mode == ModeNovel) {
					messagex = novelMessagex;
					messagey = novelMessagey;
					messageLength = novelMessageLength;
					fx = messagex;
					fy = messagey;

					frameimage = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
					// The novel frame covers the whole canvas in translucent black (ARGB alpha
					// 0xC0).
					frameimage.eraseColor(0xC0000000);
					nameimagel = null;
					nameimager = null;
					nameimagec = null;
					windowwidth = frameimage.getWidth();
					windowheight = frameimage.getHeight();
					windowx = 0;
					windowy = 0;
					messagewidth = fontPitchX * messageLength + messageLength;
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
					stringimage.eraseColor(0);
					stringcanvas = new Canvas(stringimage);
					// Novel mode has no name plate; render checks the mode before touching these
					// null bitmaps.
					nameimage = null;
					namecanvas = null;
				}
			}
		}

		public int getMode()
		{
			return mode;
		}

		public void render()
		{
			render(0, 0);
		}

		public void render(int xoffset, int yoffset)
		{
			Canvas canvas = canvasBase;
			// The bitmap is erased before the visibility check, so a hidden window leaves a
			// transparent overlay.
			imageBase.eraseColor(0);
			if (!visible)
				return;
			TF.DrawBitmap(canvas, frameimage, windowx + xoffset, windowy + yoffset);
			TF.DrawBitmap(canvas, stringimage, windowx + xoffset, windowy + yoffset);
			// The name plate sits above the window's top edge: the left cap, then the centre piece
			// stretched to namewidth, then the name text, then the right cap.
			if (mode == ModeWindow && namewidth > 0) {
				TF.DrawBitmap(canvas, nameimagel, windowx + nameOffsetX + xoffset, windowy - nameimagel.getHeight() + nameOffsetY + yoffset);
				int x = windowx + nameOffsetX + nameimagel.getWidth() + xoffset;
				int y = windowy - nameimagel.getHeight() + nameOffsetY + yoffset;
				canvas.drawBitmap(nameimagec, new Rect(0, 0, nameimagec.getWidth(), nameimagec.getHeight()),
						new Rect(x, y, x + namewidth, y + nameimagec.getHeight()), null);
				TF.DrawBitmap(canvas, nameimage, x + nameOffsetStringX, y + nameOffsetStringY);
				TF.DrawBitmap(canvas, nameimager, x + namewidth, y);
			}
			if (messagefinish && keywait) {
				// keywaitimage holds 16 animation frames side by side
				int w = keywaitimage.getWidth() / 16;
				int h = keywaitimage.getHeight();
				// Halving the 0-31 counter picks frames 0-15, so each frame shows for two renders.
				int c = keywaitcount >> 1;
				int xx = xoffset;
				int yy = yoffset;
				if (mode == ModeWindow) {
					xx = windowx + windowwidth - w - waitx + xoffset;
					yy = windowy + windowheight - h - waity + yoffset;
				} else if (mode == ModeNovel) {
					// In novel mode the icon sits 8 pixels after the last character, with its
					// bottom aligned to fontSize below lastfy.
					xx = lastfx + 8 + xoffset;
					yy = lastfy + fontSize - keywaitimage.getHeight() + yoffset;
				}
				canvas.drawBitmap(keywaitimage, new Rect(c * w, 0, c * w + w, h), new Rect(xx, yy, xx + w, yy + h), null);
				// Invalidating both views requests another draw, which keeps the animation running
				// while the window waits.
				keywaitcount = (keywaitcount + 1) & 31;
				avg.tcanvas.invalidate();
				imageView.invalidate();
			}
		}

		public void setAlpha(int alpha)
		{
			imageView.setAlpha(alpha);
		}

		public int tick()
		{
			// putChar returns -1 when nothing more was drawn; marking messagefinish lets render
			// show the key-wait icon.
			int ret = putChar();
			if (ret == -1)
				messagefinish = true;
			return ret;
		}

		public void setString(String str)
		{
			// Window mode starts each string on a cleared text layer and redraws the name plate.
			// Novel mode keeps fx/fy and the existing text, so successive strings build up on the
			// page.
			string = new TString(str, fontSize, textPaint);
			fcnt = 0;
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			if (mode == ModeWindow) {
				fx = messagex;
				fy = messagey;
				stringimage.eraseColor(0);
				namewidth = string.getNameWidth(true);
				nameimage.eraseColor(0);
				drawChars(namecanvas, string.getName(), 0, 0, Color.WHITE);
			} else if (mode == ModeNovel) {
				string.setDefaultStringIndex();
			}
		}

		/**
		 * Moves the pen to the start of the next line, the same as a '\n' in the text.
		 */
		public void setCR()
		{
			fx = messagex;
			fy += fontPitchY;
		}

		public void setKeyWait(boolean flag)
		{
			keywait = flag;
		}

		/**
		 * Shows the key-wait icon at once, without waiting for the text to finish.
		 */
		public void setKeyWait2()
		{
			messagefinish = true;
			keywait = true;
		}

		/**
		 * With string set to null, putChar returns -1 until setString is called again.
		 */
		public void clearString()
		{
			string = null;
			fx = messagex;
			fy = messagey;
			stringimage.eraseColor(0);
			avg.tcanvas.invalidate();
			imageView.invalidate();
		}

		/**
		 * Draws exactly one visible non-name character per call; newlines and any name characters
		 * before it are handled in the same loop. Returns that character's wait, or -1 if nothing
		 * was drawn because the text has ended.
		 */
		public int putChar()
		{
			int wait = -1;
			if (string == null)
				return wait;
			while (true) {
				TCharacter tchar = string.getCharacter(textPaint);
				if (tchar != null && tchar.character == '\n') {
					fx = messagex;
					fy += fontPitchY;
				} else if (tchar == null || tchar.character == '\0')
					break;
				else {
					// Wrapping is checked before drawing, so a character that would cross the
					// right edge of the text area starts a new line.
					if (fx + tchar.pitch > messagex + messagewidth) {
						fx = messagex;
						fy += fontPitchY;
					}
					drawChar(stringcanvas, tchar.character, fx, fy, tchar.color);
					avg.tcanvas.invalidate();
					imageView.invalidate();
					wait = tchar.wait;
					fx += tchar.pitch;
					lastfx = fx;
					lastfy = fy;
					fcnt++;
					// name characters are drawn all at once
					if (!tchar.isName)
						break;
				}
			}
			return wait;
		}

		public void putChar(int count)
		{
			if (string == null || count <= 0)
				return;
			// n counts the characters drawn here, and drawing stops once n reaches count. Unlike
			// putChar(), '\0' does not stop this loop; only a null character does.
			int n = 0;
			while (true) {
				TCharacter tchar = string.getCharacter(textPaint);
				if (tchar != null && tchar.character == '\n') {
					fx = messagex;
					fy += fontPitchY;
				} else if (tchar == null)
					break;
				else {
					if (fx + tchar.pitch > messagex + messagewidth) {
						fx = messagex;
						fy += fontPitchY;
					}
					drawChar(stringcanvas, tchar.character, fx, fy, tchar.color);
					avg.tcanvas.invalidate();
					imageView.invalidate();
					fx += tchar.pitch;
					lastfx = fx;
					lastfy = fy;
					n++;
					if (n >= count)
						break;
				}
			}
		}

		/**
		 * Draws fcnt more characters from the string's current position, using the count kept by
		 * putChar and flashChar.
		 */
		public void reputChar()
		{
			putChar(fcnt);
		}

		public void flashChar()
		{
			// A count of Integer.MAX_VALUE is never reached, so every remaining character is drawn
			// until getCharacter returns null, and fcnt counts them all as shown.
			fcnt = Integer.MAX_VALUE;
			putChar(Integer.MAX_VALUE);
			messagefinish = true;
		}

		public int drawChars(Canvas canvas, String str, int xx, int yy, int color)
		{
			return drawChars(canvas, str, xx, yy, color, 0);
		}

		/**
		 * Draws a whole string with its own TString and pen, leaving fx/fy untouched; a '\n'
		 * returns to xx and moves down by fontPitchY.
		 */
		public int drawChars(Canvas canvas, String str, int xx, int yy, int color, int index)
		{
			TString string = new TString(str, color, fontSize, textPaint);
			int x = xx;
			int y = yy;
			while (true) {
				TCharacter tchar = string.getCharacter(textPaint);
				if (tchar == null)
					break;
				if (tchar.character == '\n') {
					x = xx;
					y += fontPitchY;
				} else {
					color = tchar.color;
					drawChar(canvas, tchar.character, x, y, tchar.color, index);
					x += tchar.pitch;
				}
			}
			// Returns the colour of the last character drawn, or the colour passed in if nothing
			// was drawn.
			return color;
		}

		public int centeringChars(Canvas canvas, String str, int xx, int yy, int color)
		{
			return centeringChars(canvas, str, xx, yy, color, 0);
		}

		/**
		 * The string is measured first by adding up the character pitches, then drawn starting
		 * half that width to the left. For example, a width of 120 at xx 400 starts at 340.
		 */
		public int centeringChars(Canvas canvas, String str, int xx, int yy, int color, int index)
		{
			int width = 0;
			TString string = new TString(str, fontSize, textPaint);
			while (true) {
				TCharacter tchar = string.getCharacter(textPaint);
				if (tchar == null)
					break;
				width += tchar.pitch;
			}
			return drawChars(canvas, str, xx - (width / 2), yy, color, index);
		}

		public void drawChar(Canvas canvas, char c, int x, int y, int color)
		{
			drawChar(canvas, c, x, y, color, 0);
		}

		public void drawChar(Canvas canvas, char c, int x, int y, int color, int index)
		{
			char[] chr = new char[1];
			chr[0] = c;
			// y is the top of the character cell; subtracting the negative fontMetrics.top moves
			// it to the baseline. For example, a top of -22.3 puts the baseline 22 pixels lower.
			int yy = (int) (y - fontMetrics.top);
			if (TCanvas.isKindle())
				yy = (int) (yy + (fontMetrics.bottom + 0.5f));
			// textPaint is shared by every draw, so its colour is set again for each character.
			textPaint.setColor(color);
			canvas.drawText(chr, 0, 1, x, yy, textPaint);
		}

		/**
		 * Returns the WinLineCount value from the XML, or 0 if the tag was absent.
		 */
		public int getWindowLineCount()
		{
			return winLineCount;
		}
	}
}
