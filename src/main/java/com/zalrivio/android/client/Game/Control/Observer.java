/*
 * A Control that can follow a focused player. While its own selection is empty, selection queries,
 * drawing and change reports pass through to that player, and while following, the scroll position
 * is read from the player. Setting a player turns following on, and manual scrolling turns it off.
 * Every unit is treated as inquirable.
 */
package com.zalrivio.android.client.Game.Control;

import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.igame.graphics.Graphics;

import java.util.List;

public class Observer extends Control {
	private boolean _followVision;
	
	private Player _focusPlayer;
	
	public Observer(String name) {
		super(name);
	}
	
	public Player focusPlayer() {
		return _focusPlayer;
	}
	
	/**
	 * Only a non-null player turns on _followVision, so _focusPlayer is set whenever it is true.
	 * Clearing the player while following copies the player's last position into the scroll.
	 * Either way the selection is cleared and the shared map's vision is reset.
	 */
	public void setFocusPlayer(Player player) {
		if (player != null) {
			_followVision = true;
		} else if (_followVision) {
			_x = _focusPlayer.x();
			_y = _focusPlayer.y();
			_followVision = false;
		}

		_focusPlayer = player;
		clearSelection();
		Map._sharedMap.resetVision();
	}
	
	public void setScroll(float x, float y) {
		_x = x;
		_y = y;
		
		_followVision = false;
	}
	
	public List selection() {
		if (_selection.size() <= 0) {
			if (_focusPlayer != null) {
				return _focusPlayer.selection();
			}
		}
		
		return _selection;
	}
	
	public Object subselection() {
		if (_selection.size() <= 0) {
			if (_focusPlayer != null) {
				return _focusPlayer.subselection();
			}
		}
			
		return _subselection;
	}
	
	public List navigation() {
		return _focusPlayer == null ? null : _focusPlayer.navigation();
	}
	
	public float x() {
		return _followVision ? _focusPlayer.x() : _x;
	}
	
	public float y() {
		return _followVision ? _focusPlayer.y() : _y;
	}
	
	public void drawSelection(Graphics g) {
		if (_selection.size() > 0) {
			super.drawSelection(g);
		} else {
			if (_focusPlayer != null) {
				_focusPlayer.drawSelection(g);
			}
		}
	}
	
	/**
	 * The own flag is checked and cleared first. The player's flag is consulted, and consumed,
	 * only when that flag is false and the own selection is empty.
	 */
	public boolean selectionChanged() {
		return super.selectionChanged() ? true : (_selection.isEmpty() && _focusPlayer != null ? _focusPlayer.selectionChanged() : false);
	}
	
	public boolean isSelected(GameObject object) {
		if (_selection.size() > 0) {
			return super.isSelected(object);
		} else {
			if (_focusPlayer != null) {
				return _focusPlayer.isSelected(object);
			}
		}
		
		return false;
	}
	
	public boolean isInquirable(Unit target) {
		return true;
	}
}
