/*
 * Builds the end-of-game score screen. It takes the players and the current frame from the shared
 * map when it is constructed. Each non-null player gets a row with three score columns and a total
 * column, and the bars and numbers grow from the moment the layer enters state 4. Corner buttons
 * return to a menu, move to the next campaign stage, or open a replay-save popup. A network
 * delegate registered at construction shows achievement and ladder-win popups over the screen.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.State.CampaignState;
import com.zalrivio.android.client.Game.State.GameState;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Campaign.CampaignIntermissionLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Ladder.LadderResultLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Interface.Profile.ObtainAchievementsLayer;
import com.zalrivio.android.client.Interface.Room.RoomsLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;

public class GameResultLayer extends Layer {
	/**
	 * Per-column maximum over all non-null players, with index 3 holding allScore(); onDraw
	 * divides each score by these values to size the bars.
	 */
	float[] _maxScore = new float[4];
	
	/**
	 * Results 1 to 4 are passed to nextStage as 0 to 3, and 5 only changes the music.
	 */
	int _gameResult;
	Player[] _players;
	Buffer _data;
	int _dataFrame;
	GameState _gameState;
	
	public GameResultLayer(int gameResult, Buffer data, GameState gameState, boolean replaying) {
		_gameResult = gameResult;
		// These are references to the shared map's players and its frame at this moment; the
		// save-replay popup later receives exactly these values.
		_players = Map._sharedMap._players;
		_data = data;
		_dataFrame = Map._sharedMap._frame;
		_gameState = gameState;
		
		setFrame(0, 0, 480, 320);
		setTransition(32);
		
		// Only one right-corner button can appear: Next for a campaign, Save Replay for a live
		// non-campaign game, and none for a replay; Prev is always added.
		if (gameState instanceof CampaignState) {
			Button nextLayer = new Button();
			nextLayer.setFrame(432, 1, 47, 47);
			nextLayer.setDrawListener(onDrawNext);
			nextLayer.setTouchesEndedListener(onTouchesEndedNext);
			addLayer(nextLayer);
		} else if (!replaying) {
			Button saveLayer = new Button();
			saveLayer.setFrame(432, 1, 47, 47);		
			saveLayer.setDrawListener(onDrawSaveReplay);
			saveLayer.setTouchesEndedListener(onTouchesEndedSaveReplay);
			addLayer(saveLayer);
		}
		
		Button prevLayer = new Button();
		prevLayer.setFrame(1, 1, 47, 47);		
		prevLayer.setDrawListener(onDrawPrev);
		prevLayer.setTouchesEndedListener(onTouchesEndedPrev);
		addLayer(prevLayer);	
				
		for (Player player : _players) {
			if (null != player) {
				_maxScore[0] = Math.max(_maxScore[0], player.score(0));
				_maxScore[1] = Math.max(_maxScore[1], player.score(1));
				_maxScore[2] = Math.max(_maxScore[2], player.score(2));
				_maxScore[3] = Math.max(_maxScore[3], player.allScore());
			}
		}
		// Flooring at 1 avoids 0/0 in onDraw: if every player scored 0, the ratio becomes 0/1 = 0
		// and the bar draws at its minimum width, not NaN.
		_maxScore[0] = Math.max(_maxScore[0], 1);
		_maxScore[1] = Math.max(_maxScore[1], 1);
		_maxScore[2] = Math.max(_maxScore[2], 1);
		_maxScore[3] = Math.max(_maxScore[3], 1);		
		
		switch (gameResult) {		
		case 1:
		case 2:
		case 3:
		case 4:
			Sound.sharedSound.playBGM(40, false);
			break;
		case 5:
			Sound.sharedSound.playBGM(41, false);
			break;
		default:
			// Any other result loops BGM 0, while 1 to 5 play their track once.
			Sound.sharedSound.playBGM(0, true);
			break;
		}
		Battlenet.addDelegate(networkDelegate, (short)606, (short)806);
	}
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		// A popup appears only while this layer is attached to a view, and a null array is
		// ignored.
		public void receiveObtainAchievements(final Achievement[] achievements) {
			EAGLView view = GameResultLayer.this.view();
			if (null != view && null != achievements)
				view.addLayerAsPopup(new ObtainAchievementsLayer(achievements));
		}

		// Losses show nothing; only a win opens the point popup.
		public void receiveLadderResult(boolean win, int point) {
			if (win) {
				EAGLView view = GameResultLayer.this.view();
				if (null != view)
					view.addLayerAsPopup(new LadderResultLayer(point));
			}
		}
	};

	/**
	 * Stays 0 until state 4 is reached, and onDraw reads 0 as "animation not started" (rate 0).
	 */
	long _startIncScore;
	@Override
	public void onStateChanged() {
		switch(state()){
		case 4:
			_startIncScore = System.currentTimeMillis();
			break;
		}
	}	
		
	@Override
	public void onTimeout() {
		// Refreshing lasts 2000 ms, twice the 1000 ms growth, so the final rate-1 frame gets
		// drawn; while _startIncScore is 0, the test is false and nothing refreshes.
		if (_startIncScore+2000 >= System.currentTimeMillis()) {
			refresh();
		}
	}

	private OnDrawListener onDrawSaveReplay = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Image[] images = MenuData.sharedData.images;

			// The pressed image sits right after the normal one: 22 normally, 23 while touched.
			int idx = layer.touching()?1:0;
			idx += 22;
			g.drawImage(images[idx], layer.center(), 5);					
		}
	};

	private OnDrawListener onDrawPrev = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Image[] images = MenuData.sharedData.images;

			int idx = layer.touching()?1:0;
			idx += 0;
			g.drawImage(images[idx], layer.center(), 5);					
		}
	};

	private OnTouchesListener onTouchesEndedPrev = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1);
			
			// The return value of nextStage is ignored here; for example, result 3 calls
			// nextStage(2) before leaving.
			switch (_gameResult) {
			case 1:
			case 2:
			case 3:
			case 4:
				_gameState.nextStage(_gameResult-1);
				break;
			}
			
			if (Battlenet.isConnected()) {
				layer.view().addLayer(new BattlenetMenuLayer(0));
			} else if (Bluetooth.isConnected()) {
				// The cast assumes a layer named BackgroundLayer exists in the view and is a
				// BackgroundLayer.
				BackgroundLayer bgLayer = (BackgroundLayer)layer.view().findLayer("BackgroundLayer");
				bgLayer.addLayer(new RoomsLayer());
			} else {
				BackgroundLayer bgLayer = (BackgroundLayer)layer.view().findLayer("BackgroundLayer");
				bgLayer.swap(IMath.randomWithRange(0, 2));
				
				layer.view().addLayer(new MenuLayer(false));
			}
			// This removes the outer result layer, not the button, because the listener itself is
			// not a Layer.
			removeFromParent(true);
		}
	};

	private OnDrawListener onDrawNext = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Image[] images = MenuData.sharedData.images;

			int idx = layer.touching()?1:0;
			idx += 12;
			g.drawImage(images[idx], layer.center(), 5);					
		}
	};

	private OnTouchesListener onTouchesEndedNext = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1);
			
			switch (_gameResult) {
			case 1:
			case 2:
			case 3:
			case 4:
				// When nextStage returns true, every layer is cleared and the intermission starts;
				// the cast holds because Next is only added when gameState is a CampaignState.
				if (_gameState.nextStage(_gameResult-1)) {
					layer.view().clearLayers(true);
					layer.view().addLayer(new CampaignIntermissionLayer((CampaignState)_gameState));
				} else {
					BackgroundLayer bgLayer = (BackgroundLayer)layer.view().findLayer("BackgroundLayer");
					bgLayer.swap(IMath.randomWithRange(0, 2));
					
					layer.view().addLayer(new MenuLayer(false));
				}
				break;
			// Results outside 1 to 4 go back to the menu without advancing the stage.
			default:
				BackgroundLayer bgLayer = (BackgroundLayer)layer.view().findLayer("BackgroundLayer");
				bgLayer.swap(IMath.randomWithRange(0, 2));
				
				layer.view().addLayer(new MenuLayer(false));
				break;
			}
			removeFromParent(true);
		}
	};

	private OnTouchesListener onTouchesEndedSaveReplay = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1);
			
			// Opened as a popup, so the result screen stays underneath.
			layer.view().addLayerAsPopup(new SaveReplayLayer(_gameState, _players, _data, _dataFrame));
		}
	};

	@Override
	public void onDraw(Graphics g) {		
		CommonInterface.drawTitleDialog(g, 5, 55, width()-10, height()-50-5-5, MenuData.sharedData.messages[272]);
		
		// The header labels sit at cumulative x offsets that match the column positions of the
		// rows below.
		int y = 79;
		CommonInterface.drawItemBox(g, 15, y, width()-10-5*4, 24, false);
		y += 12;
		g.setColor(Color.ui(0xffe075ff));
		g.drawString(MenuData.sharedData.messages[123], 15+21, y, 5);
		g.drawString(MenuData.sharedData.messages[124], 15+21+36, y, 5);
		g.drawString(MenuData.sharedData.messages[125], 15+21+36+57, y, 5);
		g.drawString(MenuData.sharedData.messages[126], 15+21+36+57+75, y, 5);
		g.drawString(MenuData.sharedData.messages[127], 15+21+36+57+75+72, y, 5);
		g.drawString(MenuData.sharedData.messages[128], 15+21+36+57+75+72+72, y, 5);
		g.drawString(MenuData.sharedData.messages[129], 15+21+36+57+75+72+72+72, y, 5);
		y += 16;
		
		CommonInterface.drawInnerBox(g, 15, y, width()-10-5*4, height()-y-5*2);
		
		long now = System.currentTimeMillis();		
		float rate;
		
		// Score bars grow over the first second after the layer becomes visible
		if (0 == _startIncScore) {
			rate = 0;
		} else if (_startIncScore+1000 < now) {
			rate = 1;
		} else {
			// For example, 400 ms after state 4 the rate is 400/1000 = 0.4, so bars and numbers
			// show 40% of their final size.
			rate = (float)(now - _startIncScore)/1000;
		}

		y += 4;
		// Each non-null player takes a 32-pixel row, and null slots leave no gap.
		for (Player player : _players) {
			if (null == player)
				continue;
			
			g.setColor(Color.ui(0xffe075ff));
			// _allience is drawn 1-based.
			g.drawString(String.format("%d", player._allience+1), 15+21, y+16, 5);
			g.setColor(player._color);
			// Race images start at index 255, so race 0 uses image 255.
			g.drawImage(MenuData.sharedData.images[player._race + 255], 51+21, y+16, 5);
			g.setColor(Color.White);
			g.drawTruncateString(player._name, 51+21+57, y+16, 74, 5);
			
			g.setColor(Color.ui(0x2b2b2bff));
			g.drawRoundRect(170, y+4, 68, 24, 6, true);
			g.drawRoundRect(170+72, y+4, 68, 24, 6, true);
			g.drawRoundRect(170+72+72, y+4, 68, 24, 6, true);
			g.drawRoundRect(170+72+72+72, y+4, 68, 24, 6, true);
			
			g.setColor(Color.ui(0xff9600ff));
			// Width is 8 plus 56 × min(1, score/max) × rate; for example, score 30 with max 60 at
			// rate 0.5 gives 8 + 56 × 0.5 × 0.5 = 22.
			g.drawRoundRect(170+2, y+6, 8+56*Math.min(1, player.score(0)/_maxScore[0])*rate, 20, 4, true);
			g.drawRoundRect(170+72+2, y+6, 8+56*Math.min(1, player.score(1)/_maxScore[1])*rate, 20, 4, true);
			g.drawRoundRect(170+72+72+2, y+6, 8+56*Math.min(1, player.score(2)/_maxScore[2])*rate, 20, 4, true);
			g.setColor(Color.ui(0x681616ff));
			g.drawRoundRect(170+72+72+72+2, y+6, 8+56*Math.min(1, player.allScore()/_maxScore[3])*rate, 20, 4, true);
			
			g.setColor(Color.White);
			// The numbers count up with the same rate and are truncated to int.
			g.drawString(String.format("%d", (int)(player.score(0)*rate)), 204, y+16, 5);
			g.drawString(String.format("%d", (int)(player.score(1)*rate)), 204+72, y+16, 5);
			g.drawString(String.format("%d", (int)(player.score(2)*rate)), 204+72+72, y+16, 5);
			g.drawString(String.format("%d", (int)(player.allScore()*rate)), 204+72+72+72, y+16, 5);

			// Two gradients fade from black at the centre to transparent at each edge, underlining
			// the row.
			g.drawGradientLine(ColorPoint.make(width()/2, y+32, Color.Black), ColorPoint.make(0, y+32, Color.Transparent));
			g.drawGradientLine(ColorPoint.make(width()/2, y+32, Color.Black), ColorPoint.make(width(), y+32, Color.Transparent));			
			y += 32;
		}		
	}	
	
	private Advertisement _admobLayer = null;
	private Button admobExitBtn;
	private Layer.OnDrawListener onDrawAdmobFunc = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			// The image is drawn at 80% scale around the layer centre.
			g.scale(0.8f, 0.8f);
			g.drawImage(BaseData.sharedData.images[29], center, 5);
		}
	};
	private Layer.OnTouchesListener onTouchesAdmobFunc = new Layer.OnTouchesListener() {
		// Both _admobLayer and admobExitBtn must be set before this fires, since they are
		// dereferenced without checks.
		public void onTouches(Layer layer) {
			_admobLayer.removeFromParent(true);
			admobExitBtn.removeFromParent(true);
		}
	};
}
