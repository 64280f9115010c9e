package com.zalrivio.android.client.Interface.Game;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;

/**
 * Runs the map's scenario triggers one pass per call. It parks them in wait states while speech,
 * messages, animations, scrolls or screen colors play out.
 */
public class GameLayer extends Layer
{
	/* ---------- - - 非同步动画 - - ---------- */
	
	int _autoScroll;
	
	/**
	 * Per-frame scroll step toward the target; a 50-frame scroll from x 100 to x 300 gives 4.
	 */
	float _dx;
	
	float _dy;
	
	/**
	 * Zoom factor from an unsigned byte percentage, so 150 gives 1.5 and the range is 0 to 2.55.
	 */
	float _autoZoom;

	ScreenColor _screenColor;
	
	UnitLocation _unitLocation;
	
	/**
	 * 0 runs instructions; 7 counts down a message, speech or animation wait; 8 waits for the skip
	 * to come back over the network (online only, offline goes straight to 10); 9 counts down a
	 * screen wait; 10 re-enters the waiting instruction once so it can finish and advance.
	 */
	int _controlState;
	
	/**
	 * Frames left in state 7 or 9.
	 */
	int _controlSeq;
	


	
	/* ---------- - - 遊戯シナリオ - - ---------- */
	
	MapSpeech _mapSpeech;
	
	/**
	 * A set bit hides or disables the matching UI part; see uiEnabled.
	 */
	int _uimask;
	
	String _mapMessage;
	
	/**
	 * Nonzero stops processMapSetting.
	 */
	int _gameResult;
	
	/**
	 * When either this or _seekFrame is nonzero, resumeMapSetting does nothing, so no skip is
	 * sent.
	 */
	int _replaying;
	
	int _seekFrame;
	

	
	/* ---------- - - ネットワーク → マップ設定 - - ---------- */
	
	Buffer _localCommandBuffer;
	
	boolean _paused;
	
	
	
	/* ---------- - - クエリ - - ---------- */
	
	public boolean paused()
	{
		return _paused;
	}
	
	

	/* ---------- - - 遊戯シナリオ - - ---------- */
	
	/* - - マップ設定状態遷移 - - */
	
	private class MapState
	{
		/**
		 * Caller's frame. Popping to null ends the pass, and the next call starts over at
		 * procedure 0, instruction 0.
		 */
		MapState prev;
		
		int proc;
		
		/**
		 * Index of the next instruction in that procedure; a handler that returns without
		 * advancing it is run again on a later pass.
		 */
		int ip;
	}
	
	/**
	 * Top of the trigger call stack; null after a pass that ran every frame to its end.
	 */
	MapState _mapState;
	
	
	
	
	/* - - 画面スクロール - - */
	
	private boolean mstMoveScreenTarget(Buffer buffer)
	{
		// True ends the pass with the call stack kept. This instruction runs twice when locked:
		// first to start the scroll, then in state 10 to finish, reading no operands.
		boolean suspended;
		
		/* ---------- - - シナリオ設定モード制御 - - ---------- */
		
		if (_controlState == 10)
		{
			/* ---------- - - (10)コントロールモード復帰 - - ---------- */
			
			_controlState = 0;
			
			/* ---------- - - 次命令 - - ---------- */
			
			_mapState.ip ++;
			
			/* ----------
			 	- - ループ継続（次命令）- -
			---------- */
			
			suspended = false;
		}
		else
		{
			/* ---------- - - 部隊取得 - - ---------- */
			
			Squad squad = Map._sharedMap.squad(buffer.readShort());
			
			// A squad with no units skips the scroll but still advances.
			if (!squad.units.isEmpty())
			{
				/* ---------- - - 部隊座標取得 - - ---------- */
				
				float px = squad.units.get(0).x();
				
				float py = squad.units.get(0).y();
				
				/* ---------- - - 自動スクロール取得 - - ---------- */
				
				_autoScroll = (int)(buffer.readByte());
				
				// The lock only works with a timed scroll; an instant scroll never waits.
				boolean lock = buffer.readBoolean();
				
				/* - - 即時スクロール - - */
				
				if (_autoScroll == 0)
				{
					/* --------- - - スクロール - - ---------- */
					
					Map._sharedMap._control.setScroll(px, py);
				}
				
				/* - - 自動スクロール - - */
				
				else
				{
					/* ---------- - - 差分計算 - - ---------- */
					
					_dx = (px - Map._sharedMap._control.x()) / _autoScroll;
					
					// Zero frames take the instant path above, so this never divides by zero.
					_dy = (py - Map._sharedMap._control.y()) / _autoScroll;
				}
				
				/* - - コントロールロック - - */
				
				if (lock && (_autoScroll != 0))
				{
					/* - - ユニット指定を解除 - - */
					
					if (_unitLocation != null)
					{
						_unitLocation.releaseTarget();
						
						_unitLocation = null;
					}
					
					/* - - コントロールモード変更 - - */
					
					_controlSeq = _autoScroll;
					
					// State 9 counts _controlSeq down to zero, then state 10 brings control back
					// here to advance.
					_controlState = 9;
					
					/* ----------
						- - ループ停止（コントロールモード変更）- -
					---------- */
					
					suspended = true;
				}
				else
				{
					/* - - 次命令 - - */
					
					_mapState.ip ++;
					
					/* ----------
				 		- - ループ継続（次命令）- -
				 	---------- */
					
					suspended = false;
				}
			}
			else
			{
				/* - - 次命令 - - */
				
				_mapState.ip ++;
				
				/* ----------
				 	- - ループ継続（次命令）- -
				---------- */
				
				suspended = false;
			}
		}
		
		return suspended;
	}
	
	

