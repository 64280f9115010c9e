/*
 * Runs a dialog that names a replay and saves it from the game state, players, recorded buffer and
 * frame count given to the constructor. The left button (tag 0) and the keyboard's done key both
 * save through done; the right button (tag 1) only closes. A successful save goes through
 * GameLayer.save to a time-stamped .xmf file, closes the dialog and shows a confirmation popup. A
 * blank name or a failed save leaves the dialog open.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.State.GameState;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.view.IEngine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveReplayLayer extends Layer implements TextField.Delegate {
	
	public static final int MAX_LENGTH = 32;
	
	public GameState _gameState;
	public Player[] _players;
	public Buffer _data;
	public int _dataFrame;
	
	public TextField _textField;

	public int _selection;
	
	// Constructor
	public SaveReplayLayer(GameState gameState, Player[] players, Buffer data, int dataFrame) {
		super();
		
		// As
		_gameState = gameState;
		_players = players;
		_data = data;
		_dataFrame = dataFrame;
		
		// Frame
		setFrame(100, 20, 280, 120);
		setTransition(8);
		setTransitionDuration(0.25f);

		// TextField
		_textField = new TextField();
		_textField.setFrame(20, 20, width() - 40, 16);
		_textField.setTextAlignment(17);
		_textField.setDelegate(this);
		_textField.setReturnKeyType(6);
		_textField.setPlaceholder(MenuData.sharedData.messages[137]);
		_textField.setAutoFocus(true);
		_textField.setAutoClose(true);
		_textField.setMaxCharacters(MAX_LENGTH);
		addLayer(_textField);
		
		// Left Button
		Button button = new Button();
		button.setTagAsInt(0);
		// With a width of 280, the 51-pixel buttons sit at x 85 and 145, 30 pixels either side of
		// the centre, and 60 pixels above the bottom.
		button.setFrame(width() / 2 - 30 - 25, height() - 60, 51, 51);
		button.setDrawListener(onDrawButton);
		button.setTouchesEndedListener(onTouchesEndedButton);
		addLayer(button);
		
		// Right Button
		button = new Button();
		button.setTagAsInt(1);
		button.setFrame(width() / 2 + 30 - 25, height() - 60, 51, 51);
		button.setDrawListener(onDrawButton);
		button.setTouchesEndedListener(onTouchesEndedButton);
		addLayer(button);
	}
	
	// Save
	private boolean save(String name) {
		Date date = new Date();
		SimpleDateFormat path = new SimpleDateFormat("yyyyMMddHHmmss");
		// The file name is the current local time to the second, placed as
		// <dirpath(2)>/<language>/<time>.xmf.
		String outputPath = path.format(date);
		
		String filePath = FileSupport.fileResourcePath(
								Content.dirpath(2)
								+ File.separator + Option.sharedOption.getSupportLanguage()
								+ File.separator + String.format("%s.xmf", outputPath));
		// Returns GameLayer.save's result; done uses it to decide whether to close.
		return GameLayer.save(
			name,
			_gameState,
			_players,
			_data,
			_dataFrame,
			-1,
			filePath);
	}
	
	// Draw Button
	private Layer.OnDrawListener onDrawButton = new Layer.OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics g) {
			if (layer.touching()) {
				g.setColor(Color.l(0.5f));
			}
			// The tag picks the icon: left button image 1, right button image 2; it is dimmed to
			// half brightness while touched.
			g.drawImage(
				BaseData.sharedData.images[1 + layer.tagAsInt()],
				layer.center(),
				5);
		}
	};
	
	// Touches Ended Button
	private Layer.OnTouchesListener onTouchesEndedButton = new Layer.OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			if (layer.tagAsInt() == 0) {
				// Close and Save
				done(_textField);
			} else {
				// Close
				removeFromParent(true);
			}
			refresh();
		}
	};
	
	// Draw
	public void onDraw(Graphics g) {
		// Back
		CommonInterface.drawOuterBox(g, bounds());

		// TextField
		g.setColor(Color.White);
		CommonInterface.drawTextField(g, _textField.frame());
	}
	
	public void backPressed(TextField textField) {
		IEngine.backPressed();
	}

	public void changed(TextField textField) {
		
	}
	
	public void done(TextField textField) {
		// Leading and trailing spaces are trimmed, so a name of only spaces saves nothing and the
		// dialog stays open.
		String str = textField.text().trim();
		if (str.length() != 0) {
			// On failure the dialog stays open with the typed name kept, so the user can retry.
			if (!save(str)) {
				return;
			}
			
			// Close
			removeFromParent(true);
			
			// Show Result
			DialogLayer dialog = new DialogLayer(
										MenuData.sharedData.messages[215],
										1);
			
			view().addLayerAsPopup(dialog);
		}
	}

	public void keyboardDidHide() {
		
	}

	public void keyboardDidShow() {
		
	}
}
