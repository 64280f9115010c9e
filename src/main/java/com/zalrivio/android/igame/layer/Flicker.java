/*
 * Pager that shows one item at a time and animates moves between neighbours. d is the selected
 * item's horizontal offset. A drag sets it from the first touch point, and selectNext or
 * selectPrev seed it with one step. After that, each timeout steps it by a sixteenth of the width
 * until it reaches a full width, when the neighbour becomes selected. At either end of the list it
 * springs back to zero instead. moved pauses that stepping while a finger drags, and items are
 * dropped when their own timeout returns true.
 */
package com.zalrivio.android.igame.layer;

import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.types.Touch;

import java.util.ArrayList;
import java.util.List;

public class Flicker extends Layer {
    /**
     * -1 means no selection; addItem sets it to 0 when the first item arrives.
     */
    private int selectedIndex = -1;
    private List<Layer> items = new ArrayList<Layer>();
    private float d;
    private boolean moved;
    private boolean focusScroll = true;

    public Flicker() {
        touchCarry = false;
    }

    /**
     * Jumps without animation by clearing the offset. Callers pass -1 or a valid index, since
     * selectedItem reads items at it.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        d = 0;
        moved = false;
    }

    public int selectedIndex() {
        return selectedIndex;
    }

    public void setSelectedItem(Layer item) {
        // indexOf gives -1 for an item not in the list, which clears the selection.
        setSelectedIndex(items.indexOf(item));
    }

    public Layer selectedItem() {
        return selectedIndex < 0 ? null : items.get(selectedIndex);
    }

    public List<Layer> items() {
        return items;
    }

    /**
     * Signed fraction of a width that the selected item is shifted; -0.5 means half a width to the
     * left.
     */
    public float progress() {
        return d / width();
    }

    public void setFocusScroll(boolean focusScroll) {
        this.focusScroll = focusScroll;
    }

    public boolean focusScroll() {
        return focusScroll;
    }

    /**
     * Only seeds the motion, and onTimeout finishes it. Example: width 320 gives d = 20, and after
     * 15 more timeouts d reaches 320, when index + 1 is selected.
     */
    public void selectNext() {
        if (selectedIndex < items.size() - 1) {
            d = getRewindDistance();
            moved = false;
            refresh();
        }
    }

    public void selectPrev() {
        if (selectedIndex > 0) {
            d = -getRewindDistance();
            moved = false;
            refresh();
        }
    }

    public void clearItems() {
        for (Layer layer : items) {
            layer.removeFromParent(true);
        }
    }

    public void addItem(Layer item) {
        // When attach returns false, the item is left out of the list.
        if (item.attach(this)) {
            items.add(item);
            if (selectedIndex < 0) {
                d = 0;
                moved = false;
                selectedIndex = 0;
            }
            item.onStateChanged();
            refresh();
        }
    }

    public void insertItem(Layer item, int index) {
        if (item.attach(this)) {
            items.add(index, item);
            // Inserting at or before the selection moves the selected item one place right, so the
            // index follows it.
            if (index <= selectedIndex) {
                selectedIndex++;
                d = 0;
                moved = false;
            }
            item.onStateChanged();
            refresh();
        }
    }

    private float getRewindDistance() {
        return width() / 16f;
    }

