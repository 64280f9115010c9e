/*
 * Base selection controller that keeps a scroll position and a selection list whose entries are
 * either bare GameObjects or sub-lists of objects that compare equal. addObject keeps entries in
 * descending order and folds adjacent comparable objects into sub-lists once a cap is passed, and
 * removeObject collapses a sub-list back to a bare object when only one object remains. A
 * subselection narrows which selected objects isSelected and drawSelection treat as selected.
 * Every mutation sets a dirty flag that selectionChanged reports once. The command, numbering and
 * navigation hooks are empty defaults for subclasses.
 */
package com.zalrivio.android.client.Game.Control;

import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;

import java.util.ArrayList;
import java.util.List;

public abstract class Control {
	public String _name;
	public List<Object> _selection;
	protected float _x;
	protected float _y;
	public Object _subselection;
	public boolean _selectionChanged;
	
	/**
	 * Shared default returned by commandStatus, with every field left at null or false.
	 */
	static protected final CommandStatus CommandStatusEmpty = new CommandStatus();
	
	/**
	 * Cap passed to addObject: once the selection holds more than 12 objects, adjacent comparable
	 * objects are grouped into sub-lists.
	 */
	static public final int MAX_VISIBLE_SELECTION = 12;
	
	public Control(String name) {
		_name = name;
		_selection = new ArrayList<Object>();
	}
	
	public void reset() {
		clearSelection();
	}
	
	/**
	 * Converts the start coordinates with Map.screenX and Map.screenY to set the initial scroll
	 * position.
	 */
	public void start(int startX, int startY) {
		_x = Map.screenX(startX);
		_y = Map.screenY(startY);
	}
	
	public int index() {
		return -1;
	}
	
	public float x() {
		return _x;
	}
	
	public float y() {
		return _y;
	}
	
	public void setScroll(float x, float y) {
		_x = x;
		_y = y;
	}
	
	public List selection() {
		return _selection;
	}
	
	public Object subselection() {
		return _subselection;
	}
	
	public void setSubselection(Object selection) {
		_subselection = selection;
	}
	
	/**
	 * Removes only the first hit, whether it is a bare entry or inside a sub-list. A sub-list left
	 * with one object is replaced by that object at the same index, e.g. [[A1,A2],B] minus A2
	 * becomes [A1,B].
	 */
	public void removeObject(GameObject object, List<Object> list) {
		for (int i = 0; i < list.size(); ++i) {
			Object object2 = list.get(i);
			
			if (object2 instanceof List<?>) {
				List<GameObject> subList = (List<GameObject>)object2;
				
				int index = subList.indexOf(object);
				
				if (index >= 0) {
					subList.remove(index);
					
					if (subList.size() <= 1) {
						list.remove(i);
					}
					
					if (subList.size() == 1) {
						list.add(i, subList.get(0));
					}
					return;
				}
			} else if (object2 == object) {
				list.remove(i);
				return;
			}
		}
	}
	
	/**
	 * Inserts in descending order, comparing against a sub-list's first element, and equal orders
	 * go after existing ones, e.g. orders [5,3] plus 4 gives [5,4,3]. Duplicates are ignored, and
	 * an object comparable with a sub-list's head joins that sub-list and returns before the cap
	 * check.
	 */
	public void addObject(GameObject object, List list, int max) {
		int order = object.order();
		
		for (int i = 0; i <= list.size(); ++i) {
			// nothing of lower order found: append at the end
			if (i == list.size()) {
				list.add(object);
				break;
			}
			
			Object object2 = list.get(i);
			
			if (object2 instanceof List<?>) {
				List<GameObject> subList = (List<GameObject>)object2;
				
				if (subList.contains(object)) {
					return;
				}
				
				// Empty sub-lists are dropped, and the index steps back so the entry that slides
				// into position i is still examined.
				if (subList.isEmpty()) {
					list.remove(i);
					--i;
				} else {
					if (subList.get(0).compare(object)) {
						int j;
						
						for (j = 0; j < subList.size(); ++j) {
							if (order > subList.get(j).order()) {
								break;
							}
						}
						
						subList.add(j, object);
						return;
					}
					
					if (order > subList.get(0).order()) {
						list.add(i, object);
						break;
					}
				}
			} else {
				if (object2 == object) {
					return;
				}
				
				if (order > ((GameObject)object2).order()) {
					list.add(i, object);
					break;
				}
			}
		}
		
		// Objects inside sub-lists are counted one by one. A max of 0 skips the count, so grouping
		// always runs.
		if (max != 0) {
			int count = 0;
			
			for (Object object2 : list) {
				if (object2 instanceof List<?>) {
					count += ((List<GameObject>)object2).size();
				} else {
					++count;
				}
			}
			
			if (count <= max) {
				return;
			}
		}
		
		// Folds each run of adjacent bare objects that compare equal into one sub-list, e.g. with
		// max 2, [A1,A2,B] becomes [[A1,A2],B]. The run stops at the first entry that does not
		// match.
		for (int i = 0; i < list.size(); ++i) {
			Object object2 = list.get(i);
			
			if (object2 instanceof GameObject) {
				List<GameObject> subList = null;
				
				for (int j = i + 1; j < list.size(); ++j) {
					Object object3 = list.get(j);
					
					if (object3 instanceof GameObject && ((GameObject)object2).compare((GameObject)object3)) {
						if (subList == null) {
							subList = new ArrayList<GameObject>();
							
							subList.add((GameObject)object2);
						}
						
						subList.add((GameObject)object3);
						
						list.remove(j);
						--j;
					} else {
						break;
					}
				}
				
				if (subList != null) {
					list.remove(i);
					list.add(i, subList);
					--i;
				}
			}
		}
	}
	
