/*
 * Loads the scenario asset into memory as a list of lines, then works through it on each frame of
 * the script phase. Command lines change the voice or the message window. The first plain line
 * that is not empty becomes the next message, and starting it hands control to the message phase.
 * Reaching the end finishes the activity.
 */
package net.torrario.avg.princessevangile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Script
{
	private Avg avg;
	private List<String> lines = new ArrayList<>();
	/**
	 * Index of the next line to read, which is one past the line now shown; the tests read it.
	 */
	int line;
	private String voice;
	private int messageMode;

	Script(Avg avg)
	{
		this.avg = avg;
		// The whole file is read at startup as UTF-8. If the asset is missing or unreadable,
		// startup fails with an unchecked exception.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(avg.getAssets().open("scenario.txt"), StandardCharsets.UTF_8))) {
			for (String s; (s = reader.readLine()) != null;)
				lines.add(s);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Runs the scenario's lines until one starts a message; after the last line the game ends.
	public void tick()
	{
		TMessage tmessage = avg.tmessage;
		while (line < lines.size()) {
			String s = lines.get(line++);
			// Commands must match exactly, with one space after @voice. A line that starts with @
			// but matches none of them is shown as text.
			if (s.startsWith("@voice "))
				setVoice(s.substring(7));
			else if (s.equals("@novel"))
				tmessage.meswin.setMode(TMessage.Message.ModeNovel);
			else if (s.equals("@window"))
				tmessage.meswin.setMode(TMessage.Message.ModeWindow);
			else if (s.equals("@clear"))
				tmessage.meswin.clearString();
			else if (!s.isEmpty()) {
				tmessage.meswin.setString(s);
				tmessage.meswin.setKeyWait(true);
				// A voice plays only when one has been set, and playVoice first stops any voice
				// still playing.
				if (voice != null)
					avg.tmediaplayer.playVoice(voice);
				tmessage.startMessage(true);
				return;
			}
		}
		// Running past the last line finishes the activity, which stops the frame loop; an empty
		// file ends at once.
		avg.finish();
	}

	public void setVoice(String voice)
	{
		this.voice = voice;
	}

	public void setMessageMode(int mode)
	{
		messageMode = mode;
	}
}
