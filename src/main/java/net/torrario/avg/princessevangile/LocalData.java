/*
 * Holds the state of the current playthrough: the scenario script and its position.
 */
package net.torrario.avg.princessevangile;

public class LocalData
{
	public Script script;

	LocalData(Avg avg)
	{
		script = new Script(avg);
	}
}
