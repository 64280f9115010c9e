/*
 * Builds a sign-up or change-password form, checks the typed fields locally in submit(), and only
 * then sends a request through Battlenet. The layer registers networkDelegate for codes 200 and
 * 201, whose register and change-password replies either close the layer or show a message from
 * MenuData. Focus moves along the fields through done(): a return key on any field but the last
 * focuses the next one, and on the last it submits. close() adds a new LoginLayer in sign-up mode
 * before removing itself.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.RTS.Utilities;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

/**
 * Mode 0 registers a new e-mail login (from LoginLayer), mode 1 changes the password of the
 * logged-in user (from AccountLayer). Passwords are sent as typed: License keeps what is sent.
 */
public class SignUpLayer extends Layer implements TextField.Delegate
{
	public static final int MODE_SIGNUP = 0;
	public static final int MODE_CHANGE_PASSWORD = 1;
	
	/** Shortest password accepted; the fields take at most 16 characters, as in LoginLayer */
	static final int MIN_PASSWORD = 4;
	
	/**
	 * Fixed at construction; it decides the number of fields, the placeholders, the title, the
	 * submit label and where close() returns to.
	 */
	int _mode;
	/** Mode 0: e-mail, e-mail again, password, password again. Mode 1: old, new, new again. */
	TextField[] _textFields;
	/**
	 * A 240 x 300 panel at x 120, centred in the 480-wide frame (120 + 240 + 120 = 480).
	 */
	Layer _panel;
	
	public SignUpLayer(int mode)
	{
		_mode = mode;
		
		setFrame(0f, 0f, 480f, 320f);
		setTransition(800);
		setTransitionDuration(.25f);
		
		// exit
		Button button = new Button();
		button.setFrame(1f, 1f, 47f, 47f);
		button.setDrawListener(onDrawExit);
		button.setTouchesEndedListener(onTouchesEndedExit);
		addLayer(button);
		
		_panel = new Layer();
		_panel.setFrame(120f, 10f, 240f, 300f);
		_panel.setDrawListener(onDrawPanel);
		
		// The length of this array sets the number of fields: four in sign-up mode, three in
		// change-password mode.
		int[] placeholders = _mode == MODE_SIGNUP ? new int[] { 162, 160, 170, 160 } : new int[] { 170, 73, 160 };
		_textFields = new TextField[placeholders.length];
		for (int i = 0; i < _textFields.length; i++)
		{
			TextField textField = new TextField();
			// Fields stack 36 apart from y 80, so four fields sit at 80, 116, 152 and 188, each 20
			// tall and 180 wide (240 − 60).
			textField.setFrame(30f, 80f + i * 36f, _panel.width() - 60f, 20f);
			textField.setDelegate(this);
			// The last field gets a different return key type from the others, matching done(),
			// which moves focus on every field but the last and submits on the last.
			textField.setReturnKeyType(i < _textFields.length - 1 ? 5 : 6);
			textField.setPlaceholder(MenuData.sharedData.messages[placeholders[i]]);
			textField.setDrawListener(onDrawTextField);
			textField.setAutoClose(true);
			// Only the two e-mail fields of sign-up mode are plain and take up to 32 characters;
			// every password field, including all three in change-password mode, is masked and
			// capped at 16.
			if (_mode == MODE_SIGNUP && i < 2)
			{
				textField.setMaxCharacters(32);
			}
			else
			{
				textField.setSecureTextEntry(true);
				textField.setMaxCharacters(16);
			}
			_panel.addLayer(textField);
			_textFields[i] = textField;
		}
		
		button = new Button();
		// Centred: x = 240 / 2 − 46 = 74, and with a height of 40 the bottom edge sits at 290, 10
		// above the panel's bottom.
		button.setFrame(_panel.width() / 2f - 46f, _panel.height() - 10f - 40f, 92f, 40f);
		button.setDrawListener(onDrawSubmit);
		button.setTouchesEndedListener(onTouchesEndedSubmit);
		_panel.addLayer(button);
		
		addLayer(_panel);
		
		Battlenet.addDelegate(networkDelegate, (short) 200, (short) 201);
	}
	
