/*
 * A plain holder for command data, a unit, and the doing and enabled flags, with no behaviour of
 * its own.
 */
package com.zalrivio.android.client.Game.Control;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Object.Unit;

public class CommandStatus {
	public GameData.CommandData data;
	public Unit unit;
	public boolean doing;
	public boolean enabled;
}
