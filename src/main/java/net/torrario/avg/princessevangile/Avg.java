/*
 * Hosts the game as one Android activity: it scales a fixed stage onto the display, builds the
 * storage, media, settings, script and message objects, and then drives everything from a frame
 * loop on the main thread. Each frame acts on phase. It either lets the script run until it starts
 * a message, or lets tmessage move the shown line on with the pending key, and then it steps the
 * wipe and renders the window. The key and touch handlers only record input in tKey or flip the
 * skip and auto flags, and the loop uses that input on its next frame. Script and TCanvas reach
 * back through the package-visible fields, so onCreate must build them all before the first frame
 * is posted.
 */
package net.torrario.avg.princessevangile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class Avg extends Activity
{
	// Phases of the loop, as TMessage sets them.
	static final int PhaseScript = 1;
	static final int PhaseMessage = 58;
	static final int PhaseMessageWait = 59;
	static final int PhaseWindowOff = 60;

	TScreenStatus tScreenStatus;
	TCanvas tcanvas;
	TStorage tstorage;
	TMediaPlayer tmediaplayer;
	GlobalData globaldata;
	LocalData localdata;
	TMessage tmessage;
	/**
	 * Any code running inside a frame may set this to have the next frame posted with no delay.
	 * The loop clears it right after posting.
	 */
	boolean nowait;
	int phase;
	/**
	 * The phase that H interrupted, so that showing the window again goes back to typing or to
	 * waiting for the key.
	 */
	private int windowOffPhase;
	private TKey tKey;
	private boolean skip;
	private boolean auto;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The stage is fitted to the raw display pixels, and the view gets that size plus centring
		// margins, so the stage keeps its aspect with bars at the sides or at the top and bottom.
		tScreenStatus = new TScreenStatus(metrics.widthPixels, metrics.heightPixels);
		tcanvas = new TCanvas(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
		params.leftMargin = tScreenStatus.left;
		params.topMargin = tScreenStatus.top;
		setContentView(tcanvas, params);
		tstorage = new TStorage(this);
		tmediaplayer = new TMediaPlayer(this);
		globaldata = new GlobalData(this);
		localdata = new LocalData(this);
		tKey = new TKey();
		// TMessage needs tScreenStatus, so it is built after it. Building it after localdata is
		// fine, because Script only looks up avg.tmessage when it ticks.
		tmessage = new TMessage(this, tScreenStatus);
		// The first frame runs the script, which reads up to the first line of text and starts it
		// as a message.
		setInitScriptTick();
		handler = new Handler(Looper.getMainLooper());
		// Posting instead of calling run directly makes the first frame run from the main looper
		// after onCreate, so every tick happens on the thread that owns the view.
		handler.post(frame);
	}

	// About 30 frames a second; a frame that sets nowait has the next one run at once.
	private final Runnable frame = new Runnable()
	{
		@Override
		public void run()
		{
			// Once finish has been called the runnable returns without posting itself again, and
			// that stops the loop for good.
			if (isFinishing())
				return;
			switch (phase) {
				case PhaseScript:
					localdata.script.tick();
					break;
				case PhaseMessage:
					tmessage.tickMessage(tKey);
					break;
				case PhaseMessageWait:
					tmessage.tickMessageWait(tKey);
					break;
				case PhaseWindowOff:
					// The next key only shows the window again, and what was hidden goes on.
					if (tKey.getKeyCode() != 0) {
						// Both kinds of input are cleared, so the tap or key that showed the
						// window is not taken again by the phase that resumes.
						tKey.clear();
						tKey.clearKeyCode();
						tmessage.tickMessageWindowOff(0);
						// A line that was still typing restarts from where it stopped, and a line
						// that was already complete goes back to waiting for the key.
						if (windowOffPhase == PhaseMessage)
							tmessage.restartMessage();
						else
							setPhase(PhaseMessageWait);
					}
					break;
			}
			// Wipe and render run on every frame whatever the phase, so a fade keeps going while
			// the script or the hidden window waits.
			tcanvas.tickWipe();
			tmessage.meswin.render();
			// 33 ms gives about 30 frames a second. nowait is read before it is cleared, so a
			// request only affects the next frame.
			handler.postDelayed(this, nowait ? 0 : 33);
			nowait = false;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the window is hidden every key is stored, so any key shows it again. Otherwise
		// only the centre key is stored for the message to use.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || phase == PhaseWindowOff)
			tKey.setKeyCode(keyCode);
		else if (keyCode == KeyEvent.KEYCODE_S)
			skip = !skip;
		else if (keyCode == KeyEvent.KEYCODE_A)
			auto = !auto;
		else if (keyCode == KeyEvent.KEYCODE_H && (phase == PhaseMessage || phase == PhaseMessageWait)) {
			// H only works while a line is typing or waiting; the phase is saved first so that it
			// can be restored later.
			windowOffPhase = phase;
			tmessage.startMessageWindowOff();
			setPhase(PhaseWindowOff);
		} else
			return super.onKeyDown(keyCode, event);
		// Returning true marks the key as used, so the platform does not handle it again.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the down action is recorded, so one tap registers once and not again on move or up.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			tKey.setTouch();
		return true;
	}

	public boolean isSkip()
	{
		return skip;
	}

	public boolean isAuto()
	{
		return auto;
	}

	public void setPhase(int phase)
	{
		this.phase = phase;
	}

	public void setInitScriptTick()
	{
		// Going back to PhaseScript makes the next frame carry on with the script from its current
		// line.
		phase = PhaseScript;
	}
}
