/*
 * Plays one voice clip at a time from the app's assets with a MediaPlayer. Starting a voice first
 * releases the previous player, and a null player means no voice is playing.
 */
package net.torrario.avg.princessevangile;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class TMediaPlayer
{
	private Context context;
	private MediaPlayer voice;

	TMediaPlayer(Context context)
	{
		this.context = context;
	}

	public void playVoice(String name)
	{
		// Releases any earlier player, so that two voices never overlap.
		stopVoice(false);
		voice = new MediaPlayer();
		// openFd needs the asset stored uncompressed. A clip that is missing or unreadable becomes
		// an unchecked exception.
		try (AssetFileDescriptor afd = context.getAssets().openFd(name)) {
			voice.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// prepare is synchronous, so start can follow straight away.
			voice.prepare();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		voice.start();
	}

	public boolean isPlayingVoice()
	{
		return voice != null && voice.isPlaying();
	}

	// Stops the voice at once; only that stop (fade false) is asked for.
	public void stopVoice(boolean fade)
	{
		if (voice != null) {
			voice.release();
			voice = null;
		}
	}
}
