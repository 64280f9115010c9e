package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameLayer extends Layer
{	
			private static final short MST_GAME_END = 40;
		private static final int MIN_LATENCY = 10;			/* 최소 지연 */
		String _mapMessage;									/* 맵 메시지 */
		Buffer _globalCommandBuffer, _localCommandBuffer;	/* 전체 명령 저장 버퍼, 지역 입력 명령 저장 버퍼 */
		boolean _tab;										/* 탭 상태 */
		boolean _tabAction;									/* 탭 동작 여부 */
		boolean _dragging;									/* 드래그 여부 */
		boolean _paused;									/* 일시중지 여부 */
		float _dx, _dy;										/* 이동 거리 */
		int _serverFrame;									/* 서버 프레임 */
		int _controlState;									/* 컨트롤 상태 */
		int _selectedCommand;								/* 선택된 명령 */
		int _controlSeq, _dummyCommandSeq;					/* 컨트롤 시퀀스, 더미 명령 시퀀스 */
		boolean _viewMenuOpened;							/* 시야 메뉴 열림 여부 */
		UnitLocation _unitLocation;							/* 유닛 위치 */
		Layer[] _iconLayer,									/* 아이콘 레이어 */
				_navigationLayer,							/* 내비게이션 레이어 */
				_numberingLayer,							/* 번호 레이어 */
				_commandLayer;								/* 명령 레이어 */

		Layer _selectionLayer,								/* 선택 레이어 */
			_commandDescriptionLayer,						/* 명령 설명 레이어 */
			_tabLayer,										/* 탭 레이어 */
			_minimapLayer,									/* Minimap layer */
			_showMenuLayer,									/* Show menu layer */
			_showViewLayer,									/* 시야 보기 레이어 */
			_replayLayer,									/* 리플레이 레이어 */
			_seekCancelLayer,								/* Seek cancel layer */
			_observerMenuLayer;								/* 관찰자 메뉴 레이어 */
		RootImage _screenImage;								/* 화면 이미지 */
		Graphics _screenGraphics;							/* 화면 그래픽 */
		ScreenColor _screenColor;							/* 화면 색상 */
		MapState _mapState;									/* 맵 상태 */
		MapSpeech _mapSpeech;								/* 맵 말풍선 */
		int _gameResult;									/* 게임 결과 */
		int _autoScroll;									/* 자동 스크롤 */
		float _autoZoom;									/* 자동 확대/축소 */
		float _zoom;										/* 확대 비율 */
		GameChatLayer _gameChatLayer;						/* 게임 채팅 레이어 */
		
		int _serverLatency;									/* 서버 지연 */
		int _uimask;										/* UI 마스크 */
		boolean _latencyWaiting;							/* 지연 대기 여부 */

		private class MapState												/* 맵 상태 */								
		{
			int ip;															/* 명령 포인터 */
			MapState prev;													/* 이전 상태 */
			int proc;														/* 프로세스 */
		}
		/* 은폐 왜곡 효과 좌표 */
		private	static final float[] cloakingDistortionPoints =
		{
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.2f, 0.0f, 0.2f, 0.2f, 0.0f,
			0.2f, 0.0f, 0.17f, 0.17f, 0.2f, 0.2f, 0.4f, 0.0f, 0.4f, 0.0f, 0.36f, 0.15f, 0.4f, 0.2f, 0.6f, 0.0f, 0.6f,
			0.0f, 0.64f, 0.15f, 0.6f, 0.2f, 0.8f, 0.0f, 0.8f, 0.0f, 0.83f, 0.17f, 0.8f, 0.2f, 1.0f, 0.0f, 1.0f, 0.0f,
			1.0f, 0.2f, 1.0f, 0.2f, 1.0f, 0.4f, 1.0f, 0.4f, 0.83f, 0.17f, 0.8f, 0.2f, 0.85f, 0.36f, 0.8f, 0.4f, 0.64f,
			0.15f, 0.6f, 0.2f, 0.66f, 0.34f, 0.6f, 0.4f, 0.36f, 0.15f, 0.4f, 0.2f, 0.34f, 0.34f, 0.4f, 0.4f, 0.17f,
			0.17f, 0.2f, 0.2f, 0.15f, 0.36f, 0.2f, 0.4f, 0.0f, 0.2f, 0.0f, 0.2f, 0.0f, 0.4f, 0.0f, 0.4f, 0.0f, 0.4f,
			0.0f, 0.4f, 0.0f, 0.6f, 0.0f, 0.6f, 0.15f, 0.36f, 0.2f, 0.4f, 0.15f, 0.64f, 0.2f, 0.6f, 0.34f, 0.34f, 0.4f,
			0.4f, 0.34f, 0.66f, 0.4f, 0.6f, 0.66f, 0.34f, 0.6f, 0.4f, 0.66f, 0.66f, 0.6f, 0.6f, 0.85f, 0.36f, 0.8f,
			0.4f, 0.85f, 0.64f, 0.8f, 0.6f, 1.0f, 0.4f, 1.0f, 0.4f, 1.0f, 0.6f, 1.0f, 0.6f, 1.0f, 0.6f, 1.0f, 0.6f,
			1.0f, 0.8f, 1.0f, 0.8f, 0.85f, 0.64f, 0.8f, 0.6f, 0.83f, 0.83f, 0.8f, 0.8f, 0.66f, 0.66f, 0.6f, 0.6f, 0.64f,
			0.85f, 0.6f, 0.8f, 0.34f, 0.66f, 0.4f, 0.6f, 0.36f, 0.85f, 0.4f, 0.8f, 0.15f, 0.64f, 0.2f, 0.6f, 0.17f,
			0.83f, 0.2f, 0.8f, 0.0f, 0.6f, 0.0f, 0.6f, 0.0f, 0.8f, 0.0f, 0.8f, 0.0f, 0.8f, 0.0f, 0.8f, 0.0f, 1.0f, 0.0f,
			1.0f, 0.17f, 0.83f, 0.2f, 0.8f, 0.2f, 1.0f, 0.2f, 1.0f, 0.36f, 0.85f, 0.4f, 0.8f, 0.4f, 1.0f, 0.4f, 1.0f,
			0.64f, 0.85f, 0.6f, 0.8f, 0.6f, 1.0f, 0.6f, 1.0f, 0.83f, 0.83f, 0.8f, 0.8f, 0.8f, 1.0f, 0.8f, 1.0f, 1.0f,
			0.8f, 1.0f, 0.8f, 1.0f, 1.0f, 1.0f, 1.0f
		};
		/**
		 * Control states for touch handling. States 7 to 10 mark a pending map setting, during
		 * which icon and navigation input is ignored.
		 */
		private static final int CST_NONE = 0;
		private static final int CST_BEGAN = 1;
		private static final int CST_DRAG = 2;
		private static final int CST_COMMAND_BEGAN = 3;
		private static final int CST_TARGET_COMMAND = 4;
		private static final int CST_BUILD_COMMAND = 5;
		private static final int CST_NAVIGATION = 6;
		private static final int CST_MAP_SETTING_PAUSE = 7;
		private static final int CST_MAP_SETTING_RESUME = 8;
		private static final int CST_MAP_SETTING_LOCK = 9;
		private static final int CST_MAP_SETTING_NEXT = 10;

		private static final float DEFAULT_ZOOM = 0.75f;
		private static final int DUMMY_COMMAND_SEQ = 20;
		/**
		 * FRAME_DELAY is 1 / FRAME_PER_SECOND, so 1 / 20 = 0.05 seconds.
		 */
		public static final float FRAME_DELAY = 0.05f;
		public static final byte FRAME_PER_SECOND = 20;
		public static final byte FRAME_PER_SERVER_STEP = 4;
		/**
		 * 262144 bytes is 256 KiB for all commands. The local input buffer gets 4096 bytes.
		 */
		private static final int GLOBAL_COMMAND_CAPACITY = 262144;
		private static final int LOCAL_COMMAND_CAPACITY = 4096;
		private static final int LONG_CLICK_WAITING = 10;
		private static final int MAP_SETTING_WAITING = 200;
		private static final int MAX_LATENCY = 40;
		private static final int MAX_REPLAY_SPEED = 8;
		public static final byte MAX_VISIBLE_NAVIGATION = 8;
		public static final byte MAX_VISIBLE_SELECTION = 10;
		private static final float MAX_ZOOM = 1.0f;
		private static final float MIN_ZOOM = 0.5f;

		private static final short MST_MELEE_INIT = 0;
		private static final short MST_MELEE_GAME = 1;
		private static final short MST_CALL = 10;
		private static final short MST_RETURN = 11;
		private static final short MST_STOP = 12;
		private static final short MST_SET_VALUE = 20;
		private static final short MST_CALCULATE_VALUE = 21;
		private static final short MST_COMPARE_VALUE = 22;
		private static final short MST_IS_PLAYER = 30;
		private static final short MST_IS_PLAYING = 31;
		private static final short MST_IS_RACE = 32;
		private static final short MST_GAME_NEXT = 41;
		private static final short MST_HAS_RESOURCE = 50;
		private static final short MST_REVISE_RESOURCE = 51;
		private static final short MST_UPGRADED = 52;
		private static final short MST_UPGRADE = 53;
		private static final short MST_HAS_UNIT = 54;
		private static final short MST_HAS_POPULATION = 55;
		private static final short MST_BLOCK = 56;
		private static final short MST_PLAYER_ARRIVED = 57;
		private static final short MST_PLAYER_CORRUPTED = 58;
		private static final short MST_SQUAD = 60;
		private static final short MST_EXISTS = 61;
		private static final short MST_NAME = 62;
		private static final short MST_ABILITY = 63;
		private static final short MST_FOCUS = 64;
		private static final short MST_SELECTED = 65;
		private static final short MST_SELECT = 66;
		private static final short MST_MOTION = 67;
		private static final short MST_EFFECT = 68;
		private static final short MST_DESINATION_EFFECT = 69;
		private static final short MST_TARGET_EFFECT = 70;
		private static final short MST_DESTINATION_REGION = 71;
		private static final short MST_TARGET_REGION = 72;
		private static final short MST_COMMAND = 73;
		private static final short MST_DESTINATION_COMMAND = 74;
		private static final short MST_TARGET_COMMAND = 75;
		private static final short MST_MOVE_DESTINATION = 76;
		private static final short MST_MOVE_TARGET = 77;
		private static final short MST_COMPARE_DEGREE = 78;
		private static final short MST_REVISE_DEGREE = 79;
		private static final short MST_ARRIVED = 80;
		private static final short MST_CORRUPTED = 81;
		private static final short MST_ATTRACT = 82;
		private static final short MST_KILL_COUNT = 83;
		private static final short MST_SHOW = 90;
		private static final short MST_TIMER = 91;
		private static final short MST_RANDOM = 92;
		private static final short MST_LOCK = 93;
		private static final short MST_MOVE_SCREEN_DESTINATION = 100;
		private static final short MST_MOVE_SCREEN_TARGET = 101;
		private static final short MST_ZOOM_SCREEN = 102;
		private static final short MST_SPEECH = 103;
		private static final short MST_MESSAGE = 104;
		private static final short MST_UI = 105;
		private static final short MST_EVENT = 106;
		private static final short MST_GLOBAL_ANIMATION = 107;
		private static final short MST_DESTINATION_ANIMATION = 108;
		private static final short MST_TARGET_ANIMATION = 109;
		private static final short MST_REMOVE_ANIMATION = 110;
		private static final short MST_COLOR = 111;
		private static final short MST_GLOBAL_SOUND = 112;
		private static final short MST_DESTINATION_SOUND = 113;
		private static final short MST_TARGET_SOUND = 114;
		private static final short MST_BGM = 115;
		private static final short MST_SILENT = 116;

		/**
		 * Each UI mask is a single bit, so masks can be combined with OR and tested one flag at a
		 * time.
		 */
		private static final int UI_MASK_SELECTION_DISPLAY = 1;
		private static final int UI_MASK_COMMANDS = 2;
		private static final int UI_MASK_SCREEN_COMMAND = 4;
		private static final int UI_MASK_NUMBERINGS = 8;
		private static final int UI_MASK_NAVIGATION = 16;
		private static final int UI_MASK_SELECTION = 32;
		private static final int UI_MASK_TAB = 64;
		private static final int UI_MASK_MINIMAP = 128;
		private static final int UI_MASK_SCROLL = 256;
		private static final int UI_MASK_STATUS = 512;
		private static final int UI_MASK_CONTROL_BOX = 1024;
		private static final int UI_MASK_MENU = 2048;

		private DialogLayer.OnSelectListener onSelectGameEnd = new DialogLayer.OnSelectListener()
		{
			public void onSelect(DialogLayer d)
			{
				// A selection of 0 or less finishes the game result. Any other choice only closes
				// the dialog.
				if(d.selection() <= 0)
					processGameResult();
				else
					d.removeFromParent(true);
			}
		};
		/* 광고 관련 함수 */
		private Advertisement _admobLayer;
		private Button admobExitBtn;
		private OnDrawListener onDrawAdmobFunc = new OnDrawListener()
		{
			public void onDraw(Layer l, Graphics g)
			{
				Point center = l.center();
				g.scale(0.8f, 0.8f);
				g.drawImage(BaseData.sharedData.images[29], center, 5);
			}
		};
		
		private OnTouchesListener onTouchesAdmobFunc = new OnTouchesListener()
		{
			public void onTouches(Layer l)
			{
				// Closing the ad removes both the ad and its exit button.
				_admobLayer.removeFromParent(true);
				admobExitBtn.removeFromParent(true);
			}
		};
		
		private NetworkDelegate networkDelegate = new NetworkDelegate()
		{
			public void receiveRoomChat(int common, boolean team, String user, String chat)
			{
				// The sender's slot may hold no player. In that case the color is -1.
				Player player = Map._sharedMap._players[common];
				String s;
				int color = player != null ? player._color.intValue() : -1;
				// Team chat uses message 21 and all chat uses message 15, both with the same
				// arguments.
				if(team)
					s = String.format(BaseData.sharedData.messages[21], color, user, -1, chat);
				else
					s = String.format(BaseData.sharedData.messages[15], color, user, -1, chat);
				Map._sharedMap.pushMessage(s, true);
				// A chat record uses the same layout as a command record: the frame, a -2 marker,
				// the formatted text, then the -1 end byte. It is stamped with the current
				// _serverFrame, so it sits between the commands of that step.
				_globalCommandBuffer.writeInt(_serverFrame);
				_globalCommandBuffer.writeByte((byte)-2);
				_globalCommandBuffer.writeString(s);
				_globalCommandBuffer.writeByte((byte)-1);
			}
			public void receiveExitRoom()
			{
			}
			public void receiveMessage(String user) 
			{
				Map._sharedMap.pushMessage(user, true);
			}
			public void receiveNotifyExitRoom(int slot, String user) 
			{
				Player player = Map._sharedMap._players[slot];
				int color = -1;
				if(player != null && player.playing())
				{
					// Only a player who is still playing gets a -3 record with its slot. The slot
					// is cast to a byte, so it must fit in one byte.
					_globalCommandBuffer.writeInt(_serverFrame);
					_globalCommandBuffer.writeByte((byte)-3);
					_globalCommandBuffer.writeByte((byte)slot);
					_globalCommandBuffer.writeByte((byte)-1);
					color = player._color.intValue();
				}
				// A player who has already stopped playing still gets the leave message, but with
				// color -1.
				if(player != null)
				{
					String s = String.format(BaseData.sharedData.messages[15], color, player._name, -1765889, BaseData.sharedData.messages[5]);
					Map._sharedMap.pushMessage(s, true);
				}
			}
			// Each server step moves _serverFrame forward by FRAME_PER_SERVER_STEP (4 frames),
			// even when the step carries no command. At 20 frames per second that is 5 steps per
			// second. An empty step writes no record, so the global buffer only holds frames that
			// had input.
			public void receiveCommand(Buffer command)
			{
				if(command.remaining() != 0)
				{
					// Record layout is the frame as an int, the command bytes, then a -1 byte that
					// ends the record.
					_globalCommandBuffer.writeInt(_serverFrame);
					_globalCommandBuffer.writeBuffer(command);
					_globalCommandBuffer.writeByte((byte)-1);
				}
				_serverFrame += FRAME_PER_SERVER_STEP;
			}
			public void receiveLatency()
			{
				// Either a latency reply or a reconnect ends the latency wait.
				_latencyWaiting = false;
			}
			public void receiveWait(String[] names, int max)
			{
				view().addLayer(new GameWaitingLayer(names, max));
				// While the waiting layer is shown, a null command request is sent.
				Battlenet.requestCommand(null);
			}
			public void receiveWakeup()
			{
				view().removeLayers("GameWaitingLayer", true);
			}
			public void receivePause(int code, String name)
			{
				// Only code 0 pauses the game and names the player. Any other code just shows
				// message 14 and leaves _paused as it is.
				if(code == 0)
				{
					String s = String.format(GameData.sharedData.messages[13], name);
					Map._sharedMap.pushMessage(s, true);
					_paused = true;
				}
				else
					Map._sharedMap.pushMessage(GameData.sharedData.messages[14], true);
			}
			public void receiveResume(String name)
			{
				String s = String.format(GameData.sharedData.messages[15], name);
				Map._sharedMap.pushMessage(s, true);
				_paused = false;
			}
			public void receiveReconnect()
			{
				_latencyWaiting = false;
			}

			public void receiveHostExit()
			{
				// The dialog is named WaitingResultLayer so it can be found by name, and its
				// choice goes to onSelectGameEnd.
				DialogLayer dl = new DialogLayer(BaseData.sharedData.messages[37], 1);
				dl.setName("WaitingResultLayer");
				dl.setSelectListener(onSelectGameEnd);
				view().addLayer(dl);
			}
		};
		private	Layer.OnDrawListener onDrawIcon = new Layer.OnDrawListener()
		{
			public void onDraw(Layer l, Graphics g)
			{
				Point p = l.center();
				GameObject go;

				g.drawImage(GameData.sharedData.images[3], p, 5);
				Object tag = l.tag();
				// A grouped icon draws its last unit with the group size as the count. A single
				// unit draws with a count of 1.
				if(tag instanceof List)
				{
					List list = (List)tag;
					go = (GameObject)list.get(list.size() - 1);
					go.drawIcon(g, p, list.size());
				}
				else if(tag != null)
				{
					go = (GameObject)tag;
					go.drawIcon(g, p, 1);
				}
				// The highlight is a reference comparison with the current subselection.
				if(tag == Map._sharedMap._control.subselection())
				{
					g.setColor(Color.White);
					g.drawImage(GameData.sharedData.images[4], p, 5);
				}
			}
		};
		private	Layer.OnTouchesListener onTouchesEndedIcon = new Layer.OnTouchesListener()
		{
			public void onTouches(Layer l)
			{
				_tabAction = true;
				_dragging = false;
				switch(_controlState)
				{
				// While a map setting is pending (pause, resume, lock or next), icon touches are
				// ignored.
				case CST_MAP_SETTING_PAUSE:
				case CST_MAP_SETTING_RESUME:
				case CST_MAP_SETTING_LOCK:
				case CST_MAP_SETTING_NEXT:
					return;
				}
				// In tab mode, a grouped icon expands the selection to its units and a single unit
				// shrinks the selection to that unit. Otherwise the touch toggles the subselection
				// on and off.
				if(_tab)
				{
					Object t = l.tag();
					if(t instanceof List)
						Map._sharedMap._control.expandSelection((List)t);
					else if(t != null)
						Map._sharedMap._control.contractSelection((GameObject)t);
				}
				else
				{
					Object tag = l.tag();
					if(Map._sharedMap._control.subselection() == tag)
						Map._sharedMap._control.setSubselection(null);
					else if(tag != null)
						Map._sharedMap._control.setSubselection(tag);
				}
				// Any unit-location target is released so it does not stay pinned after the
				// selection changes.
				if(_unitLocation != null)
				{
					_unitLocation.releaseTarget();
					_unitLocation = null;
				}
				_controlState = CST_NONE;
			}
		};
		private	Layer.OnTouchesListener onTouchesCancelledIcon = new Layer.OnTouchesListener()
		{
			public void onTouches(Layer l)
			{
				switch(_controlState)
				{
				case CST_MAP_SETTING_PAUSE:
				case CST_MAP_SETTING_RESUME:
				case CST_MAP_SETTING_LOCK:
				case CST_MAP_SETTING_NEXT:
					return;
				}
				// A cancelled touch fades the icon out. Its units leave the selection in
				// onStateChangedIcon once the transition ends.
				l.setTransition(224);
				l.setStateChangedListener(onStateChangedIcon);
				l.removeFromParent(true);
			}
		};
		private	Layer.OnStateChangedListener onStateChangedIcon = new Layer.OnStateChangedListener()
		{
			public void onStateChanged(Layer l)
			{
				// The selection is only changed after the removal transition reaches state 0.
				// Clearing the tag stops a later state change from removing the same units again.
				if(l.state() == 0)
				{
					Object tag = l.tag();
					if(tag instanceof List)
					{
						// This loops over a copy of the list, so removeSelection can change the
						// tag's list without breaking the loop.
						Iterator it = new ArrayList((List)tag).iterator();
						while(it.hasNext())
						{
							Map._sharedMap._control.removeSelection((GameObject)it.next());
						}
						Map._sharedMap._control.endSelection(_localCommandBuffer);
						l.setTag(null);
					}
					else
					{
						GameObject go = (GameObject)tag;
						if(go != null)
						{
							Map._sharedMap._control.removeSelection(go);
							Map._sharedMap._control.endSelection(_localCommandBuffer);
							l.setTag(null);
						}
					}
					l.setStateChangedListener(null);
				}
			}
		};
		private	Layer.OnDrawListener onDrawNavigation = new Layer.OnDrawListener()
		{
			public void onDraw(Layer l, Graphics g)
			{
				Point p = l.center();
				// The background image is drawn mirrored around the icon center. The second
				// scale(-1, 1) undoes the flip before the unit icon is drawn.
				g.translate(p.x, p.y);
				g.scale(-1, 1);
				g.drawImage(GameData.sharedData.images[3], 0.0f, 0.0f, 5);
				g.scale(-1, 1);

				// The origin is already translated to the center, so the icon is drawn at (0, 0).
				p = new Point();
				Object tag = l.tag();
				if(tag instanceof List)
				{
					List list = (List)tag;
					// An empty group draws only the background.
					if(!list.isEmpty())
					{
						GameObject go = (GameObject)list.get(list.size() - 1);
						go.drawIcon(g, p, list.size());
					}
				}
				else
				{
					GameObject go = (GameObject)tag;
					go.drawIcon(g, p, 1);
				}
			}
		};
		private	Layer.OnTouchesListener onTouchesBeganNavigation = new Layer.OnTouchesListener()
		{
			public void onTouches(Layer l)
			{
				List navigation = Map._sharedMap._control.navigation();
				if(navigation != null && uiEnabled(UI_MASK_SELECTION))
				{
					switch(_controlState)
					{
					case CST_MAP_SETTING_PAUSE:
					case CST_MAP_SETTING_RESUME:
					case CST_MAP_SETTING_LOCK:
					case CST_MAP_SETTING_NEXT:
						return;
					}
					if(_unitLocation != null)
					{
						_unitLocation.releaseTarget();
						_unitLocation = null;
					}
					// The first touch on a navigation icon only arms CST_NAVIGATION, and the next
					// touch selects. When only one navigation entry exists, it selects on the
					// first touch.
					if(_controlState == CST_NAVIGATION || navigation.size() == 1)
					{
						// The selection is cleared before selectNavigation, so the result is
						// exactly the touched entry.
						Map._sharedMap._control.clearSelection();
						Map._sharedMap._control.selectNavigation(l.tag());
						Map._sharedMap._control.endSelection(_localCommandBuffer);
						_controlState = CST_NONE;
					}
					else
						_controlState = CST_NAVIGATION;
				}
			}
		};
	}
