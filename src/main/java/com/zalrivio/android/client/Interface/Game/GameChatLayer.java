/*
 * Provides an in-game chat bar with a target selector and a 48-character text field. _selection
 * encodes the target: 0 is the room, 1 is the game, and 2 or more picks _messageTargets at
 * _selection-2. The selector label, the popup rows and done() all use that encoding. The target
 * button opens a popup list in the view holding the two fixed options plus one row per Battlenet
 * message target, each with a remove control. Submitting non-empty text sends it to the chosen
 * target and clears the field. Submitting empty text closes the bar.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.MessageTarget;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.view.IEngine;

import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------
public class GameChatLayer extends Layer
	implements TextField.Delegate
// ---------------------------------------------------------
{
	/**
	 * A copy of Battlenet's message targets, taken once at construction. The popup rows and the
	 * _selection arithmetic index into this list.
	 */
	List<MessageTarget> _messageTargets;
	TextField _textField;
	/**
	 * Starts at 0, so the room is the default target.
	 */
	int _selection;

	// ---------------------------------------------------------
	public GameChatLayer()
	// ---------------------------------------------------------
	{
		super();
		
		setFrame(80, 95, 320, 60);
		setTransition(40);
		setTransitionDuration(0.25f);
		
		// add target button
		Layer target = new Layer();
		target.setFrame(10, 19, 82, 22);
		target.setDrawListener(onDrawTargetOpen);
		target.setTouchesEndedListener(onTouchesEndedTargetOpen);
		addLayer(target);

		// add textfield
		_textField = new TextField();
		// The field starts 5 px right of the 82 px target button, at 10+82+5 = 97. It ends 10 px
		// before the right edge, making it 320-97-10 = 213 px wide.
		_textField.setFrame(target.width()+10+5, 22, width()-(target.width()+10+5)-10, 16);
		_textField.setDelegate(this);
		_textField.setReturnKeyType(6);
		_textField.setMaxCharacters(48);
		_textField.setAutoFocus(true);
		addLayer(_textField);
		
		_messageTargets = new ArrayList<MessageTarget>();
		
		// add battlenet targets
		if (Battlenet.isConnected())
		{
			// When Battlenet is not connected the list stays empty, so only the room and game
			// options exist.
			_messageTargets.addAll(Battlenet.messageTargets());
		}
	}

	public void onDraw(Graphics g)
	{
		g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
		g.drawRoundRect(bounds(), 10, true);
		
		g.setColor(Color.White);
		CommonInterface.drawTextField(g, _textField.frame());
	}

	@Override
	public void onTouchesCancelled()
	{
		removeFromParent(true);
	}
	
	// ---------------------------------------------------------
	public void backPressed(TextField textField)
	// ---------------------------------------------------------
	{
		// The back key is forwarded to the engine rather than handled here.
		IEngine.backPressed();
	}
	
	public void changed(TextField textField) {}
	
	// ---------------------------------------------------------
	public void done(TextField textField)
	// ---------------------------------------------------------
	{
		// Text is trimmed, so whitespace-only input counts as empty and closes the bar.
		String message = textField.text().trim();
		
		if (message.length() != 0)
		{
			// The field is cleared but the bar stays open for further messages.
			_textField.setText("");

			switch (_selection)
			{
			case 0:
				// say in the room
				Battlenet.requestRoomChat(message, false);
				Bluetooth.requestRoomChat(message, false);
				break;
				
			case 1:
				// say in game
				Battlenet.requestRoomChat(message, true);
				Bluetooth.requestRoomChat(message, true);
				break;

			default:
				{
					// say to user
					MessageTarget target = _messageTargets.get(_selection-2);
					Battlenet.requestMessage(target._accountId, message);
				}
				break;
			}
		}
		else
		{
			removeFromParent(true);
		}
	}
	
	// ---------------------------------------------------------
	private OnDrawListener onDrawTargetOpen = new OnDrawListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onDraw(Layer layer, Graphics g)
		// ---------------------------------------------------------
		{
			g.drawImage(BaseData.sharedData.images[18], layer.center(), 5);

			// determine target string
			String target = null;
			// Same encoding as done(): 0 and 1 map to fixed messages 9 and 10, and higher values
			// to a target's name.
			switch (_selection)
			{
			case 0: target = GameData.sharedData.messages[9]; break;
			case 1: target = GameData.sharedData.messages[10]; break;
			default: target = _messageTargets.get(_selection-2)._name; break;
			}
			
			// draw
			g.setColor(Color.Black);
			// The label is truncated to the button width minus 20, which is 62 px.
			g.drawTruncateString(target, layer.center(), layer.width()-20, 5);
		}
	};

	// ---------------------------------------------------------
	private OnTouchesListener onTouchesEndedTargetOpen = new OnTouchesListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onTouches(Layer layer)
		// ---------------------------------------------------------
		{
			Layer popup = new Layer();
			// The popup is anchored 25 px below the button's bottom edge. The point is converted
			// to view coordinates because the popup is added to the view, not to this layer.
			Point pt = Point.make(0, layer.height()+25);
			layer.convertToViewSpace(pt);

			int messageTargetCount = 0;
			if (Battlenet.isConnected())
			{
				messageTargetCount = Battlenet.messageTargets().size();
			}
			
			// At most 6 rows are sized for; any further rows fit inside the list box. For example,
			// 5 targets give min(7, 6) = 6 rows, a 140 px popup and a 120 px list.
			int targetCount = Math.min(2+messageTargetCount, 6);
			
			popup.setFrame(pt.x, pt.y, 140, 20*targetCount+20);
			popup.setTransition(40);
			popup.setTransitionDuration(0.25f);
			popup.setDrawListener(onDrawTargetPopup);
			popup.setTouchesCancelledListener(onTouchesCancelledTargetPopup);

			ListBox listBox = new ListBox();
			listBox.setFrame(10, 10, popup.width()-20, popup.height()-20);
			
			// add chat options
			for (int i = 0; i < 2; ++i)
			{
				Layer targetLayer = new Layer();
				// Tags 0 and 1 are read back by tagAsInt as the new _selection.
				targetLayer.setTag(i <= 1 ? new Integer(i) : _messageTargets.get(i-2));
				targetLayer.setFrame(0, 0, 120, 20);
				targetLayer.setDrawListener(onDrawChatTarget);
				targetLayer.setTouchesEndedListener(onTouchesEndedChatTarget);
				listBox.addLayer(targetLayer);
			}
			
			// add battlenet targets
			for (MessageTarget target : _messageTargets)
			{
				Layer targetLayer = new Layer();
				targetLayer.setTag(target);
				// The 100 px name row plus the 20 px remove control at x 100 match the 120 px
				// width of the fixed rows.
				targetLayer.setFrame(0, 0, 100, 20);
				targetLayer.setDrawListener(onDrawMessageTarget);
				targetLayer.setTouchesEndedListener(onTouchesEndedMessageTarget);
				
				Layer targetRemove = new Layer();
				targetRemove.setTag(target);
				targetRemove.setFrame(100, 0, 20, 20);
				targetRemove.setDrawListener(onDrawDeleteMessageTarget);
				targetRemove.setTouchesEndedListener(onTouchesEndedDeleteMessageTarget);
				targetLayer.addLayer(targetRemove);
				
				listBox.addLayer(targetLayer);
			}

			popup.addLayer(listBox);
			layer.view().addLayer(popup);
		}
	};

	// ---------------------------------------------------------
	private OnDrawListener onDrawTargetPopup = new OnDrawListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onDraw(Layer layer, Graphics g)
		// ---------------------------------------------------------
		{
			g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
			g.drawRoundRect(layer.bounds(), 10, true);
		}
	};
	
	// ---------------------------------------------------------
	private OnTouchesListener onTouchesCancelledTargetPopup = new OnTouchesListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onTouches(Layer layer)
		// ---------------------------------------------------------
		{
			// Cancelled touches close the popup without changing _selection.
			layer.removeFromParent(true);
		}
	};

	// ---------------------------------------------------------
	private OnDrawListener onDrawChatTarget = new OnDrawListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onDraw(Layer layer, Graphics g)
		// ---------------------------------------------------------
		{
			// Tag 0 or 1 plus 9 gives the same message used for the selector label.
			g.drawString(GameData.sharedData.messages[layer.tagAsInt()+9], 0, layer.height()/2, 4);
		}
	};

	// ---------------------------------------------------------
	private OnDrawListener onDrawMessageTarget = new OnDrawListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onDraw(Layer layer, Graphics g)
		// ---------------------------------------------------------
		{
			MessageTarget target = (MessageTarget)layer.tag();
			g.setColor(layer.touching() ? Color.White : Color.Black);
			g.drawTruncateString(target._name, 0, layer.height()/2, layer.width()-10, 4);
		}
	};

	// ---------------------------------------------------------
	private OnTouchesListener onTouchesEndedChatTarget = new OnTouchesListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onTouches(Layer layer)
		// ---------------------------------------------------------
		{
			_selection = layer.tagAsInt();
			
			// dismiss popup
			Layer popup = (Layer)layer.parent().parent();
			popup.removeFromParent(true);
		}
	};
	
	// ---------------------------------------------------------
	private OnTouchesListener onTouchesEndedMessageTarget = new OnTouchesListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onTouches(Layer layer)
		// ---------------------------------------------------------
		{
			MessageTarget target = (MessageTarget)layer.tag();
			// The row's position in the copied list plus 2 gives the encoded selection.
			_selection = _messageTargets.indexOf(target)+2;
			
			// dismiss popup
			Layer popup = (Layer)layer.parent().parent();
			popup.removeFromParent(true);
		}
	};

	// ---------------------------------------------------------
	private OnDrawListener onDrawDeleteMessageTarget = new OnDrawListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onDraw(Layer layer, Graphics g)
		// ---------------------------------------------------------
		{
			g.drawImage(BaseData.sharedData.images[29+(layer.touching() ? 1 : 0)], layer.center(), 5);
		}
	};

	// ---------------------------------------------------------
	private OnTouchesListener onTouchesEndedDeleteMessageTarget = new OnTouchesListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onTouches(Layer layer)
		// ---------------------------------------------------------
		{
			Sound.sharedSound.playEffect(2, 1f);

			((Layer)layer.parent()).removeFromParent(false);
			
			// remove target from data
			MessageTarget target = (MessageTarget)layer.tag();
			Battlenet.removeMessageTarget(target._accountId);
		}
	};

	/**
	 * These keyboard callbacks are required by TextField.Delegate; this layer does nothing on
	 * them.
	 */
	public void keyboardDidHide() {}
	public void keyboardDidShow() {}
}
