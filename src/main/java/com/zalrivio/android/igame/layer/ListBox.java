/*
 * ScrollPane whose children form a selectable list. Each added or inserted child gets a
 * touches-began listener that selects it unless the pane is scrolling. Every selection change goes
 * through changeSelectedItem, which records whether the item changed, notifies the select listener
 * and, with autoFocus, focuses the item. A scroll under focusScroll clears the selection.
 */
package com.zalrivio.android.igame.layer;

public class ListBox extends ScrollPane  {
    public interface OnSelectListener {
        void onSelect(ListBox listBox, Layer to);
    }

    private OnSelectListener selectListener;
    private Layer selectedItem;
    private boolean selectionChanged;
    private boolean autoFocus;

    private OnTouchesListener onTouchesBeganItem = new OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            if (!scrolling()) {
                changeSelectedItem(layer);
            }
        }
    };

    public ListBox() {
        setLayout(2);
        autoFocus = true;
    }

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public boolean selectionChanged() {
        return selectionChanged;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public boolean autoFocus() {
        return autoFocus;
    }

    @Override
    public void addLayer(Layer layer) {
        super.addLayer(layer);
        layer.setTouchesBeganListener(onTouchesBeganItem);
    }

    @Override
    public void insertLayer(Layer layer, int index) {
        super.insertLayer(layer, index);
        layer.setTouchesBeganListener(onTouchesBeganItem);
    }

    @Override
    public void detach(Layer layer) {
        // Only the selected item is handled here: the listener hears a null selection before the
        // field is cleared.
        if (selectedItem == layer) {
            onSelect(null);
            selectedItem = null;
            layer.setTouchesBeganListener(null);
        }
    }

    private void changeSelectedItem(Layer item) {
        // Reselecting the same item still notifies the listener, but leaves selectionChanged false
        // and skips focusing.
        selectionChanged = selectedItem != item;

        if (selectedItem != item) {
            if (selectedItem != null) {
                // The previous item's touches are expired before the switch.
                selectedItem.expireTouches();
            }
            onSelect(item);
            selectedItem = item;

            // Focusing is held back while performLayout is set; submitLayout focuses the selection
            // once layout is submitted.
            if (autoFocus && !performLayout) {
                focusLayer(selectedItem);
            }
        } else {
            onSelect(item);
        }
        refresh();
    }

    public Layer selectedItem() {
        return selectedItem;
    }

    public int selectedIndex() {
        return layers.indexOf(selectedItem);
    }

    public void setSelectedItem(Layer selectedItem) {
        // Items not in the list are ignored, while null always clears the selection.
        if (selectedItem == null || layers.contains(selectedItem)) {
            changeSelectedItem(selectedItem);
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        // A negative index clears the selection; any other index is read straight from layers.
        changeSelectedItem(selectedIndex < 0 ? null : layers.get(selectedIndex));
    }

    @Override
    public void submitLayout() {
        super.submitLayout();
        if (autoFocus && selectedItem != null) {
            focusLayer(selectedItem);
        }
    }

    @Override
    public void onTouchesMoved() {
        super.onTouchesMoved();
        if (focusScroll && scrolling()) {
            setSelectedItem(null);
        }
    }

    public void onSelect(Layer to) {
        if (selectListener != null) {
            selectListener.onSelect(this, to);
        }
    }
}