	/**
	 * Does nothing once the layer has no view, so a reply that arrives after removal shows
	 * nothing.
	 */
	private void showMessage(int index)
	{
		EAGLView view = view();
		if (view != null)
		{
			view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[index], 1));
		}
	}
	
	private void submit()
	{
		String[] texts = new String[_textFields.length];
		for (int i = 0; i < texts.length; i++)
		{
			// Trimmed text is written back into the field, so the user sees the exact value that
			// was checked; the loop stops at the first empty field and leaves later fields
			// untrimmed.
			texts[i] = _textFields[i].text().trim();
			_textFields[i].setText(texts[i]);
			if (texts[i].length() == 0)
			{
				showMessage(230);
				return;
			}
		}
		
		if (_mode == MODE_SIGNUP)
		{
			if (!texts[0].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			{
				showMessage(233);
			}
			else if (!texts[0].equals(texts[1]) || !texts[2].equals(texts[3]))
			{
				// Checks run as format, then matching pairs, then length, and only the first
				// failure is shown.
				showMessage(232);
			}
			else if (texts[2].length() < MIN_PASSWORD)
			{
				// Compared with MIN_PASSWORD: "abc" fails and "abcd" passes.
				showMessage(231);
			}
			else
			{
				// Both e-mail fields are sent; by this point they are known to be equal.
				Battlenet.requestRegister(texts[0], texts[1], texts[2], Utilities.getEncryptedMDN());
			}
		}
		else
		{
			// Mode 1 fields are old, new and new again; the old password is only checked for being
			// non-empty.
			if (!texts[1].equals(texts[2]))
			{
				showMessage(232);
			}
			else if (texts[1].length() < MIN_PASSWORD)
			{
				showMessage(231);
			}
			else
			{
				Battlenet.requestChangePassword(texts[0], texts[1]);
			}
		}
	}
	
	/** Back to where the layer was opened from */
	private void close()
	{
		EAGLView view = view();
		// In change-password mode nothing is added, so the screen underneath shows again.
		if (_mode == MODE_SIGNUP && view != null)
		{
			view.addLayer(new LoginLayer());
		}
		removeFromParent(true);
	}
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		public void receiveRegister(int rtn)
		{
			// 0: registered, and License holds the new login for LoginLayer to fill in.
			// 1: the e-mail is taken.
			switch (rtn)
			{
				case 0:
					close();
					break;
				case 1:
					showMessage(234);
					break;
				// Any code other than 0 or 1 shows message 235, the same one receiveChangePassword
				// uses.
				default:
					showMessage(235);
					break;
			}
		}
		
		public void receiveChangePassword(int rtn)
		{
			// 0: changed. 1: the old password is wrong.
			switch (rtn)
			{
				case 0:
					close();
					break;
				case 1:
					showMessage(78);
					break;
				default:
					showMessage(235);
					break;
			}
		}
	};
	
	// TextField
	public void changed(TextField textField)
	{
	}
	
	public void done(TextField textField)
	{
		textField.resignFirstResponder();
		// The loop stops one short of the last field, so the last field, or a field not in the
		// array, falls through to submit().
		for (int i = 0; i < _textFields.length - 1; i++)
		{
			if (_textFields[i] == textField)
			{
				_textFields[i + 1].becomeFirstResponder();
				return;
			}
		}
		submit();
	}
	
	public void keyboardDidShow()
	{
	}
	
	public void keyboardDidHide()
	{
	}
	
	public void backPressed(TextField textField)
	{
		IEngine.backPressed();
	}
	
	private Layer.OnDrawListener onDrawPanel = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			CommonInterface.drawOuterBox(graphics, layer.bounds());
			graphics.setColor(Color.White);
			graphics.drawImage(BaseData.sharedData.images[9], layer.width() / 2f, 11f, 5);
			graphics.setColor(Color.Black);
			graphics.drawString(MenuData.sharedData.messages[_mode == MODE_SIGNUP ? 171 : 86], layer.width() / 2f, 11f, 5);
			
			graphics.setColor(Color.White);
			// The inner box runs from y 30 to 60 above the bottom: 300 − 30 − 60 = 210 tall.
			CommonInterface.drawInnerBox(graphics, 10f, 30f, layer.width() - 20f, layer.height() - 30f - 60f);
			if (_mode == MODE_SIGNUP)
			{
				// Sign-up only: the text fits between y 35 and 75, above the first field at y 80.
				graphics.drawFormatString(MenuData.sharedData.messages[197], 20f, 35f, layer.width() - 40f, 40f, 5);
			}
		}
	};
	
	private Layer.OnDrawListener onDrawTextField = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			CommonInterface.drawTextField(graphics, layer.bounds());
		}
	};
	
	private Layer.OnDrawListener onDrawSubmit = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			Point center = layer.center();
			// Image 16 is drawn normally and 17 while touched.
			graphics.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], center, 5);
			graphics.setColor(Color.Black);
			graphics.drawString(MenuData.sharedData.messages[_mode == MODE_SIGNUP ? 161 : 0], center, 5);
		}
	};
	
	private Layer.OnDrawListener onDrawExit = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			// Image 2 is drawn normally and 3 while touched.
			graphics.drawImage(MenuData.sharedData.images[2 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedSubmit = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.f);
			submit();
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedExit = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.f);
			close();
		}
	};
}