    @Override
    public void onTimeout() {
        super.onTimeout();

        // With d positive and a next item present, d grows to a full width and the selection
        // advances; at the last item it shrinks back to zero instead. The negative branch mirrors
        // this.
        if (!moved && items.size() > 0) {
            if (d > 0) {
                if (selectedIndex < items.size() - 1) {
                    d += getRewindDistance();
                    if (d >= width()) {
                        setSelectedIndex(selectedIndex + 1);
                        d = 0;
                    }
                } else {
                    d -= getRewindDistance();
                    if (d < 0) {
                        d = 0;
                    }
                }
                refresh();
            } else if (d < 0) {
                if (selectedIndex > 0) {
                    d -= getRewindDistance();
                    if (d <= -width()) {
                        setSelectedIndex(selectedIndex - 1);
                        d = 0;
                    }
                } else {
                    d += getRewindDistance();
                    if (d > 0) {
                        d = 0;
                    }
                }
                refresh();
            }
        }

        // Walks backwards so removing index i doesn't skip an item. The selected item gets 2 only
        // while this layer is in state 4; every other item gets 1.
        for (int i = items.size() - 1; i >= 0; i--) {
            Layer layer = items.get(i);
            if (layer.timeout(state == 4 && i == selectedIndex ? 2 : 1)) {
                items.remove(i);

                // Removing at or before the selection moves the index down, and if it drops below
                // 0 with items left, the first item is selected. Any removal resets d.
                if (i <= selectedIndex) {
                    selectedIndex--;
                    if (selectedIndex < 0 && items.size() > 0) {
                        selectedIndex = 0;
                    }
                }
                d = 0;
            }
        }
    }

    @Override
    public void onDraw(Graphics g) {
        super.onDraw(g);

        if (items.size() > 0 && selectedIndex >= 0) {
            g.reset();

            Size size = size();
            // At rest only the selected item is drawn. While offset, it fades with alpha 1 -
            // |d|/width and the neighbour being revealed fades in with |d|/width.
            if (d == 0) {
                Layer item = items.get(selectedIndex);
                item.draw(g);
            } else {
                float da = Math.abs(d) / width();
                float sa = 1 - da;

                // Draw Selected
                g.translate(d, 0);
                g.setColor(Color.a(sa));
                g.push();
                {
                    Layer item = items.get(selectedIndex);
                    item.draw(g);
                }
                g.pop();

                // Draw Offset
                {
                    Layer item;
                    float dx;
                    if (d < 0) {
                        // No neighbour exists at this end of the list, so only the selected item
                        // is drawn.
                        if (selectedIndex <= 0) {
                            return ;
                        } else {
                            item = items.get(selectedIndex - 1);
                            dx = -size.width;
                        }
                    } else {
                        if (selectedIndex >= items.size() - 1) {
                            return ;
                        } else {
                            item = items.get(selectedIndex + 1);
                            dx = size.width;
                        }
                    }
                    g.reset();
                    // The neighbour sits one width from the selected item: d = -80 at width 320
                    // shifts the previous item by -80 - (-320) = 240.
                    g.translate(d - dx, 0);
                    g.setColor(Color.a(da));
                    g.push();
                    item.draw(g);
                    g.pop();
                }
            }
        }
    }

    @Override
    public int layersOnTouch(Touch touch, List<Layer> layers) {
        int rtn = 0;

        // Only a resting selected item gets hit-tested, and only in state 4. A result of 2 from it
        // skips this layer's own test; otherwise the larger of the two results is returned.
        if (state == 4) {
            if (d == 0 && selectedIndex >= 0) {
                rtn = items.get(selectedIndex).layersOnTouch(touch, layers);
            }
        }

        if (rtn != 2) {
            int crtn = super.layersOnTouch(touch, layers);
            if (rtn < crtn) {
                rtn = crtn;
            }
        }
        return rtn;
    }

    @Override
    public void onTouchesMoved() {
        if (items.size() > 0 && selectedIndex >= 0) {
            Touch touch = touches.get(0);
            moved = true;
            // Measured from where the touch began, so the offset is absolute rather than
            // accumulated.
            d = touch.point(this).x - touch.firstPoint(this).x;

            // With focusScroll, any non-zero drag expires the touches of the selected item and of
            // its children.
            if (focusScroll && d != 0) {
                Layer selectedItem = items.get(selectedIndex);
                selectedItem.expireTouches();
                selectedItem.expireChildrenTouches();
            }
            refresh();
        }
        super.onTouchesMoved();
    }

    @Override
    public void onTouchesEnded() {
        // Clearing moved lets onTimeout resume and either finish or undo the partial swipe.
        moved = false;
        super.onTouchesEnded();
    }

    @Override
    public void onTouchesCancelled() {
        moved = false;
        super.onTouchesCancelled();
    }

}
