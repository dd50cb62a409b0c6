/*
 * Holds the settings shared by the whole game; Avg builds it once.
 */
package net.torrario.avg.princessevangile;

import android.content.Context;

public class GlobalData
{
	public Environment environment;

	GlobalData(Context context)
	{
		environment = new Environment(context);
	}
}
