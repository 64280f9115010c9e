/*
 * A modal message dialog centred on a 480x320 area. It sizes itself to the wrapped message plus
 * padding. CONFIRM dialogs close on any tap of the body. YESNO dialogs add two image buttons that
 * record the chosen button's tag in the selection. Both kinds notify the optional listener before
 * removing themselves, so the listener can read selection(). WAITING dialogs have no exit path of
 * their own.
 */
package com.zalrivio.android.client.Interface.Common;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;

public class DialogLayer extends Layer {
    public final static int WAITING = 0;
    public final static int CONFIRM = 1;
    public final static int YESNO = 2;

	public interface OnSelectListener {
		void onSelect(DialogLayer dlg);
	}

	String _msg;
	int _type;
	/**
	 * Stays at -1 until a YESNO button is chosen. A CONFIRM dismissal keeps it at -1.
	 */
	int _selection;
	/**
	 * The message's draw rectangle in the dialog's local coordinates.
	 */
	Rect _rect;
	OnSelectListener _listener;

	public DialogLayer(String msg, int type) {
		_msg = msg;
		_type = type;
		
		_selection = -1;
		
		_rect = new Rect();
		// The message is measured with a 260-pixel layout width. The dialog gets 30 pixels of
		// padding on every side and is never smaller than 60x60.
		Size fs = Graphics.formatStringSize(_msg, Graphics.DEFAULT_FONT, 260.0f);
		_rect.width = fs.width;
		_rect.height = fs.height;
		
		Size size = Size.make(Math.max(_rect.width + 60, 60), Math.max(_rect.height + 60, 60));
		// Centres the text inside the padded size. For a 200x40 message, the size is 260x100 and
		// the text offset is (30, 30).
		_rect.offset((size.width - _rect.width) / 2, (size.height - _rect.height) / 2);
		
		switch (_type) {
		case YESNO:
			// In the same example, YESNO grows the height to 160. The two 50x50 buttons sit at y =
			// 100, with x = 75 for tag 0 and x = 135 for tag 1.
			size.height += 60;
			Button btn = new Button();
			btn.setTagAsInt(0);
			btn.setFrame(size.width / 2 - 30 - 25, size.height - 60, 50, 50);
			btn.setDrawListener(onDrawButton);
			btn.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(btn);

			btn = new Button();
			btn.setTagAsInt(1);
			btn.setFrame(size.width / 2 + 30 - 25, size.height - 60, 50, 50);
			btn.setDrawListener(onDrawButton);
			btn.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(btn);
			break;

		case WAITING:
		case CONFIRM:
			break;
		}

		setFrame((480 - size.width) / 2, (320 - size.height) / 2, size.width, size.height);

		setTransitionDuration(0.25f);
	}
	
	protected void onSelect() {
		if(_listener!=null)
			_listener.onSelect(this);
	}

	public void setSelectListener(OnSelectListener listener) {
		_listener = listener;
	}
	
	public void onDraw(Graphics g) {
		CommonInterface.drawDialog(g, bounds());
		
		g.drawFormatString(_msg, _rect);
	}

	@Override
	public void onTouchesEnded() {
		// For CONFIRM, the listener runs before the dialog leaves its parent. For WAITING and
		// YESNO, body taps are only passed on and never close the dialog.
		if (_type == CONFIRM) {
			Sound.sharedSound
					.playEffect(2, 1.0f);
			_selection = -1;
			onSelect();
			super.onTouchesEnded();
			removeFromParent(true);
		} else if (_type == WAITING || _type == YESNO) {
			super.onTouchesEnded();
		}
	}

	public int selection() {
		return _selection;
	}

	/**
	 * Records the tapped button's tag (0 or 1), then notifies and removes the dialog.
	 */
	protected void onTouchesEndedButton(int selection) {
		Sound.sharedSound.playEffect(2,
				1.0f);
		_selection = selection;
		onSelect();
		removeFromParent(true);
	}
	
	private OnDrawListener onDrawButton = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			if (layer.touching()) {
				g.setColor(Color.l(0.5f));
			}
			// The button image index is its tag plus one. A pressed button is tinted at half
			// level.
			g.drawImage(BaseData.sharedData.images[layer.tagAsInt() + 1],
					layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			onTouchesEndedButton(layer.tagAsInt());
		}
	};

}