	public void clearSelection() {
		_selection.clear();
		_selectionChanged = true;
		_subselection = null;
	}
	
	public void addSelection(GameObject object) {
		addObject(object, _selection, MAX_VISIBLE_SELECTION);
		_selectionChanged = true;
	}
	
	public void removeSelection(GameObject object) {
		removeObject(object, _selection);
		if (_subselection == object) {
			_subselection = null;
		}
		_selectionChanged = true;
	}
	
	public void expireSelection(GameObject object) {
		removeSelection(object);
	}
	
	public void endSelection(Buffer os) {
	}
	
	/**
	 * With no subselection, an object counts if it is a bare entry or sits in any sub-list.
	 * Otherwise only membership in the subselection, a single object or a list, counts.
	 */
	public boolean isSelected(GameObject object) {
		if (_subselection == null) {
			for (Object object2 : _selection) {
				if (object2 instanceof List<?>) {
					if (((List<GameObject>)object2).contains(object)) {
						return true;
					}
					
				} else if (object2 == object) {
					return true;
				}
			}
			
			return false;
		}
		
		boolean ret;
		
		if (_subselection instanceof List<?>) {
			ret = ((List<GameObject>)_subselection).contains(object);
		} else {
			ret = object == _subselection;
		}
		
		return ret;
	}
	
	/**
	 * Replaces a sub-list entry with its objects at the same position by inserting them after it
	 * and then removing it. indexOf matches by list equality, and if nothing matches, only the
	 * subselection is cleared.
	 */
	public void expandSelection(List<GameObject> list) {
		int index = _selection.indexOf(list);
		
		if (index >= 0) {
			for (int i = 0; i < list.size(); ++i) {
				_selection.add(index + 1 + i, list.get(i));
			}
			
			_selection.remove(index);
		}
		
		_subselection = null;
		_selectionChanged = true;
	}
	
	/**
	 * Gathers the first run of adjacent bare objects comparable with the given one and puts it
	 * back at the run's start as a sub-list, or as a bare object if the run has one member.
	 */
	public void contractSelection(GameObject object) {
		List<GameObject> list = new ArrayList<GameObject>();
		
		for (int i = 0; i < _selection.size(); ++i) {
			Object object2 = _selection.get(i);
			
			if (object2 instanceof GameObject && ((GameObject)object2).compare(object)) {
				while (i < _selection.size()) {
					object2 = _selection.get(i);
					
					if (object2 instanceof GameObject && ((GameObject)object2).compare(object)) {
						list.add((GameObject)object2);
						_selection.remove(i);
					} else {
						break;
					}
				}
				
				if (list.size() == 1) {
					_selection.add(i, list.get(0));
				} else {
					_selection.add(i, list);
				}
				
				break;
			}
		}
		
		_subselection = null;
		_selectionChanged = true;
	}
	
	/**
	 * Draws only located objects, including those inside sub-lists, each marked selected when
	 * there is no subselection or when it belongs to the subselection.
	 */
	public void drawSelection(Graphics g) {
		boolean selected;
		
		for (Object object : _selection) {
			if (object instanceof List<?>) {
				for (GameObject object2 : (List<GameObject>)object) {
					if (object2._located) {
						if (_subselection != null) {
							if (_subselection instanceof List<?>) {
								selected = ((List<GameObject>)_subselection).contains(object2);
							} else {
								selected = object2 == _subselection;
							}
						} else {
							selected = true;
						}
						
						object2.drawSelection(g, selected);
					}
				}
			} else if (((GameObject)object)._located) {
				if (_subselection != null) {
					if (_subselection instanceof List<?>) {
						selected = ((List<GameObject>)_subselection).contains(object);
					} else {
						selected = object == _subselection;
					}
				} else {
					selected = true;
				}
				
				((GameObject)object).drawSelection(g, selected);
			}
		}
	}
	
	/**
	 * Read-and-clear: returns true once per batch of changes, then false until the selection is
	 * modified again.
	 */
	public boolean selectionChanged() {
		boolean changed = false;
		if (_selectionChanged) {
			_selectionChanged = false;
			changed = true;
		}
		return changed;
	}
	
	public List navigation() {
		return null;
	}
	
	/**
	 * Goes through addObject one object at a time, so the usual ordering, duplicate and grouping
	 * rules apply.
	 */
	public void selectNavigation(Object object) {
		if (object instanceof List<?>) {
			for (GameObject object2 : (List<GameObject>)object) {
				addObject(object2, _selection, MAX_VISIBLE_SELECTION);
			}
		} else {
			addObject((GameObject)object, _selection, MAX_VISIBLE_SELECTION);
		}
		
		_selectionChanged = true;
	}
	
	public Player focusPlayer() {
		return null;
	}
	
	public List<Unit> numbering(int button) {
		return null;
	}
	
	public void selectNumbering(int button, Buffer os) {
	}
	
	public void setNumbering(int button, Buffer os) {
	}
	
	public void clearNumbering(int button, Buffer os) {
	}
	
	public boolean isInquirable(Unit target) {
		return false;
	}
	
	public boolean isControllable(Unit target) {
		return false;
	}
	
	public CommandStatus commandStatus(int button, boolean link, boolean control) {
		return CommandStatusEmpty;
	}
	
	public void command(int count, GameObject object, boolean control, Buffer os) {
	}
	
	public boolean screenCommand(boolean order, GameObject object, boolean control, Buffer os) {
		return false;
	}
	
	public GameStatistics statistics() {
		return new GameStatistics();
	}
}
