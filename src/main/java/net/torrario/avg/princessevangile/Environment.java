/*
 * Reads the two speed settings from the app's default shared preferences on every call, so a
 * change made while the game runs takes effect at the next read.
 */
package net.torrario.avg.princessevangile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Environment
{
	// The player's settings, 0 to 2 each, 1 where unset.
	private SharedPreferences preferences;

	Environment(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getMessageSpeed()
	{
		return preferences.getInt("messageSpeed", 1);
	}

	public int getAutoSpeed()
	{
		return preferences.getInt("autoSpeed", 1);
	}
}