	/* - - スクリーン拡大縮小 - - */
	
	private void mstZoomScreen(Buffer buffer)
	{
		/* ---------- - - 自動ズーム取得 - - ---------- */
		
		int reduction = buffer.readByte() & 255;

		// Masking with 255 makes bytes above 127 read as 128 to 255 instead of negatives.
		_autoZoom = reduction / 100.0F;
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	
	

	/* - - 会話 - - */
	
	private boolean mstSpeech(Buffer buffer)
	{
		boolean suspended;
		
		/* ---------- - - シナリオ設定モード制御 - - ---------- */
		
		if (_controlState == 10)
		{
			/* ---------- - - 部隊取得 - - ---------- */
			
			Squad squad = Map._sharedMap.squad(buffer.readShort());

			// On the finishing pass the squad id is only checked for null; focus is then cleared
			// for every player.
			if (squad != null)
			{
				/* ---------- - - フォーカス部隊解除 - - ---------- */
				
				for (Player player : Map._sharedMap._players)
				{
					if (player != null)
					{
						player.setFocusSquad(null);
					}
				}
			}
			
			/* ---------- - - (10)コントロールモード復帰 - - ---------- */
			
			_mapSpeech = null;
			
			_controlState = 0;
			
			/* ---------- - - 次命令 - - ---------- */
			
			_mapState.ip ++;
			
			/* ----------
				- - ループ継続（次命令）- -
			---------- */
			
			suspended = false;
		}
		
		else
		{
			/* ---------- - - 部隊取得 - - ---------- */
			
			Squad squad = Map._sharedMap.squad(buffer.readShort());
			
			/* ---------- - - 会話映像取得 - - ---------- */
			
			short portrait = buffer.readShort();
			
			String name = buffer.readString();
			
			String msg = mstString(buffer);
			
			/* - - キャプション設定 - - */
			
			_mapSpeech = new MapSpeech(squad, portrait, name, msg);
			
			// A speech with no squad, or an empty one, still shows but leaves focus and scroll
			// alone.
			if ((squad != null) && (!squad.units.isEmpty()))
			{
				/* ---------- - - フォーカス部隊設定 - - ---------- */
				
				for (Player player : Map._sharedMap._players)
				{
					if (player != null)
					{
						player.setFocusSquad(squad);
					}
				}
			
				/* - - フォーカスユニットを画面中央に配置 - - */
				
				int px = squad.units.get(0).x();
				
				int py = squad.units.get(0).y();
				
				Map._sharedMap._control.setScroll(px, py);
				
				// Cancels any timed scroll still running, so it cannot move the view away from the
				// speaker.
				_autoScroll = 0;
				
				_dx = 0;
				
				_dy = 0;
			}
			
			/* - - ユニット指定解除 - - */
			
			if (_unitLocation != null)
			{
				_unitLocation.releaseTarget();

				_unitLocation = null;
			}
			
			/* - - 会話表示の待ちフレーム数 - - */
			
			_controlSeq = 200;
			
			/* - - コントロールモード変更 - - */
			
			_controlState = 7;
			
			/* ----------
		 		- - ループ停止 - -
		 	---------- */
			
			suspended = true;
		}
		
		return suspended;
	}

	

	/* - - メッセージ - - */
	
	private Layer.OnTouchesListener onTouchesBeganMapMessage = new Layer.OnTouchesListener()
	{
		@Override
		public void onTouches(Layer layer)
		{
			// The layer removes itself before resuming. During replay or seek it is still removed,
			// but the wait does not end.
			layer.removeFromParent(true);
			
			resumeMapSetting();
		}
	};
	
	
	/**
	 * Type 0 pushes a log message, 1 shows a waiting message, 2 also sets it as the mission, 3
	 * sets the screen message, and other types are skipped. Text and type are read on every pass,
	 * the finishing one included. Without treated no layer is built, but the 200-frame wait still
	 * runs.
	 */
	private boolean mstMessage(Buffer buffer, final boolean treated)
	{
		boolean suspended;
		
		/* ---------- - - メッセージ - - ---------- */

		final String msg = mstString(buffer);
		
		/* ---------- - - メッセージ種別取得 - - ---------- */
		
		final int type = (int)(buffer.readByte());
		
		switch (type)
		{
		case 0:
			/* ---------- - - プッシュ - - ---------- */
			
			Map._sharedMap.pushMessage(msg, true);
			
			/* - - 次命令 - - */
			
			_mapState.ip ++;
			
			/* ----------
				- - ループ継続（次命令）- -
			---------- */
			
			suspended = false;
			
			break;
			
		case 2:

			// Type 2 sets the mission again on the finishing pass, because the fall-through comes
			// before the state check.
			Map._sharedMap._mission = msg;
			
			//$FALL-THROUGH$
		case 1:
			/* - - メッセージ表示 - - */
			
			if (_controlState != 10)
			{
				/* ---------- - - ユーザコール - - ---------- */
				
				if (treated)
				{
					/* ---------- - - メッセージ背景 - - ---------- */
					
					final Layer layer = new Layer();
					// The finishing pass uses this name to remove the layer with removeLayers.
					layer.setName("mstMessageLayer");
					layer.setFrame(bounds());
					layer.setTransition(32);
					layer.setTransitionDuration(0.25F);
					layer.setDrawListener(onDrawMapMessage);
					layer.setTouchesBeganListener(onTouchesBeganMapMessage);
					// The message text goes with the layer as its tag.
					layer.setTag(msg);

					addLayer(layer);
				}
				
				/* - - ユニット指定を解除 - - */
				
				if (_unitLocation != null)
				{
					_unitLocation.releaseTarget();
					
					_unitLocation = null;
				}

				/* - - メッセージ表示の待ちフレーム数 - - */
				
				_controlSeq = 200;
				
				/* - - コントロールモード変更 - - */
				
				_controlState = 7;
				
				/* ----------
					- - ループ停止（プレイヤータッチ）- -
				---------- */
				
				suspended = true;
			}
			else
			{
				/* - - メッセージ消去 - - */
				
				removeLayers("mstMessageLayer", true);
				
	 			/* - - コントロールモード復帰 - - */

	 			_controlState = 0;
	 			
				/* - - 次命令 - - */
				
				_mapState.ip++;
	 			
	 			/* ----------
					- - ループ継続（次命令）- -
				---------- */
				
				suspended = false;
			}
			break;
			
		case 3:
			/* ---------- - - スクリーンマッセージ - - ---------- */
			
			_mapMessage = msg;
			
			/* - - 次命令 - - */
			
			_mapState.ip ++;
			
			/* ----------
				- - ループ継続（次命令）- -
			---------- */
			
			suspended = false;
			
			break;
		
		default:
			/* - - 次命令 - - */
			
			_mapState.ip ++;
			
			/* ----------
				- - ループ継続（次命令）- -
			---------- */
			
			suspended = false;
			
			break;
		}
		
		return suspended;
	}
	
	
	
	/* - - インタフェース - - */
	
	private void mstUI(Buffer buffer)
	{
		/* ---------- - - UI表示/非表示マスク取得 - - ---------- */
		
		_uimask = buffer.readInt();
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	

	
	/* - - イベント - - */
	
	private void mstEvent(Buffer buffer)
	{
		/* ---------- - - イベントタイル座標取得 - - ---------- */
		
		int tx = (int)(buffer.readByte());
		
		int ty = (int)(buffer.readByte());
		
		/* - - イベント発生 - - */
		
		Map._sharedMap.createEvent(GameData.sharedData.neutralColor, tx, ty);
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}

	
	
	/* - - アニメーション - - */
	
	private void mstAnimation(int key, int anim, int px, int py, int speed, int layer, int option)
	{
		// Option 0 always creates a looping animation. 1 creates only when none with this key
		// remains. 2 creates when none remains and advances only when exactly one is left. 3
		// creates and waits in state 7 until the finishing pass removes it. Any other option
		// leaves ip unchanged.
		final byte animation[][] = GameData.sharedData.extendedAnimations[anim];
		
		switch (option)
		{
		case 0:
			/* - - アニメーション生成(常時ループ) - - */
			
			Map._sharedMap.createAnimation(key, animation, px, py, speed, layer, true, false);
			
			/* - - 次命令 - - */
			
			_mapState.ip ++;
			
			break;
			
		case 1:
			/* - - アニメーション生成(ワンタイム) - - */
			
			if (Map._sharedMap.animationRemaining(key) == 0)
			{
				/* - - アニメーション生成 - - */
				
				Map._sharedMap.createAnimation(key, animation, px, py, speed, layer, true, true);
			}
			
			/* - - 次命令 - - */
			
			_mapState.ip ++;
			
			break;
			
		case 2:
			/* - - アニメーション生成(実行優先) - - */
			
			int remaining = Map._sharedMap.animationRemaining(key);
			
			if (remaining == 0)
			{
				/* - - アニメーション生成 - - */
				
				Map._sharedMap.createAnimation(key, animation, px, py, speed, layer, true, false);
			}
			else if (remaining == 1)
			{
				/* - - 次命令 - - */
				
				_mapState.ip ++;
			}
			// With none or more than one remaining, ip stays put and the instruction repeats on a
			// later pass.
			break;
			
		case 3:
			/* - - アニメーション生成(完了待ち) - - */
			
			if (_controlState == 10)
			{
				/* - - アニメーション消去 - - */
				
				Map._sharedMap.removeAnimation(key);
				
				/* - - コントロールモード復帰 - - */
				
				_controlState = 0;
				
				/* - - 次命令 - - */
				
				_mapState.ip ++;
			}
			else
			{
				/* - - アニメーション生成 - - */
				
				Map._sharedMap.createAnimation(key, animation, px, py, speed, layer, true, true);
				
				/* - - ユニット指定を解除 - - */
				
				if (_unitLocation != null)
				{
					_unitLocation.releaseTarget();
					
					_unitLocation = null;
				}
				
				/* - - アニメーション表示の待ちフレーム数 - - */
				
				_controlSeq = 200;
				
				/* - - コントロールモード変更 - - */
				
				_controlState = 7;
			}
			break;
		}
	}
	
	
	/**
	 * Same options as the point form, applied at every unit of the squad; an empty squad only
	 * advances.
	 */
	private void mstAnimation(int key, int anim, Squad squad, int speed, int layer, int option)
	{
		if (squad.units.isEmpty())
		{
			/* - - 次命令 - - */
			
			_mapState.ip ++;
		}
		else
		{
			/* ---------- - - アニメーション - - ---------- */
			
			final byte animation[][] = GameData.sharedData.extendedAnimations[anim];
			
			switch (option)
			{
			case 0:
				/* - - アニメーション生成(常時ループ) - - */
				
				for (Unit unit : squad.units)
				{
					/* - - アニメーション生成 - - */
					
					Map._sharedMap.createAnimation(key, animation, unit.x(), unit.y(), speed, layer, true, false);
				}
				
				/* - - 次命令 - - */
				
				_mapState.ip ++;
				
				break;
				
			case 1:
				/* - - アニメーション生成(ワンタイム) - - */
				
				if (Map._sharedMap.animationRemaining(key) == 0)
				{
					for (Unit unit : squad.units)
					{
						/* - - アニメーション生成 - - */
						
						Map._sharedMap.createAnimation(key, animation, unit.x(), unit.y(), speed, layer, true, true);
					}
				}
				
				/* - - 次命令 - - */
				
				_mapState.ip ++;
				
				break;
				
			case 2:
				/* - - アニメーション生成(実行優先) - - */
				
				int remaining = Map._sharedMap.animationRemaining(key);
				
				if (remaining == 0)
				{
					for (Unit unit : squad.units)
					{
						/* - - アニメーション生成 - - */
						
						Map._sharedMap.createAnimation(key, animation, unit.x(), unit.y(), speed, layer, true, false);
					}
				}
				else if (remaining == 1)
				{
					/* - - 次命令 - - */
					
					_mapState.ip ++;
				}
				break;
				
			case 3:
				/* - - アニメーション生成(完了待ち) - - */
				
				if (_controlState == 10)
				{
					/* - - アニメーション消去 - - */
					
					Map._sharedMap.removeAnimation(key);
					
					/* - - コントロールモード復帰 - - */
					
					_controlState = 0;
					
					/* - - 次命令 - - */
					
					_mapState.ip ++;
				}
				else
				{
					for (Unit unit : squad.units)
					{
						/* - - アニメーション生成 - - */
						
						Map._sharedMap.createAnimation(key, animation, unit.x(), unit.y(), speed, layer, true, true);
					}

					/* - - ユニット指定を解除 - - */
					
					if (_unitLocation != null)
					{
						_unitLocation.releaseTarget();
						
						_unitLocation = null;
					}
					
					/* - - アニメーション表示の待ちフレーム数 - - */
					
					_controlSeq = 200;
					
					/* - - コントロールモード変更 - - */
					
					_controlState = 7;
				}
				break;
			}
		}
	}
	
	
	/**
	 * Global animations are always drawn on layer 2.
	 */
	private void mstGlobalAnimation(Buffer buffer)
	{
		/* ---------- - - アニメーションキー取得 - - ---------- */
		
		int key = buffer.readInt();
		
		/* ---------- - - アニメーション番号取得 - - ---------- */
		
		int anim = buffer.readShort();
		
		/* ---------- - - アニメーションポイント取得 - - ---------- */
		
		int px = (int)(buffer.readShort());
		
		int py = (int)(buffer.readShort());
		
		/* ---------- - - スピード、描画順取得 - - ---------- */
		
		int speed = (int)(buffer.readByte());
		
		int option = (int)(buffer.readByte());
		
		/* ---------- - - アニメーション - - ---------- */
		
		mstAnimation(key, anim, px, py, speed, 2, option);
	}
	


	private void mstDestinationAnimation(Buffer buffer)
	{
		/* ---------- - - アニメーションキー取得 - - ---------- */
		
		int key = buffer.readInt();
		
		/* ---------- - - アニメーション番号取得 - - ---------- */
		
		int anim = buffer.readShort();
		
		/* ---------- - - アニメーションポイント取得 - - ---------- */
		
		int px = Map.screenX(buffer.readByte());
		
		int py = Map.screenX(buffer.readByte());
		
		/* ---------- - - スピード、レイヤー、描画順取得 - - ---------- */
		
		int speed = (int)(buffer.readByte());
		
		int layer = (int)(buffer.readByte());
		
		int option = (int)(buffer.readByte());
		
		/* ---------- - - アニメーション - - ---------- */
		
		mstAnimation(key, anim, px, py, speed, layer, option);
	}
	


	private void mstTargetAnimation(Buffer buffer)
	{
		/* ---------- - - アニメーションキー取得 - - ---------- */
		
		int key = buffer.readInt();
		
		/* ---------- - - アニメーション番号取得 - - ---------- */
		
		int anim = buffer.readShort();
		
		/* ---------- - - 部隊取得 - - ---------- */
		
		Squad squad = Map._sharedMap.squad(buffer.readShort());
		
		/* ---------- - - スピード、レイヤー、描画順取得 - - ---------- */
		
		int speed = (int)(buffer.readByte());
		
		int layer = (int)(buffer.readByte());
		
		int option = (int)(buffer.readByte());
		
		/* ---------- - - アニメーション - - ---------- */
		
		mstAnimation(key, anim, squad, speed, layer, option);
	}
	
	
	
	private void mstRemoveAnimation(Buffer buffer)
	{
		/* ---------- - - アニメーションキー取得 - - ---------- */
		
		int key = buffer.readInt();
		
		/* ---------- - - アニメーション消去 - - ---------- */
		
		Map._sharedMap.removeAnimation(key);
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	
	
	
	/* - - カラー/テレビ - - */
	
	private boolean mstColor(Buffer buffer)
	{
		boolean suspended;
		
		/* ---------- - - シナリオ設定モード制御 - - ---------- */
		
		if (_controlState == 10)
		{
			/* - - コントロールモード復帰 - - */
			
			_controlState = 0;
			
			/* - - 次命令 - - */
			
			_mapState.ip ++;
	
			/* ----------
				- - ループ継続（次命令）- -
			---------- */
			
			suspended = false;
		}
		else
		{
			/* ---------- - - 色取得 - - ---------- */
			
			Color color = Color.ui(buffer.readInt());
			
			/* ---------- - - 速度取得 - - ---------- */
			
			int speed = buffer.readInt();
			
			/* ---------- - - 完了待ち取得 - - ---------- */
			
			boolean lock = buffer.readBoolean();
			
			// The color change starts even without a lock; speed 0 never waits.
			_screenColor.color(color, speed);
			
			// The speed doubles as the frame count for state 9, so speed 30 holds the scenario for
			// 30 frames.
			if ((lock) && (speed != 0))
			{
				/* ---------- - - ユニット指定解除 - - ---------- */
				
				if (_unitLocation != null)
				{
					_unitLocation.releaseTarget();
					
					_unitLocation = null;
				}
				
				/* ---------- - - スクリーンカラー実行 - - ---------- */

				/* - - コントロールモード変更 - - */
				
				_controlSeq = speed;
				
				_controlState = 9;
				
				/* ----------
					- - ループ停止 - -
				---------- */
				
				suspended = true;
			}
			else
			{
				/* - - 次命令 - - */
				
				_mapState.ip ++;
				
				/* ----------
					- - ループ継続（次命令）- -
				---------- */
				
				suspended = false;
			}
		}
	
		return suspended;
	}
	
	
	
	/* - - サウンド - - */
	
	private void mstGlobalSound(Buffer buffer, final boolean treated)
	{
		/* ---------- - - サウンド - - ---------- */
		
		int sound = (int)(buffer.readShort());
		
		// Without treated no sound plays, but the instruction still advances.
		if (treated)
		{
			Sound.sharedSound.playEffect(sound, 1.0F);
		}
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	
	
	
	private void mstDestinationSound(Buffer buffer)
	{
		/* ---------- - - サウンド - - ---------- */
		
		int sound = (int)(buffer.readShort());
		
		/* ---------- - - ターゲット座標取得 - - ---------- */
		
		int tx = (int)(buffer.readByte());
		
		int ty = (int)(buffer.readByte());
		
		/* ---------- - - サウンド - - ---------- */

		Map._sharedMap.playSound(sound, tx, ty);
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	


	private void mstTargetSound(Buffer buffer)
	{
		/* ---------- - - サウンド - - ---------- */
		
		int sound = (int)(buffer.readShort());
		
		/* ---------- - - センター部隊取得 - - ---------- */
		
		Squad squad = Map._sharedMap.squad(buffer.readShort());
		
		if (!squad.units.isEmpty())
		{
			// The first unit stands for the squad's position.
			Unit center = squad.units.get(0);
			
			/* ---------- - - サウンド - - ---------- */
			
			Map._sharedMap.playSound(sound, center.x(), center.y());
		}
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	
	

	private void mstBGM(Buffer buffer)
	{
		/* ---------- - - BGM取得 - - ---------- */
		
		int bgm = (int)(buffer.readShort());
		
		/* ---------- - - ループ再生取得 - - ---------- */
		
		boolean loop = buffer.readBoolean();
		
		/* ---------- - - BGM再生 - - ---------- */
		
		Sound.sharedSound.playBGM(bgm, loop);
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	


	private void mstSilent(Buffer buffer)
	{
		/* ---------- - - BGM停止 - - ---------- */
		
		Sound.sharedSound.stopBGM();
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	
	
	
	
	
	/* ---------- - - ゲーム状態制御 - - ---------- */
	
	
	/* ---------- - - (7)タッチ待ち → (8)タッチ飛ばし(8) → システムウェイト(10)復旧 - - ---------- */
	
	private void resumeMapSetting()
	{
		/* ---------- - - リプレイ中飛ばし受付 - - ---------- */
		
		if ((_replaying == 0) && (_seekFrame == 0))
		{
			/* ---------- - - 会話 - - ---------- */
			
			if (_mapSpeech != null)
			{
				/* - - 会話続き取得 - - */
				
				String nextmsg = Graphics.shrinkFormatString(_mapSpeech.msg, Graphics.DEFAULT_FONT, 375.0F, 55.0F);
				
				/* - - 会話継続 - - */
				
				if (nextmsg.length() != 0)
				{
					// The text that did not fit the 375 by 55 box becomes the next page, with a
					// fresh 200-frame wait in state 7.
					_mapSpeech.msg = nextmsg;
					
					/* - - コントロールモード変更 - - */
					
					_controlSeq = 200;
					
					// Stays in state 7; the skip command is written only after the last page.
					return;
				}
			}
			
			/* ---------- - - 飛ばしPC送信 - - ---------- */
			
			_localCommandBuffer.writeByte((byte) -4);
			
			/* ---------- - - オフライン ---------- */
			
			if (Network.networkType() == Network.NetworkType.OFFLINE)
			{
				/* - - システムウェイト(10)で復帰 - - */
				
				_controlState = 10;
			}
			else
			{
				/* - - タッチウェイト(8)へ移行し飛ばし-システムタッチを確認 - - */
				
				_controlState = 8;
			}
		}
	}
	
	
	
	
	
	/* ---------- - - マップ設定処理 - - ---------- */
	
	private void processMapSetting(final boolean treated)
	{
		// No scenario runs without triggers or once a game result is set.
		if ((Map._sharedMap._triggers != null) && (_gameResult == 0))
		{
			// Wait states use up this call and run no instructions; only states 0 and 10 fall
			// through to the interpreter.
			switch (_controlState)
			{
			case 7:
				/* ---------- - - メッセージウェイト処理 - - ---------- */
				
				if (_controlSeq > 0)
				{
					_controlSeq --;
				}
				else
				{
			 		// At zero the wait ends just as a touch would end it.
			 		resumeMapSetting();
				}
		 	
				/* ----------
					- - メッセージ表示中処理を終了 - -
				---------- */
			 	
		 		return;
			case 8:
				/* ----------
					- - タッチウェイト-システムリセット待ち - -
				---------- */

				/* ---------- - - シナリオ設定停止 - - ---------- */
				
				return;
			case 9:
				/* ---------- - - シナリオ設定スクリーンウェイト処理 - - ---------- */
				
				if (_controlSeq > 0)
				{
					_controlSeq --;
				}
				else
				{
					// The next call runs the interpreter in state 10, so the instruction that
					// started the wait finishes and advances.
					_controlState = 10;
				}
				
				/* ----------
					- - シナリオ中断処理を終了 - -
				---------- */
					
				return;
			}
			
			/* ---------- - - シナリオ実効 - - ---------- */
			
			Buffer buffer = Buffer.acquire();
			
			/* - - 中断時はバッファ解放後に終了 - - */
			
			scenario:
			do
			{
				/* ---------- - - 初回取得 - - ---------- */
				
				if (_mapState == null)
				{
					// A new frame starts at procedure 0, instruction 0.
					_mapState = new MapState();
				}
				
				// A null procedure counts as empty. Running off its end, or opcode 11, pops back
				// to the caller.
				instructions:
				while ((Map._sharedMap._triggers[_mapState.proc] != null) && (_mapState.ip < Map._sharedMap._triggers[_mapState.proc].length))
				{
					// Each instruction is its own byte array, read from its start on every visit,
					// so a re-entered instruction reads its operands again.
					buffer.init(Map._sharedMap._triggers[_mapState.proc][_mapState.ip]);
					
					// Opcodes are read unsigned, 0 to 255.
					int opcode = buffer.readByte() & 255;
					
					switch (opcode)
					{
					case 1:
						mstMeleeGame(buffer);
						
						// Breaking out of scenario keeps _mapState as it is, so the next call
						// resumes in this same procedure at this same instruction.
						break scenario;
					
					case 0:
						mstMeleeInit(buffer);

						break;
						
					case 10:
						mstCall(buffer);
						
						break;

					case 11:
						/* - - 呼び出し元プロシージャへ復帰 - - */
						
						break instructions;
						
					case 12:
						if (mstStop(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 20:
						mstSetValue(buffer);
						
						break;
						
					case 21:
						mstCalculateValue(buffer);
						
						break;
						
					case 22:
						if (mstCompareValue(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 30:
						if (mstIsPlayer(buffer))
						{
							break scenario;
						}
						break;
						
					case 31:
						if (mstIsPlaying(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 32:
						if (mstIsRace(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 40:
						mstGameEnd(buffer);

						return;

					case 41:
						mstGameNext(buffer);
						
						return;
						
					case 50:
						if (mstHasResource(buffer))
						{
							break scenario;
						}

						break;
						
					case 51:
						mstReviseResource(buffer);

						break;
						
					case 52:
						if (mstUpgraded(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 53:
						mstUpgrade(buffer);
						
						break;
					
					case 54:
						if (mstHasUnit(buffer))
						{
							break scenario;
						}
						
						break;

					case 55:
						if (mstHasPopulation(buffer))
						{
							break scenario;
						}

						break;
						
					case 56:
						mstBlock(buffer);

						break;
						
					case 57:
						if (mstPlayerArrived(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 58:
						if (mstPlayerCorrupted(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 60:
						mstSquad(buffer);
						
						break scenario;
						
					case 61:
						if (mstExists(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 62:
						mstName(buffer);
							
						break;
						
					case 63:
						mstAbility(buffer);
						
						break;
						
					case 64:
						mstFocus(buffer);
						
						break;
						
					case 65:
						if (mstSelected(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 66:
						mstSelect(buffer);
						
						break;
						
					case 67:
						if (mstMotion(buffer))
						{
							break scenario;
						}
						
						break;

					case 68:
						if (mstEffect(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 69:
						if (mstDestinationEffect(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 70:
						if (mstTargetEffect(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 71:
						mstDestinationRegion(buffer);
						
						break;
						
					case 72:
						mstTargetRegion(buffer);
						
						break;
						
					case 73:
						mstCommand(buffer);
						
						break;
						
					case 74:
						mstDestinationCommand(buffer);
						
						break;
						
					case 75:
						mstTargetCommand(buffer);
						
						break;
						
					case 76:
						mstMoveDestination(buffer);
						
						break;
						
					case 77:
						mstMoveTarget(buffer);

						break;
						
					case 78:
						mstCompareDegree(buffer);
						
						break;
						
					case 79:
						mstReviseDegree(buffer);
						
						break;
						
					case 80:
						if (mstArrived(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 81:
						if (mstCorrupted(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 82:
						mstAttract(buffer);

						break;
						
					case 83:
						mstKillCount(buffer);
						
						break;
						
					case 90:
						mstShow(buffer);
						
						break;
						
					case 91:
						if (mstTimer(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 92:
						if (mstRandom(buffer))
						{
							break scenario;
						}
						
						break;

					case 93:
						if (mstLock(buffer))
						{
							break scenario;
						}
						
						break;

					case 100:
						if (mstMoveScreenDestination(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 101:
						if (mstMoveScreenTarget(buffer))
						{
							break scenario;
						}
						break;
						
					case 102:
						mstZoomScreen(buffer);
						
						break;
						
					case 103:
						if (mstSpeech(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 104:
						if (mstMessage(buffer, treated))
						{
							break scenario;
						}
						
						break;
						
					case 105:
						mstUI(buffer);
						
						break;
						
					case 106:
						mstEvent(buffer);
						
						break;
						
					case 107:
						mstGlobalAnimation(buffer);

						// Animation instructions always end the pass, so at most one runs per call
						// and options 2 and 3 are polled on later calls.
						break scenario;
	
					case 108:
						mstDestinationAnimation(buffer);

						break scenario;
						
					case 109:
						mstTargetAnimation(buffer);

						break scenario;
						
					case 110:
						mstRemoveAnimation(buffer);
						
						break;
						
					case 111:
						if (mstColor(buffer))
						{
							break scenario;
						}
						
						break;
						
					case 112:
						mstGlobalSound(buffer, treated);
						
						break;
						
					case 113:
						mstDestinationSound(buffer);
						
						break;
						
					case 114:
						mstTargetSound(buffer);
						
						break;
						
					case 115:
						mstBGM(buffer);
						
						break;
						
					case 116:
						mstSilent(buffer);
						
						break;
					}
				}
				
				/* ---------- - - プロシージャの末尾に到達 - - ---------- */
				
				_mapState = _mapState.prev;
				
			} while (_mapState != null);
			
			// Reached both when the call stack empties and when the pass breaks out of scenario.
			buffer.release();

			// Clears a state 10 that no re-entered instruction took back to 0 this pass, so it
			// cannot carry into the next call.
			if (_controlState == 10)
			{
				_controlState = 0;
			}

		}
	}
	

	
	
	/* ---------- - - マップコントロール - - ---------- */
	
	
	/* - - UI有効判定 - - */
	
	private boolean uiEnabled(final int mask)
	{
		// A set bit disables. With _uimask 0x05, mask 0x04 is disabled and mask 0x02 is enabled.
		return (_uimask & mask) == 0;
	}
	
	
	
	/* - - ローカルコマンドバッファ取得 - - */
	
	public Buffer localCommandBuffer()
	{
		// Local commands such as the skip byte from resumeMapSetting are written here.
		return _localCommandBuffer;
	}
	
	
}
