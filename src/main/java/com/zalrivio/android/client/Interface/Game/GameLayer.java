/*
 * Runs one match on screen, whether a live offline or networked game, a replay or a loaded save,
 * by ticking every 0.05 s through onTimeout. Each tick advances touch timers, scrolls the camera,
 * executes game frames and rebuilds the HUD layers. All local input and network traffic end up in
 * _globalCommandBuffer as frame-stamped records: an int frame, then player-prefixed records closed
 * by a byte -1. parseCommand feeds these records into the shared Map one frame at a time, so
 * offline play, network play, replays and saves all run the same command log. The map's trigger
 * bytecode is interpreted by processMapSetting through the mst handlers, which share _mapState,
 * _controlState and _controlSeq to suspend and resume scripted waits. Saves and replays are that
 * log prefixed by the header written by save and read back by load, so seeking rebuilds the map
 * and fast-forwards through the recorded commands.
 */
package com.zalrivio.android.client.Interface.Game;

import android.util.Log;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.TerrainData;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Game.Control.CommandStatus;
import com.zalrivio.android.client.Game.Control.Control;
import com.zalrivio.android.client.Game.Control.Observer;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Animation;
import com.zalrivio.android.client.Game.Map.Event;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.client.Game.Object.Destination;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Game.State.CampaignState;
import com.zalrivio.android.client.Game.State.CustomGameState;
import com.zalrivio.android.client.Game.State.GameState;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.Slot;
import com.zalrivio.android.client.Room.StandAloneSlotUser;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.graphics.GraphicsQueue;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.ImagePoint;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.types.Touch;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import junit.framework.Assert;

/**
 * In-game UI layer: minimap, command buttons, numbering slots, the tab button, menus and the
 * replay clock. The touch handlers drive _controlState.
 *
 * Hosts one running game. Each constructor builds it from a different source: a room, a replay
 * file, a save slot, a standalone map or a campaign.
 *
 * Screen layer for a running game or replay: builds the in-game HUD, registers for network
 * messages, and tears everything down when its state becomes 1.
 *
 * The in-game layer. It renders the map, objects, vision shading and overlays, or a progress
 * spinner while _seekFrame is nonzero.
 *
 * Touch-driven map control plus a trigger interpreter. Each mst handler reads its operands from
 * the trigger buffer in a fixed order, so any reordering of reads desynchronizes every later
 * field.
 *
 * Runs the map's scenario triggers one pass per call. It parks them in wait states while speech,
 * messages, animations, scrolls or screen colors play out.
 */
public class GameLayer extends Layer
{	
			/**
			 * Opcode 40 ends the match from a trigger; processMapSetting hands it to mstGameEnd
			 * and returns at once, so no later instruction of that pass runs and the interpreter
			 * stack is left as it was.
			 */
			private static final short MST_GAME_END = 40;
		/**
		 * processNetworkGame uses the same value as a literal: once more than 10 received frames
		 * are waiting to be run locally, a latency report is sent, unless one is already pending
		 * or the starvation counter is still being worked down.
		 */
		private static final int MIN_LATENCY = 10;			/* 최소 지연 */
		/**
		 * Screen caption set by trigger message type 3. It is drawn centred near the top with a
		 * one-pixel black shadow until a trigger replaces it, a replay seek rebuilds the map or
		 * the scene changes.
		 */
		String _mapMessage;									/* 맵 메시지 */
		/**
		 * The global buffer holds the whole match as records of an int frame, player-prefixed
		 * commands and a -1 terminator; a replay or loaded save also starts with the header that
		 * load consumes. The local buffer collects this device's input until processGame appends
		 * it to the log offline or sends it to the server online.
		 */
		Buffer _globalCommandBuffer, _localCommandBuffer;	/* 전체 명령 저장 버퍼, 지역 입력 명령 저장 버퍼 */
		/**
		 * True while the tab button is held. It makes taps add to the selection, lets a finger
		 * drag select a rectangle, makes numbering slots store the selection instead of recalling
		 * it, and keeps target mode open for more targets.
		 */
		boolean _tab;										/* 탭 상태 */
		/**
		 * The tab press clears this flag and every other touch sets it; if it is still false when
		 * the tab is released, the tab was tapped on its own and the selection is cleared.
		 */
		boolean _tabAction;									/* 탭 동작 여부 */
		/**
		 * Set once a drag selection has cleared the previous selection, so later updates of the
		 * same drag only add objects instead of clearing again.
		 */
		boolean _dragging;									/* 드래그 여부 */
		/**
		 * While true, processGame runs no frames, although queued map messages still execute, and
		 * most touch handlers ignore input. Offline it is toggled by the menu or the replay pause
		 * button; online it follows the server's pause and resume notices.
		 */
		boolean _paused;									/* 일시중지 여부 */
		/**
		 * Camera velocity in map units per tick: the momentum left by a finger scroll, or the
		 * fixed step of a trigger-driven scroll while _autoScroll is counting.
		 */
		float _dx, _dy;										/* 이동 거리 */
		/**
		 * In network games, the frame up to which server steps have arrived, raised by four per
		 * step; local frames run only while below it. In a replay it is the recording's last
		 * frame, where playback stops.
		 */
		int _serverFrame;									/* 서버 프레임 */
		/**
		 * One of the CST values, compared as literals throughout. States 7 to 10 belong to
		 * scripted waits, and most touch handlers return early while one of those is active.
		 */
		int _controlState;									/* 컨트롤 상태 */
		/**
		 * Index 0 to 8 of the command button being pressed, waiting for a target or placing a
		 * building.
		 */
		int _selectedCommand;								/* 선택된 명령 */
		/**
		 * _controlSeq counts ticks: upward for the long-press test in states 1 and 3, downward for
		 * trigger waits in states 7 and 9. _dummyCommandSeq counts ticks since anything was sent,
		 * so an empty command goes out after more than 20.
		 */
		int _controlSeq, _dummyCommandSeq;					/* 컨트롤 시퀀스, 더미 명령 시퀀스 */
		/**
		 * Toggled by the view button to show or hide the replay panel or the observer menu.
		 */
		boolean _viewMenuOpened;							/* 시야 메뉴 열림 여부 */
		/**
		 * Building placement ghost used in state 5. It retains its target, so every path that
		 * drops it calls releaseTarget before clearing the field.
		 */
		UnitLocation _unitLocation;							/* 유닛 위치 */
		/**
		 * Fixed pools created in readyToStart, sized 10 selection icons, 8 navigation entries, 4
		 * numbering slots and 9 command buttons; validateLayers attaches or detaches them each
		 * tick instead of creating new layers.
		 */
		Layer[] _iconLayer,									/* 아이콘 레이어 */
				_navigationLayer,							/* 내비게이션 레이어 */
				_numberingLayer,							/* 번호 레이어 */
				_commandLayer;								/* 명령 레이어 */

		/**
		 * Single HUD layers. _showViewLayer and _observerMenuLayer are created only when the
		 * control's index is negative, and _replayLayer only when replaying, so the others test
		 * them for null before use.
		 */
		Layer _selectionLayer,								/* 선택 레이어 */
			_commandDescriptionLayer,						/* 명령 설명 레이어 */
			_tabLayer,										/* 탭 레이어 */
			_minimapLayer,									/* Minimap layer */
			_showMenuLayer,									/* Show menu layer */
			_showViewLayer,									/* 시야 보기 레이어 */
			_replayLayer,									/* 리플레이 레이어 */
			_seekCancelLayer,								/* Seek cancel layer */
			_observerMenuLayer;								/* 관찰자 메뉴 레이어 */
		/**
		 * Offscreen target the map is rendered into before it is composited onto the layer, which
		 * lets the cloaking pass resample pixels that were already drawn.
		 */
		RootImage _screenImage;								/* 화면 이미지 */
		Graphics _screenGraphics;							/* 화면 그래픽 */
		/**
		 * Tint applied to the composited map image; trigger opcode 111 starts a fade to a new
		 * colour and onTimeout animates it once per tick.
		 */
		ScreenColor _screenColor;							/* 화면 색상 */
		/**
		 * Top of the trigger call stack; null means the next pass starts again at procedure 0,
		 * instruction 0.
		 */
		MapState _mapState;									/* 맵 상태 */
		MapSpeech _mapSpeech;								/* 맵 말풍선 */
		/**
		 * 0 while the match runs. Any other value stops trigger processing, picks the end dialog
		 * text and is handed to the result screen.
		 */
		int _gameResult;									/* 게임 결과 */
		/**
		 * Remaining ticks of a trigger-driven scroll. While it is nonzero, finger scrolling and
		 * minimap touches are ignored.
		 */
		int _autoScroll;									/* 자동 스크롤 */
		/**
		 * Target scale of a scripted zoom, approached in steps of 0.05 per tick; 0 means no
		 * scripted zoom is in progress.
		 */
		float _autoZoom;									/* 자동 확대/축소 */
		/**
		 * Screen-to-map scale, kept between 0.5 and 1 by pinching. At 0.75 the 480 by 320 view
		 * shows 640 by about 427 map units.
		 */
		float _zoom;										/* 확대 비율 */
		GameChatLayer _gameChatLayer;						/* 게임 채팅 레이어 */
		
		/**
		 * Counts ticks in which the local simulation had no server frames to run. Once frames are
		 * queued again it is worked down by one per tick before another latency report may be
		 * sent, and reaching 40 posts a warning.
		 */
		int _serverLatency;									/* 서버 지연 */
		/**
		 * Written by trigger opcode 105. Each set UI_MASK bit hides or disables that part of the
		 * interface, so 0 leaves everything enabled.
		 */
		int _uimask;										/* UI 마스크 */
		/**
		 * True from sending a latency report until the server's latency reply or a reconnect, so
		 * at most one report is outstanding.
		 */
		boolean _latencyWaiting;							/* 지연 대기 여부 */
		/**
		 * 0 in a live game; otherwise the replay speed, which is the number of frames run per
		 * tick: 1, 2, 4 or 8.
		 */
		int _replaying;
		GameState _gameState;
		/**
		 * Frame being fast-forwarded to after loading a save or seeking a replay; 0 when no seek
		 * runs. While nonzero, onDraw shows the progress spinner instead of the map and touches on
		 * the map are ignored.
		 */
		int _seekFrame;

		/**
		 * One call frame of the trigger interpreter: mstCall pushes a new frame for the called
		 * procedure, and a procedure that runs off its end or hits a return pops back to prev.
		 */
		private class MapState												/* 맵 상태 */								
		{
			/**
			 * Index into Map._sharedMap._triggers[proc]; handlers either add one to it or set it
			 * to a jump target read from their operands.
			 */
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
		 * Control states compared as literals in the handlers: 0 idle, 1 a map touch that may
		 * become a tap, long press or drag, 2 a drag selection, 3 a command button held, 4
		 * choosing a command target, 5 placing a building, 6 the navigation list expanded.
		 */
		private static final int CST_NONE = 0;
		private static final int CST_BEGAN = 1;
		private static final int CST_DRAG = 2;
		private static final int CST_COMMAND_BEGAN = 3;
		private static final int CST_TARGET_COMMAND = 4;
		private static final int CST_BUILD_COMMAND = 5;
		private static final int CST_NAVIGATION = 6;
		/**
		 * States 7 to 10 belong to trigger waits: 7 waits for a touch or 200 ticks, 8 waits for
		 * the skip to return through the command log, 9 counts down a lock, and 10 tells the
		 * suspended instruction that its wait is over.
		 */
		private static final int CST_MAP_SETTING_PAUSE = 7;
		private static final int CST_MAP_SETTING_RESUME = 8;
		private static final int CST_MAP_SETTING_LOCK = 9;
		private static final int CST_MAP_SETTING_NEXT = 10;

		/**
		 * Same starting scale that readyToStart assigns to _zoom.
		 */
		private static final float DEFAULT_ZOOM = 0.75f;
		/**
		 * Ticks without traffic after which processNetworkGame sends an empty command to both
		 * transports.
		 */
		private static final int DUMMY_COMMAND_SEQ = 20;
		/**
		 * Delay between onTimeout ticks. One tick runs at most one game frame outside fast replay
		 * and seeking, which gives the 20 frames per second used for clock displays and trigger
		 * timers.
		 */
		public static final float FRAME_DELAY = 0.05f;
		public static final byte FRAME_PER_SECOND = 20;
		/**
		 * Each server step received by receiveCommand lets the local game run this many more
		 * frames, so one step covers 0.2 s of play.
		 */
		public static final byte FRAME_PER_SERVER_STEP = 4;
		/**
		 * 0x40000, the size passed when the room, standalone and campaign constructors create an
		 * empty command log.
		 */
		private static final int GLOBAL_COMMAND_CAPACITY = 262144;
		private static final int LOCAL_COMMAND_CAPACITY = 4096;
		/**
		 * Ticks, 0.5 s, that a map touch or command button must be held before it counts as a long
		 * press in processControlState.
		 */
		private static final int LONG_CLICK_WAITING = 10;
		/**
		 * Ticks, 10 s, that a speech, blocking message or waiting animation stays before the
		 * script continues by itself.
		 */
		private static final int MAP_SETTING_WAITING = 200;
		/**
		 * Largest backlog a single latency report may carry; 40 frames is 2 s.
		 */
		private static final int MAX_LATENCY = 40;
		/**
		 * Upper bound for the replay speed, which the faster button doubles from 1.
		 */
		private static final int MAX_REPLAY_SPEED = 8;
		/**
		 * Navigation entries shown at once, matching the pool size and the limit applied in
		 * validateLayers.
		 */
		public static final byte MAX_VISIBLE_NAVIGATION = 8;
		/**
		 * Selection icons shown at once, laid out in two rows of five.
		 */
		public static final byte MAX_VISIBLE_SELECTION = 10;
		/**
		 * Upper and lower pinch zoom limits applied in onTouchesMoved.
		 */
		private static final float MAX_ZOOM = 1.0f;
		private static final float MIN_ZOOM = 0.5f;

		/**
		 * Trigger opcodes, the first byte of each instruction. processMapSetting switches on the
		 * same values as literals, and each handler then reads its own operand layout from the
		 * rest of the instruction.
		 */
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
		 * Bits tested by uiEnabled; a set bit in _uimask turns that part off. For example a mask
		 * of 3072 (2048 + 1024) hides the menu buttons, tab and minimap while the command buttons
		 * still work.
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

		/**
		 * Shared by the end-of-game and host-exit dialogs: a selection of 0 or less moves on to
		 * the result screen, any other choice only closes the dialog and play continues.
		 */
		private DialogLayer.OnSelectListener onSelectGameEnd = new DialogLayer.OnSelectListener()
		{
			public void onSelect(DialogLayer d)
			{
				if(d.selection() <= 0)
					processGameResult();
				else
					d.removeFromParent(true);
			}
		};
		/* 광고 관련 함수 */
		private Advertisement _admobLayer;
		/**
		 * Narrow button at the right edge, drawn with a scaled-down image; tapping it removes both
		 * the ad and the button itself.
		 */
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
				_admobLayer.removeFromParent(true);
				admobExitBtn.removeFromParent(true);
			}
		};
		
		/**
		 * Callbacks from whichever transport is active. Chat, exits and command steps are appended
		 * to _globalCommandBuffer stamped with _serverFrame, so each takes effect at the same
		 * frame on every device and again in recordings and saves.
		 */
		private NetworkDelegate networkDelegate = new NetworkDelegate()
		{
			public void receiveRoomChat(int common, boolean team, String user, String chat)
			{
				// common is used as the sender's player index; when that slot has no player, the
				// formatted line gets colour -1.
				Player player = Map._sharedMap._players[common];
				String s;
				int color = player != null ? player._color.intValue() : -1;
				if(team)
					s = String.format(BaseData.sharedData.messages[21], color, user, -1, chat);
				else
					s = String.format(BaseData.sharedData.messages[15], color, user, -1, chat);
				Map._sharedMap.pushMessage(s, true);
				// Logging the chat as a -2 record lets replays show it again; live play skips the
				// record in parseFrameCommand because the line was already pushed here.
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
				// A -3 record is logged only for a player still playing, so player.exit() runs at
				// the same frame everywhere; the notice below is shown for any existing player,
				// with colour -1 if they had already left.
				if(player != null && player.playing())
				{
					_globalCommandBuffer.writeInt(_serverFrame);
					_globalCommandBuffer.writeByte((byte)-3);
					_globalCommandBuffer.writeByte((byte)slot);
					_globalCommandBuffer.writeByte((byte)-1);
					color = player._color.intValue();
				}
				if(player != null)
				{
					String s = String.format(BaseData.sharedData.messages[15], color, player._name, -1765889, BaseData.sharedData.messages[5]);
					Map._sharedMap.pushMessage(s, true);
				}
			}
			public void receiveCommand(Buffer command)
			{
				// A server step carries the commands for the frame stamped here. An empty step
				// logs nothing but still advances _serverFrame by four; with _serverFrame 40,
				// commands are stamped 40 and the game may then run up to frame 44.
				if(command.remaining() != 0)
				{
					_globalCommandBuffer.writeInt(_serverFrame);
					_globalCommandBuffer.writeBuffer(command);
					_globalCommandBuffer.writeByte((byte)-1);
				}
				_serverFrame += FRAME_PER_SERVER_STEP;
			}
			public void receiveLatency()
			{
				_latencyWaiting = false;
			}
			public void receiveWait(String[] names, int max)
			{
				// The server reports stalled players: a waiting panel lists them and one empty
				// command is sent at once; the panel sends another each second while it counts
				// down.
				view().addLayer(new GameWaitingLayer(names, max));
				Battlenet.requestCommand(null);
			}
			public void receiveWakeup()
			{
				view().removeLayers("GameWaitingLayer", true);
			}
			public void receivePause(int code, String name)
			{
				// Code 0 means a player paused the game and freezes play for everyone; any other
				// code only posts a notice without pausing.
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
				// A reconnect ends any pending latency wait, so a new report can be sent when the
				// backlog calls for it.
				_latencyWaiting = false;
			}

			public void receiveHostExit()
			{
				// The host has left: a one-button dialog leads to the result screen through
				// onSelectGameEnd.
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
				// Icon tags are either one GameObject or a List of objects grouped together; a
				// list draws its last object with the list size as the count badge, and the tag
				// equal to the current subselection gets a highlight frame.
				Point p = l.center();
				GameObject go;

				g.drawImage(GameData.sharedData.images[3], p, 5);
				Object tag = l.tag();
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
				// With the tab held, touching a grouped icon expands that group into the selection
				// and touching a single icon contracts the selection to that object; without the
				// tab the icon toggles as the subselection. Any placement ghost is dropped and the
				// state resets.
				_tabAction = true;
				_dragging = false;
				switch(_controlState)
				{
				case CST_MAP_SETTING_PAUSE:
				case CST_MAP_SETTING_RESUME:
				case CST_MAP_SETTING_LOCK:
				case CST_MAP_SETTING_NEXT:
					return;
				}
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
				// Sliding off an icon animates it out with transition 224; the actual deselection
				// waits for onStateChangedIcon, which runs once the removal has finished.
				switch(_controlState)
				{
				case CST_MAP_SETTING_PAUSE:
				case CST_MAP_SETTING_RESUME:
				case CST_MAP_SETTING_LOCK:
				case CST_MAP_SETTING_NEXT:
					return;
				}
				l.setTransition(224);
				l.setStateChangedListener(onStateChangedIcon);
				l.removeFromParent(true);
			}
		};
		private	Layer.OnStateChangedListener onStateChangedIcon = new Layer.OnStateChangedListener()
		{
			public void onStateChanged(Layer l)
			{
				// Runs when the icon reaches state 0 after its removal: its objects leave the
				// selection and endSelection records the change in the local command buffer. The
				// list is iterated through a copy so the loop stays valid even if removeSelection
				// alters that list. The tag is cleared so later draws show an empty slot.
				if(l.state() == 0)
				{
					Object tag = l.tag();
					if(tag instanceof List)
					{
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
				// Draws the background mirrored by scaling x by -1, restores the scale, then draws
				// the icon at the translated origin; an empty list draws only the background.
				Point p = l.center();
				g.translate(p.x, p.y);
				g.scale(-1, 1);
				g.drawImage(GameData.sharedData.images[3], 0.0f, 0.0f, 5);
				g.scale(-1, 1);

				p = new Point();
				Object tag = l.tag();
				if(tag instanceof List)
				{
					List list = (List)tag;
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
				// Needs a navigation list and selection enabled. With a single entry, or when the
				// list is already expanded in state 6, the touched entry's tag replaces the
				// selection; otherwise the first touch only expands the list, which validateLayers
				// then spreads 45 pixels apart instead of 10.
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
					if(_controlState == CST_NAVIGATION || navigation.size() == 1)
					{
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

	/*
	 * Minimap
	 */
	private OnDrawListener onDrawMinimap = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			//Draw minimap
			graphics.drawImage(Map._sharedMap._minimapImage, layer.bounds());
			
			//Draw observing area
			Rect r = screen();
			// Map size in map units is tiles times 32, so xr converts map units to minimap pixels:
			// a 64-tile wide map on the 83-pixel minimap gives 83 / 2048, about 0.04, and the view
			// rectangle is scaled by it.
			float xr = layer.width() / (Map._sharedMap._width * 32);
			float yr = layer.height() / (Map._sharedMap._height * 32);
			r.x *= xr;
			r.y *= yr;
			r.width *= xr;
			r.height *= yr;
			
			graphics.setColor(Color.ui(-96));
			graphics.drawRect(r, false);
			
			//Draw events
			Event event = Map._sharedMap._events;
			byte[][] animation = GameData.sharedData.animations[5];
			byte[] a;
			// Events hold tile coordinates, so the scale for drawing them is per tile rather than
			// per map unit.
			xr = layer.width() / Map._sharedMap._width;
			yr = layer.height() / Map._sharedMap._height;
			while (event != null) {
				graphics.setColor(event.color);
				a = animation[event.seq];
				graphics.drawAnimation(a, GameData.sharedData.images, event.ix * xr, event.iy * yr);
				event = event.next;
			}
		}
	};
	
	private OnTouchesListener onTouchesBeganMinimap = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// Inverse of the drawing scale: on a 64-tile map, a touch at x 41.5 of the 83-pixel
			// minimap scrolls to 41.5 * 64 * 32 / 83 = 1024, the map's centre. Momentum is cleared
			// so the view stops there; minimap mask 128 or a running auto-scroll blocks the jump.
			_tabAction = true;
			if (uiEnabled(128) && _autoScroll == 0) {
				Point pt = ((Touch) layer.touches().get(0)).point(layer);
				
				float ix = pt.x * Map._sharedMap._width * 32.0f / layer.width();
				float iy = pt.y * Map._sharedMap._height * 32.0f / layer.height();
				Map._sharedMap._control.setScroll(ix, iy);
				_dx = 0.0f;
				_dy = 0.0f;
			}
		}
	};
	
	private OnTouchesListener onTouchesMovedMinimap = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// Dragging across the minimap keeps recentring the view under the finger with the same
			// conversion as the initial touch.
			if (uiEnabled(128) && _autoScroll == 0) {
				Point pt = ((Touch) layer.touches().get(0)).point(layer);
				
				float ix = pt.x * Map._sharedMap._width * 32.0f / layer.width();
				float iy = pt.y * Map._sharedMap._height * 32.0f / layer.height();
				Map._sharedMap._control.setScroll(ix, iy);
			}
		}
	};
	
	/*
	 * Command
	 */
	private OnDrawListener onDrawCommand = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			// Buttons are tagged 0 to 8, and commandStatus supplies that slot's command for the
			// current tab state; a slot without data draws nothing. Types 0 and 1 draw a plain
			// icon, 2 and 4 a unit icon with its costs and population, 3 the next upgrade level's
			// icon and costs.
			int n = layer.tagAsInt();
			CommandStatus cs = Map._sharedMap._control.commandStatus(n, _tab, false);
			
			if (cs.data != null) {
				Point pt = layer.center();
				
				graphics.drawImage(GameData.sharedData.images[5], pt, 5);
		
				// A disabled command is drawn at half brightness, and the colour is reset to white
				// after the costs.
				if (cs.enabled == false) {
					graphics.setColor(Color.l(0.5f));
				}
				
				switch (cs.data.type) {
				case 0:
				case 1:
					graphics.drawImage(GameData.sharedData.icons[cs.data.value], 3.0f, pt.y, 4);
					
					break;

				case 2:
				case 4:
					GameData.UnitData unit = GameData.sharedData.units[cs.data.value];
					
					graphics.drawImage(GameData.sharedData.icons[unit.icon], 3.0f, pt.y, 4);
					
					// Costs are drawn right-aligned in rows at y 4, 14 and 24, each only when
					// nonzero, through drawCommandValue.
					if (unit.resources[0] != 0) {
						drawCommandValue(graphics, unit.resources[0], Color.ui(-1587871489), layer.width() - 4, 4);
					}
					
					if (unit.resources[1] != 0) {
						drawCommandValue(graphics, unit.resources[1], Color.ui(1165623551), layer.width() - 4, 14);
					}
					
					if (unit.population != 0) {
						drawCommandValue(graphics, unit.population, Color.ui(6131199), layer.width() - 4 - 6, 24);
					}
					
					Log.v("SHAWN", "11111111111111111111111111111111111111111111111111111111111111DATA::" + (int) unit.resources[0]);
					break;
					
				case 3:
					int level = ((Player)Map._sharedMap._control).upgradeLevel(cs.data.value);
					
					// Nothing is drawn when the upgrade is already at its last level.
					if (level < GameData.sharedData.upgrades[cs.data.value].length) {
						GameData.UpgradeData upgrade = GameData.sharedData.upgrades[cs.data.value][level];
						
						graphics.drawImage(GameData.sharedData.icons[upgrade.icon], 3.0f, pt.y, 4);
						
						if (upgrade.resources[0] != 0) {
							drawCommandValue(graphics, upgrade.resources[0], Color.ui(-6160129), layer.width() - 4, 4);
						}
						
						if (upgrade.resources[1] != 0) {
							drawCommandValue(graphics, upgrade.resources[1], Color.ui(1807548671), layer.width() - 4, 14);
						}
					}
					
					break;
				}
				
				graphics.setColor(Color.White);
				// cs.doing adds an overlay while the command is in progress.
				if (cs.doing) {
					graphics.drawImage(GameData.sharedData.images[6], pt, 5);
				}
				// While this button's command waits for a target or placement (states 4 and 5), a
				// highlight loops by taking the animation frame at the game frame modulo the
				// animation length.
				switch (_controlState) {
				case 4:
				case 5:
					if (_selectedCommand == n) {
						byte[][] animation = GameData.sharedData.animations[0];
						byte[] a = animation[Map._sharedMap._frame % animation.length];
						
						graphics.drawAnimation(a, GameData.sharedData.images, pt);
					}
					break;
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesBeganCommand = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// Ignored while paused. With the description open, touching another button moves it
			// there and touching the same one closes it; touching the button whose target or
			// placement mode is active cancels that mode. Otherwise, outside trigger waits, the
			// press starts state 3 and processControlState opens the description if it is held for
			// 10 ticks.
			_tabAction = true;
			_dragging = false;
			if (_paused == false) {
				int n = layer.tagAsInt();
				
				if (_unitLocation != null) {
					_unitLocation.releaseTarget();
					_unitLocation = null;
				}
				
				if (_commandDescriptionLayer.parent() != null) {
					if (n != _selectedCommand) {
						showCommandDescription(n);
					}
					else {
						_commandDescriptionLayer.removeFromParent(true);
					}
				}
				else if (_controlState == 4 && _selectedCommand == n) {
					_controlState = 0;
				}
				else if (_controlState == 5 && _selectedCommand == n) {
					_controlState = 0;
				}
				else {
					switch (_controlState) {
					case 7:
					case 8:
					case 9:
					case 10:
						break;
						
					default:
						_selectedCommand = (byte)n;
						_controlSeq = 0;
						_controlState = 3;
						break;
					}
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedCommand = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// Only a press released before the long-press threshold, still in state 3, executes.
			// Type 4 enters building placement, types 0, 2 and 3 run immediately, type 1 waits for
			// a map target; a disabled command just resets the state.
			if (_controlState == 3) {
				int n = layer.tagAsInt();
				CommandStatus cs = Map._sharedMap._control.commandStatus(n, _tab, true);

				if (cs.enabled) {
					switch (cs.data.type) {
					case 4:
					{
						GameData.UnitData unitData = GameData.sharedData.units[cs.data.value];
						
						//Check building area
						int ix = Math.min(Math.max(Map.isoX(Map._sharedMap._control.x()), unitData.width), Map._sharedMap._width - 1);
						// The ghost starts at the view centre in tiles, clamped so the building's
						// footprint fits: with width 3 on a 64-tile map, ix stays between 3 and
						// 63.
						int iy = Math.min(Math.max(Map.isoY(Map._sharedMap._control.y()), unitData.height), Map._sharedMap._height - 1);
						_unitLocation = new UnitLocation(cs.data.value, cs.unit, (Player)Map._sharedMap._control, ix, iy);
						_unitLocation.retainTarget();
						// The view recentres on the ghost so the player sees where it will be
						// placed.
						Map._sharedMap._control.setScroll(_unitLocation.x(), _unitLocation.y());
						_controlState = 5;
					}
						break;
						
					case 0:
					case 2:
					case 3:
						Map._sharedMap._control.command(n, null, _tab, _localCommandBuffer);
						_controlState = 0;
						break;
						
					case 1:
						_controlState = 4;
						break;
					}
				} else {
					_controlState = 0;
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesCancelledCommand = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// Only an unfinished press is cancelled; a command already in target or placement mode
			// keeps its state.
			if (_controlState == 3) {
				_controlState = 0;
			}
		}
	};

	/*
	 * Numbering
	 */
	private OnDrawListener onDrawNumbering = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			Point pt = layer.center();
			
			graphics.translate(pt.x, pt.y);
			graphics.scale(-1.0f, 1.0f);
			graphics.drawImage(GameData.sharedData.images[3], 0.0f, 0.0f, 5);
			graphics.scale(-1.0f, 1.0f);
			
			// Shows the first unit of the focus player's group for this slot with the group size
			// as the count; an empty group, or no focus player, draws only the mirrored
			// background.
			Player p = Map._sharedMap._control.focusPlayer();
			if (p != null) {
				List<Unit> units = p._numberings[layer.tagAsInt()];
				
				if (units.size() != 0) {
					units.get(0).drawIcon(graphics, new Point(), units.size());
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesBeganNumbering = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			_tabAction = true;
			_dragging = false;
			// Ignored while paused. With the tab held the slot stores the current selection;
			// otherwise, when selection is allowed and no trigger wait is active, it selects the
			// stored group.
			if (_paused == false) {
				int n = layer.tagAsInt();
				
				if (_tab) {
					Map._sharedMap._control.setNumbering(n, _localCommandBuffer);
				}
				else if (uiEnabled(32)) {
					switch (_controlState) {
					case 7:
					case 8:
					case 9:
					case 10:
						break;
						
					default:
						Map._sharedMap._control.selectNumbering(n, _localCommandBuffer);
						break;
					}
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesCancelledNumbering = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			_tabAction = true;
			_dragging = false;
			// Sliding off a numbering slot animates it out, and onStateChangedNumbering clears
			// that group once the removal has completed.
			if (_paused == false) {
				layer.setTransition(224);
				layer.setStateChangedListener(onStateChangedNumbering);
				layer.removeFromParent(true);
			}
		}
	};
	
	private OnStateChangedListener onStateChangedNumbering = new OnStateChangedListener() {
		
		public void onStateChanged(Layer layer) {
			// Clears the group of the slot that just finished its removal animation and detaches
			// the listener so a later removal of the same layer does not clear it again.
			if (layer.state() == 0) {
				int n = layer.tagAsInt();
				
				Map._sharedMap._control.clearNumbering(n, _localCommandBuffer);
				layer.setStateChangedListener(null);
			}
		}
	};
	
	/*
	 * Main tab
	 */
	private OnDrawListener onDrawTab = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			// Shows the held image while the tab is down.
			graphics.drawImage(GameData.sharedData.images[(_tab)? 2 : 1], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganTab = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// Starts a new tab gesture with _tabAction false; any other touch before release marks
			// the gesture as used.
			if (!_paused && uiEnabled(64)) {
				_tabAction = false;
				_tab = true;
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedTab = new OnTouchesListener() {

		@Override
		public void onTouches(Layer layer) {
			// A drag in progress is applied first and then falls through into the default branch,
			// which resets the state and drops the placement ghost; a tab tapped on its own clears
			// the selection. Trigger wait states are left untouched.
			if (!_paused && uiEnabled(64)) {
				switch (_controlState) {
				case 2:
					dragControl(touch().firstPoint(GameLayer.this), touch().point(GameLayer.this));	

				default:
					if (!_tabAction && uiEnabled(32)) {
						Map._sharedMap._control.clearSelection();
						Map._sharedMap._control.endSelection(_localCommandBuffer);
					}
					
					if (_unitLocation != null) {
						_unitLocation.releaseTarget();
						_unitLocation = null;
					}
					
					_controlState = 0;
					break;
					
				case 7:
				case 8:
				case 9:
				case 10:
					break;
				}

				_tabAction = false;
				_tab = false;
			}
		}
	};
	
	private OnTouchesListener onTouchesCancelledTab = new OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			// A cancelled tab drops the placement ghost and the control state, except during
			// trigger waits, without touching the selection.
			if (!_paused && uiEnabled(64)) {
				switch (_controlState) {
				case 7:
				case 8:
				case 9:
				case 10:
					break;
					
				default:
					if (_unitLocation != null) {
						_unitLocation.releaseTarget();
						_unitLocation = null;
					}
					
					_controlState = 0;
					break;
				}
				
				_tabAction = false;
				_tab = false;
			}
		}
	};
	
	/*
	 * Command description
	 */
		
	private OnDrawListener onDrawCommandDescription = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			// Title at the top, then for unit and upgrade commands a row of cost icons with
			// values, each item 40 pixels wide, then the wrapped description. v starts at 21,
			// below the title, and moves down 16 when a cost row is drawn.
			GameData.CommandData cmddata = (GameData.CommandData)layer.tag();
			int w, v = 21;
			
			graphics.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
			graphics.drawRoundRect(layer.bounds(), 5.0f, true);
			graphics.setColor(Color.White);
			
			graphics.drawString(cmddata.name, 5.0f, 5.0f);
		
			switch (cmddata.type) {
			case 2:
			case 4:
			{
				GameData.UnitData unit = GameData.sharedData.units[cmddata.value];

				w = 5;
				if (unit.resources[0] != 0) {
					graphics.drawImage(GameData.sharedData.images[12], w, v, 12.0f, 12.0f);
					drawCommandValue(graphics, unit.resources[0], Color.ui(-1587871489), w + 12 + 2 + 18, v + 2);
					w += 40;
				}
				if (unit.resources[1] != 0) {
					graphics.drawImage(GameData.sharedData.images[13], w, v, 12.0f, 12.0f);
					drawCommandValue(graphics, unit.resources[1], Color.ui(1165623551), w + 12 + 2 + 18, v + 2);
					w += 40;
				}
				if (unit.population != 0) {
					graphics.drawImage(GameData.sharedData.images[14], w, v, 12.0f, 12.0f);
					drawCommandValue(graphics, unit.population, Color.ui(6131199), w + 12 + 2 + 18, v + 2);
				}
				v += 16;
			}
				break;
				
			case 3:
			{
				int level = ((Player)Map._sharedMap._control).upgradeLevel(cmddata.value);
				
				if (level < GameData.sharedData.upgrades[cmddata.value].length) {
					GameData.UpgradeData upgrade = GameData.sharedData.upgrades[cmddata.value][level];

					w = 5;
					if (upgrade.resources[0] != 0) {
						graphics.drawImage(GameData.sharedData.images[12], w, v, 12.0f, 12.0f);
						drawCommandValue(graphics, upgrade.resources[0], Color.ui(-1587871489), w + 12 + 2 + 18, v + 2);
						w += 40;
					}
					if (upgrade.resources[1] != 0) {
						graphics.drawImage(GameData.sharedData.images[13], w, v, 12.0f, 12.0f);
						drawCommandValue(graphics, upgrade.resources[1], Color.ui(1165623551), w + 12 + 2 + 18, v + 2);
					}
					v += 16;
				}
			}
				break;
			}
			
			graphics.drawFormatString(cmddata.description, 5.0f, v,
					layer.width() - 10, layer.height() - v - 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganCommandDescription = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			layer.removeFromParent(true);
		}
	};
	
	/*
	 * Ingame menu
	 */
	private OnDrawListener onDrawShowMenu = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			// Swaps to the pressed image while the button is touched.
			graphics.drawImage(GameData.sharedData.images[44 + ((layer.touching())? 1 : 0)], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganShowMenu = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// Opens the in-game menu above everything else in the view.
			final EAGLView view = view();
			
			view.addLayer(new GameMenuLayer());
		}
	};

	/*
	 * View menu
	 */
		
	private OnDrawListener onDrawShowView = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			graphics.drawImage(GameData.sharedData.images[46 + ((layer.touching())? 1 : 0)], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganShowView = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// In replays the view button shows the replay panel; for an observer in a live game it
			// shows the observer menu to the left of the view button. Closing removes whichever of
			// the two is shown.
			_viewMenuOpened = !_viewMenuOpened;
			if (_viewMenuOpened) {
				if (_replayLayer != null) {
					addLayer(_replayLayer);
				}
				else if (_observerMenuLayer != null) {
					_observerMenuLayer.setFrame(width() - 70 - 56 - _observerMenuLayer.width(), 65, _observerMenuLayer.width(), _observerMenuLayer.height());
					addLayer(_observerMenuLayer);
				}
			}
			else {
				if (_replayLayer != null) {
					_replayLayer.removeFromParent(true);
				}
				if (_observerMenuLayer != null) {
					_observerMenuLayer.removeFromParent(true);
				}
			}			
		}
	};
	
	private OnDrawListener onDrawReplay = new OnDrawListener() {
		
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			graphics.setColor(Color.f(0.f, 0.f, 0.f, 0.5f));
			graphics.drawRoundRect(layer.bounds(), 6.0f, true);
			
			// Shows elapsed and total time at 20 frames per second plus the speed: frame 2450 of
			// 12000 prints 02:02 / 10:00 (1X).
			int csc = Map._sharedMap._frame / 20;	//Current frame in seconds
			int esc = _serverFrame / 20;	//End frame in seconds
			
			String s = String.format("%02d:%02d / %02d:%02d (%dX)", csc / 60, csc % 60, esc / 60, esc % 60, _replaying);
			graphics.setColor(Color.White);
			graphics.drawString(s, 10.0f, 18.0f, 4);
		}
	};

	private class MapLoadParam {
		/**
		 * Result of mapLoadParam: one Player per playing slot, by slot index, and the control
		 * object for this device.
		 */
		Player[] players;
		Control control;
	}

	public GameLayer(Room room) {
		// Each constructor first unloads menu content and data; onStateChanged reloads the menu
		// data when this layer goes away.
		Content.clear();

		MenuData.destroy();

		GameData.load(VersionData.sharedData.revision);

		// The room's shared seed is set before colours and races are drawn, so every peer resolves
		// random choices identically.
		GameRandom.setSeed(room._randomSeed);
		MapLoadParam mapLoadParam = mapLoadParam(room._slots, room.playerSlot());
		GameRandom.setSeed(GameRandom.seed());
		_gameState = new CustomGameState(room._mapContent._contentId);
		Map.load(_gameState, mapLoadParam.players, mapLoadParam.control);
		// Empty command log; network steps are appended from frame 0 on.
		_globalCommandBuffer = new Buffer(0x40000);
		readyToStart(true);
	}

	public GameLayer(String replayName) {
		Content.clear();

		MenuData.destroy();

		try {
			// A replay file is the command log with its save header; load reads the header,
			// rebuilds the map and returns the last frame, which becomes _serverFrame so playback
			// stops there. Playback starts at 1x.
			_globalCommandBuffer = new Buffer(replayName);
		} catch (IOException e) {
			// A missing or unreadable file fails the assertion.
			Assert.assertTrue(false);
		}

		_serverFrame = load();
		_replaying = 1;
		readyToStart(true);
	}

	public GameLayer(int saveId) {
		Content.clear();

		MenuData.destroy();

		// Save slots are files named by slot number; load rebuilds the map at frame 0 and the
		// saved frame becomes _seekFrame, so the first ticks fast-forward through the logged
		// commands before play continues.
		String fileName = String.format("save[%d].xmf", saveId);
		try {
			_globalCommandBuffer = new Buffer(FileSupport.existingResourcePath(fileName));
		} catch (IOException e) {
			Assert.assertTrue(false);
		}

		_seekFrame = load();
		_globalCommandBuffer.shrink();
		// false keeps the first trigger pass from showing message overlays or playing trigger
		// sounds while the game is still being fast-forwarded.
		readyToStart(false);
	}

	public GameLayer() {
		Content.clear();

		MenuData.destroy();

		GameData.load(VersionData.sharedData.revision);

		// Standalone games need no shared seed, so the clock seeds the generator before colours
		// and races are drawn.
		GameRandom.setSeed((int)System.currentTimeMillis());
		_gameState = new CustomGameState(65);
		Buffer mapBuffer;
		try {
			mapBuffer = _gameState.mapBuffer();
		} catch (IOException e) {
			mapBuffer = null;
			Assert.assertTrue(false);
		}

		// Skips the header's int and two strings to reach the slot table; this order must match
		// the map format.
		mapBuffer.readInt();
		mapBuffer.readString();
		mapBuffer.readString();
		Slot[] slots = mapBuffer.readObject1D(Slot.readSlot, null);
		Slot mySlot = null;
		// The first slot with control type 0 becomes this device's player with a standalone user;
		// if none exists, mapLoadParam receives null.
		for (Slot slot : slots) {
			if (slot._control == 0) {
				slot.setUser(new StandAloneSlotUser());
				mySlot = slot;
				break;
			}
		}
		MapLoadParam mapLoadParam = mapLoadParam(slots, mySlot);
		GameRandom.setSeed(GameRandom.seed());
		Map.load(_gameState, mapLoadParam.players, mapLoadParam.control);
		_globalCommandBuffer = new Buffer(0x40000);
		readyToStart(true);
	}

	public GameLayer(CampaignState campaignState) {
		Content.clear();

		MenuData.destroy();

		// The campaign state supplies the map and is also kept as _gameState for saves and the
		// result screen.
		_gameState = campaignState;

		GameData.load(VersionData.sharedData.revision);

		final int mapIndex = 0;
		Buffer mapBuffer;
		try {
			// Loads map 0 of the campaign; the slot setup then proceeds as in the standalone
			// constructor.
			mapBuffer = _gameState.mapBuffer(mapIndex, 1024);
		} catch (IOException e) {
			mapBuffer = null;
			Assert.assertTrue(false);
		}

		mapBuffer.readInt();
		mapBuffer.readString();
		mapBuffer.readString();
		Slot[] slots = mapBuffer.readObject1D(Slot.readSlot, null);
		Slot mySlot = null;
		for (Slot slot : slots) {
			if (slot._control == 0) {
				slot.setUser(new StandAloneSlotUser());
				mySlot = slot;
				break;
			}
		}
		MapLoadParam mapLoadParam = mapLoadParam(slots, mySlot);
		GameRandom.setSeed(GameRandom.seed());
		Map.load(_gameState, mapLoadParam.players, mapLoadParam.control);
		_globalCommandBuffer = new Buffer(0x40000);
		readyToStart(true);
	}

	private void createOffscreen() {
		// Allocates the render target at the device's screen size but projects the 480 by 320
		// layout onto it, so map drawing uses the same logical coordinates as the layers; an
		// existing target is kept.
		if (_screenImage == null) {
			int screenWidth = IEngine.screenWidth, screenHeight = IEngine.screenHeight;
			_screenImage = new RootImage(1, screenWidth, screenHeight);
			_screenGraphics = new Graphics(_screenImage);
			_screenGraphics.projection(480, 320, false);
		}
	}

	private void destroyOffscreen() {
		// Frees the graphics before the image it draws into; both may already be null.
		if (_screenGraphics != null) {
			_screenGraphics.dispose();
			_screenGraphics = null;
		}

		if (_screenImage != null) {
			_screenImage.dispose();
			_screenImage = null;
		}
	}

	private Layer.OnDrawListener onDrawReplayProgress = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// The bar fills in proportion to frame / _serverFrame. While touched, a line follows
			// the finger to preview the target; on the 280-wide bar of a 12000-frame replay, x 140
			// previews frame 6000. Otherwise the line marks a seek in progress, and nothing more
			// is drawn when there is none.
			graphics.setColor(Color.ui(0x284e86ff));
			graphics.drawRect(layer.bounds(), false);

			graphics.setColor(Color.White);
			final Color startColor = Color.ui(0x3d5198ff);
			final Color endColor = Color.ui(0x619ce2ff);
			final float w = layer.width() - 4;
			graphics.drawVerticalGradientRect(2, 2, w * Map._sharedMap._frame / _serverFrame, layer.height() - 4, startColor, endColor, true);

			final int seekFrame;
			if (layer.touching()) {
				seekFrame = (int)(_serverFrame * ((Touch)layer.touches().get(0)).point(layer).x / layer.width());
			} else {
				if (_seekFrame == 0) {
					return;
				}

				seekFrame = _seekFrame;
			}

			graphics.setColor(Color.White);
			final float x = 2 + ((layer.width() - 2) * seekFrame / _serverFrame);
			graphics.drawLine(x, 2, x, layer.height() - 2);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplayProgress = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			if (_unitLocation != null) {
				_unitLocation.releaseTarget();
				_unitLocation = null;
			}

			// Seeking sets _seekFrame from the release position. Backward seeks rebuild the map
			// and fast-forward from frame 0; forward seeks continue from the current frame. A seek
			// to the current frame ends at once because processGame stops when the frames match.
			_seekFrame = (int)(_serverFrame * layer.touch().point(layer).x / layer.width());

			// Seeking backwards replays the recorded commands from the start
			if (_seekFrame < Map._sharedMap._frame) {
				// Trigger, caption and speech state belong to the old map and are cleared before
				// it is destroyed and rebuilt.
				_mapState = null;
				_mapMessage = null;
				_mapSpeech = null;

				Map.destroy();

				// Rewinding to 0 puts the header back under the read position for load.
				_globalCommandBuffer.position(0);
				_serverFrame = load();
				_gameResult = 0;
				_controlState = 0;
			} else {
				switch (_controlState) {
				case 7:
				case 8:
				case 9:
				case 10:
					break;
				default:
					_controlState = 0;
				}
			}

			validateLayers();
		}
	};

	private Layer.OnDrawListener onDrawReplayObserver = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			final Point center = layer.center();
			final int touching = layer.touching() ? 1 : 0;
			graphics.drawImage(GameData.sharedData.images[58 + touching], center, 0x5);
			graphics.drawImage(GameData.sharedData.images[64], center, 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplayObserver = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Places the observer menu just under the right edge of the replay panel.
			_observerMenuLayer.setFrame(_replayLayer.x() + _replayLayer.width() - _observerMenuLayer.width(), _replayLayer.y() + _replayLayer.height() + 5, _observerMenuLayer.width(), _observerMenuLayer.height());
			addLayer(_observerMenuLayer);
		}
	};

	private Layer.OnDrawListener onDrawReplayFaster = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			final Point center = layer.center();
			final int touching = layer.touching() ? 1 : 0;
			graphics.drawImage(GameData.sharedData.images[58 + touching], center, 0x5);
			graphics.drawImage(GameData.sharedData.images[62], center, 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplayFaster = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Doubles the speed, 1, 2, 4, 8, and stops there.
			if (_replaying < 8) {
				_replaying <<= 1;
			}
		}
	};

	private Layer.OnDrawListener onDrawReplaySlower = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			final Point center = layer.center();
			final int touching = layer.touching() ? 1 : 0;
			graphics.drawImage(GameData.sharedData.images[58 + touching], center, 0x5);
			graphics.drawImage(GameData.sharedData.images[63], center, 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplaySlower = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Halves the speed down to 1, so _replaying never reaches 0, which would leave replay
			// mode.
			if (_replaying > 1) {
				_replaying >>= 1;
			}
		}
	};

	private Layer.OnDrawListener onDrawReplayPause = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			final Point center = layer.center();
			final int touching = layer.touching() ? 1 : 0;
			graphics.drawImage(GameData.sharedData.images[58 + touching], center, 0x5);
			graphics.drawImage(GameData.sharedData.images[60 + (_paused ? 1 : 0)], center, 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplayPause = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Pausing a replay only stops frames; drawing and messages continue.
			_paused = !_paused;
		}
	};

	private DialogLayer.OnSelectListener onSelectSaveConfirm = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer dialog) {
			// Overwrite confirmed: saves to the selected slot, reports success in a popup and
			// refreshes the list; any other choice only closes the dialog.
			if (dialog.selection() == 0) {
				GameBrowseLayer browse = (GameBrowseLayer)dialog.tag();
				Sound.sharedSound.playEffect(2, 1);
				
				// The control's index records which player this device controls; a negative index
				// reloads as an observer in load.
				final int userIndex = Map._sharedMap._control.index();
				final String resourcePath = FileSupport.fileResourcePath(String.format("save[%d].xmf", browse.selectedIndex()));
				if (save(Map._sharedMap._name, _gameState, Map._sharedMap._players, _globalCommandBuffer, Map._sharedMap._frame, userIndex, resourcePath)) {
					EAGLView view = view();
					view.addLayerAsPopup(new DialogLayer(GameData.sharedData.messages[33], 1));
				}

				browse.refreshItems();
			}

			dialog.removeFromParent(true);
		}
	};

	private GameBrowseLayer.OnSelectListener onSave = new GameBrowseLayer.OnSelectListener() {
		@Override
		public void onSelect(GameBrowseLayer browse) {
			final int saveIndex = browse.selectedIndex();
			final String resourcePath = FileSupport.fileResourcePath(String.format("save[%d].xmf", saveIndex));
			final EAGLView view = view();

			Sound.sharedSound.playEffect(2, 1);

			// An occupied slot asks before overwriting; an empty one is written at once.
			if (FileSupport.resourceExists(resourcePath)) {
				DialogLayer dialog = new DialogLayer(GameData.sharedData.messages[34], 2);
				dialog.setTag(browse);
				dialog.setSelectListener(onSelectSaveConfirm);
				view.addLayer(dialog);
			} else {
				final int userIndex = Map._sharedMap._control.index();
				if (save(Map._sharedMap._name, _gameState, Map._sharedMap._players, _globalCommandBuffer, Map._sharedMap._frame, userIndex, resourcePath)) {
					view.addLayer(new DialogLayer(GameData.sharedData.messages[33], 1));
				}

				browse.refreshItems();
			}
		}
	};

	private DialogLayer.OnSelectListener onSelectLoadConfirm = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer dialog) {
			// Load confirmed: the running game is torn down completely, network delegates
			// included, then the saved log is loaded into a fresh map and fast-forwarded to its
			// frame.
			if (dialog.selection() == 0) {
				Sound.sharedSound.playEffect(0, 1);
				readyToDestroy();
				// The seek to the saved frame runs only while the game is not paused.
				_paused = false;

				final GameBrowseLayer browse = (GameBrowseLayer)dialog.tag();
				final String resourcePath = FileSupport.fileResourcePath(String.format("save[%d].xmf", browse.selectedIndex()));
				try {
					_globalCommandBuffer = new Buffer(resourcePath);
				} catch (IOException e) {
					Assert.assertTrue(false);
				}
				_seekFrame = load();
				_globalCommandBuffer.shrink();

				readyToStart(false);

				validateLayers();

				browse.removeFromParent(false);
				dialog.removeFromParent(false);
			} else {
				dialog.removeFromParent(true);
			}
		}
	};

	private GameBrowseLayer.OnSelectListener onLoad = new GameBrowseLayer.OnSelectListener() {
		@Override
		public void onSelect(GameBrowseLayer browse) {
			int loadIndex = browse.selectedIndex();
			// Only an occupied slot asks for confirmation; touching an empty slot does nothing.
			if (browse.exists(loadIndex)) {
				Sound.sharedSound.playEffect(2, 1);

				DialogLayer dialog = new DialogLayer(GameData.sharedData.messages[35], 2);
				dialog.setTag(browse);
				dialog.setSelectListener(onSelectLoadConfirm);
				EAGLView view = view();
				view.addLayerAsPopup(dialog);
			}
		}
	};

	private Layer.OnDrawListener onDrawMapMessage = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// Full-screen overlay for message types 1 and 2: darkened background and the text
			// centred within a 20-pixel margin in the large font.
			graphics.setColor(Color.f(0, 0, 0, 0.5f));
			graphics.drawRect(layer.bounds(), true);

			graphics.setColor(Color.White);
			graphics.setFont(BaseData.sharedData.largeFont);
			String text = (String)layer.tag();
			graphics.drawFormatString(text, 20, 20, layer.width() - 40, layer.height() - 40, 0x5);
		}
	};

	private OnTouchesListener onTouchesBeganMapMessage = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Touching the overlay removes it and skips ahead exactly as a touch in state 7 would.
			layer.removeFromParent(true);
			resumeMapSetting();
		}
	};

	private Layer.OnDrawListener onDrawSeekCancel = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			Point center = layer.center();
			graphics.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], center, 0x5);

			graphics.setColor(Color.Black);
			graphics.drawString(BaseData.sharedData.messages[11], layer.center(), 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedSeekCancel = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// In a replay, cancelling only stops the fast-forward where it is. While loading a
			// save, it asks whether to leave for the main menu; that dialog checks every second
			// and closes itself once the seek has finished.
			if (_replaying != 0) {
				_seekFrame = 0;
			} else {
				DialogLayer dialog = new DialogLayer(GameData.sharedData.messages[36], 2);
				dialog.setSelectListener(onSelectSeekCancelConfirm);
				dialog.setTimeoutDuration(1);
				dialog.setTimeoutListener(onTimeoutSeekCancelConfirm);
				view().addLayerAsPopup(dialog);
			}
		}
	};

	private DialogLayer.OnSelectListener onSelectSeekCancelConfirm = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer dialog) {
			// Leaving replaces every layer with a random background and the main menu.
			if (dialog.selection() == 0) {
				EAGLView view = view();
				view.clearLayers(false);

				view.addLayer(new BackgroundLayer(IMath.randomWithRange(0, 2)));
				view.addLayer(new MenuLayer(false));
			}
		}
	};

	// Closes the confirmation once seeking has finished
	private Layer.OnTimeoutListener onTimeoutSeekCancelConfirm = new Layer.OnTimeoutListener() {
		@Override
		public void onTimeout(Layer layer) {
			// Once _seekFrame is back to 0 the load has finished, so the question no longer
			// applies.
			if (_seekFrame == 0) {
				layer.removeFromParent(true);
			}
		}
	};

  private void readyToStart(boolean onScreen) {
    // Builds the HUD for a game whose map is already loaded: the 0.05 s tick, the layer pools, the
    // optional replay and observer controls, network delegates, the offscreen target and the ad. A
    // trigger pass runs before the first tick so scripted setup is in place.
    setFrame(0, 0, 480, 320);
    setTimeoutDuration(0.05f);
    setMultiTouch(true);

    _tabLayer = new Layer();
    // Frames are in the 480 by 320 logical space: tab at the bottom left, minimap beside it,
    // selection panel along the bottom.
    _tabLayer.setFrame(0, 222, 60, 98);
    _tabLayer.setTouchesBeganListener(onTouchesBeganTab);
    _tabLayer.setTouchesEndedListener(onTouchesEndedTab);
    _tabLayer.setTouchesCancelledListener(onTouchesCancelledTab);
    _tabLayer.setDrawListener(onDrawTab);
    _tabLayer.setMultiTouch(true);
    
    _minimapLayer = new Layer();
    _minimapLayer.setFrame(66, 235, 83, 83);
    _minimapLayer.setDrawListener(onDrawMinimap);
    _minimapLayer.setTouchesBeganListener(onTouchesBeganMinimap);
    _minimapLayer.setTouchesMovedListener(onTouchesMovedMinimap);
    
    _selectionLayer = new Layer();
    _selectionLayer.setFrame(162, 258, 255, 62);
    
    // Icon frames are assigned in validateLayers from how many objects are selected.
    _iconLayer = new Layer[10];
    
    for(int i = 0; i < 10; ++i) {
      _iconLayer[i] = new Layer();
      _iconLayer[i].setTransitionDuration(0.2f);

      _iconLayer[i].setDrawListener(onDrawIcon);
      _iconLayer[i].setTouchesEndedListener(onTouchesEndedIcon);
      _iconLayer[i].setTouchesCancelledListener(onTouchesCancelledIcon);
    }

    int offset = 1;
    
    _commandLayer = new Layer[9];
    
    for(int i = 0; i < 9; ++i) {
      _commandLayer[i] = new Layer();
      _commandLayer[i].setTagAsInt(i);
      // Buttons stack down the right edge at y = 1 + 40 * i, each tagged with its slot index.
      _commandLayer[i].setFrame(421, offset, 58, 39);
      _commandLayer[i].setDrawListener(onDrawCommand);
      _commandLayer[i].setTouchesBeganListener(onTouchesBeganCommand);
      _commandLayer[i].setTouchesEndedListener(onTouchesEndedCommand);
      _commandLayer[i].setTouchesCancelledListener(onTouchesCancelledCommand);
      
      offset += 40;
    }
    
    _commandDescriptionLayer = new Layer();
    _commandDescriptionLayer.setTransition(33);
    _commandDescriptionLayer.setTransitionDuration(0.25f);
    _commandDescriptionLayer.setDrawListener(onDrawCommandDescription);
    _commandDescriptionLayer.setTouchesBeganListener(onTouchesBeganCommandDescription);
    
    offset = 1;
    
    int horizontalOffsetAdj = 1;
    
    _numberingLayer = new Layer[4];
    
    for(int i = 0; i < 4; ++i) {
      _numberingLayer[i] = new Layer();
      _numberingLayer[i].setTagAsInt(i);
      // Numbering slots stack down the left edge with the same spacing; their tags select the
      // group.
      _numberingLayer[i].setFrame(horizontalOffsetAdj, offset, 43, 39);
      _numberingLayer[i].setTransitionDuration(0.2f);    
      _numberingLayer[i].setDrawListener(onDrawNumbering);
      _numberingLayer[i].setTouchesBeganListener(onTouchesBeganNumbering);
      _numberingLayer[i].setTouchesCancelledListener(onTouchesCancelledNumbering);
      
      offset += 40;
    }
    
    _navigationLayer = new Layer[8];
    
    for(int i = 0; i < 8; ++i) {
      _navigationLayer[i] = new Layer();
      _navigationLayer[i].setDrawListener(onDrawNavigation);
      _navigationLayer[i].setTouchesBeganListener(onTouchesBeganNavigation);
    }
    
    _showMenuLayer = new Layer();
    _showMenuLayer.setTransition(8);
    _showMenuLayer.setTransitionDuration(0.25f);
    _showMenuLayer.setFrame(70, 0, 53, 24);
    _showMenuLayer.setDrawListener(onDrawShowMenu);
    _showMenuLayer.setTouchesBeganListener(onTouchesBeganShowMenu);
    
    // Replay panel: progress bar plus observer, faster, slower and pause buttons, shown through
    // the view button.
    if( _replaying != 0 ) {
      _replayLayer = new Layer();
      _replayLayer.setFrame(90, 30, 300, 70);
      _replayLayer.setTransition(40);
      _replayLayer.setTransitionDuration(0.25f);
      _replayLayer.setDrawListener(onDrawReplay);
      
      Layer replayProgressLayer = new Layer();
      
      replayProgressLayer.setFrame(10, 40, 280, 25);
      replayProgressLayer.setDrawListener(onDrawReplayProgress);
      replayProgressLayer.setTouchesEndedListener(onTouchesEndedReplayProgress);
      _replayLayer.addLayer(replayProgressLayer);
      
      Layer replayObserverLayer = new Layer();
      
      replayObserverLayer.setFrame(250, 5, 40, 29);
      replayObserverLayer.setDrawListener(onDrawReplayObserver);
      replayObserverLayer.setTouchesEndedListener(onTouchesEndedReplayObserver);
      _replayLayer.addLayer(replayObserverLayer);
      
      Layer replayFasterLayer = new Layer();
      
      replayFasterLayer.setFrame(210, 5, 40, 29);
      replayFasterLayer.setDrawListener(onDrawReplayFaster);
      replayFasterLayer.setTouchesEndedListener(onTouchesEndedReplayFaster);
      _replayLayer.addLayer(replayFasterLayer);
      
      Layer replaySlowerLayer = new Layer();
      
      replaySlowerLayer.setFrame(170, 5, 40, 29);
      replaySlowerLayer.setDrawListener(onDrawReplaySlower);
      replaySlowerLayer.setTouchesEndedListener(onTouchesEndedReplaySlower);
      _replayLayer.addLayer(replaySlowerLayer);

      Layer replayPauseLayer = new Layer();
      
      replayPauseLayer.setFrame(130, 5, 40, 29);
      replayPauseLayer.setDrawListener(onDrawReplayPause);
      replayPauseLayer.setTouchesEndedListener(onTouchesEndedReplayPause);
      _replayLayer.addLayer(replayPauseLayer);
    }
    
    // A negative control index means this device is an observer, which gets the view button and
    // the observer menu.
    if(Map._sharedMap._control.index() < 0) {
      _showViewLayer = new Layer();
      _showViewLayer.setTransition(8);
      _showViewLayer.setTransitionDuration(0.25f);
      _showViewLayer.setFrame(357, 0, 53, 24);
      _showViewLayer.setDrawListener(onDrawShowView);
      _showViewLayer.setTouchesBeganListener(onTouchesBeganShowView);
      _observerMenuLayer = new ObserverMenuLayer();
    }

    _gameChatLayer = new GameChatLayer();
    
    _seekCancelLayer = new Layer();
    _seekCancelLayer.setFrame(215, 280, 50, 30);
    _seekCancelLayer.setDrawListener(onDrawSeekCancel);
    _seekCancelLayer.setTouchesEndedListener(onTouchesEndedSeekCancel);
    
    // Registers the same delegate with both transports for the listed message codes;
    // readyToDestroy removes it from both.
    Bluetooth.addDelegate(networkDelegate, 
                          (short) 713, (short) 705, 
                          (short) 2001, (short) 2002, (short) 2005, (short) 2006, 
                          (short) 0, (short) 716);
    Battlenet.addDelegate(networkDelegate, 
                          (short) 713, (short) 705, 
                          (short) 1200, (short) 2001, (short) 2002, (short) 2003, (short) 2004, 
                          (short) 2005, (short) 2006, (short) 0);
    
    createOffscreen();
    
    _screenColor = new ScreenColor();
    _zoom = 0.75f;
    // Local input buffer; it is flushed every tick in processGame or processNetworkGame.
    _localCommandBuffer = new Buffer(4096);
    
    _controlState = 0;
    
    Player player = Map._sharedMap._control.focusPlayer();
    // Plays the focus player's race music, or a random race's when there is no focus player.
    Sound.sharedSound.playGameBGM(player != null ? player._race : IMath.randomWithRange(0, BaseData.sharedData.races.length - 2) );
    
    // Runs the first trigger pass now, with onScreen deciding whether it may show overlays and
    // play trigger sounds.
    processMapSetting(onScreen);
    
    // adMob
    _admobLayer = new Advertisement();
    // Ad slot at the top right with a narrow dismiss button at the right edge, both sliding in
    // after a delay.
    _admobLayer.setFrame(IEngine.screenWidth - IEngine.admobWidth - 30, 0, IEngine.admobWidth, 24);
    _admobLayer.setTransition(40);
    _admobLayer.setTransitionDuration (0.3f);
    _admobLayer.setTransitionLatency(0.70000005f);
    addLayer(_admobLayer);
    
    admobExitBtn = new Button();
    admobExitBtn.setTagAsInt(0);
    admobExitBtn.setFrame(width()-12, 0, 12, 50);
    admobExitBtn.setDrawListener(onDrawAdmobFunc);
    admobExitBtn.setTouchesEndedListener(onTouchesAdmobFunc);
    admobExitBtn.setTransition (40);
    admobExitBtn.setTransitionDuration (0.3f);
    admobExitBtn.setTransitionLatency(0.70000005f);
    addLayer(admobExitBtn);       
  }

  private void readyToDestroy() {
    // Reverses readyToStart: detaches every child without transitions, stops network callbacks,
    // drops layer and buffer references and frees the map and game data. State listeners are
    // removed first so detaching icons and numbering slots cannot run their deselection or
    // group-clearing callbacks.
    for (Layer layer:layers()) {
      layer.setStateChangedListener(null);
      layer.removeFromParent(false);
    }

    Battlenet.removeDelegate(networkDelegate);
    Bluetooth.removeDelegate(networkDelegate);

    _selectionLayer = null;

    _tabLayer = null;
    _minimapLayer = null;
    _showMenuLayer = null;
    _showViewLayer = null;
    _replayLayer = null;

    _commandLayer = null;
    _commandDescriptionLayer = null;
    _iconLayer = null;
    _numberingLayer = null;
    _navigationLayer = null;

    _gameChatLayer = null;
    _seekCancelLayer = null;

    _observerMenuLayer = null;

    destroyOffscreen();

    _screenColor = null;
    _unitLocation = null;

    _localCommandBuffer = null;
    _globalCommandBuffer = null;

    _gameState = null;
    _mapState = null;
    _mapMessage = null;

    _mapSpeech = null;

    Map.destroy();
    GameData.destroy();
  }

  private MapLoadParam mapLoadParam(Slot[] slots, Slot playerSlot) {
    // Turns slots into Player objects. Fixed colours are reserved first, then each random-colour
    // slot takes the next free colour after a random start, so no two playing slots share one. The
    // player built for playerSlot becomes the control; otherwise the device observes under that
    // slot's user name.
    boolean colorAvilibilities[] = new boolean[BaseData.sharedData.colors.length];

    for (Slot slot : slots) {
      // Only playing slots with a fixed colour reserve one before random colours are drawn.
      if ((slot != null) && slot.playing() && (slot.randomColor() == false)) {
        colorAvilibilities[slot._color] = true;
      }
    }
    MapLoadParam param = new MapLoadParam();
    param.players = new Player[slots.length];
    for (int i = 0; i < slots.length; ++i) {
      Slot slot = slots[i];
      if ((slot != null) && slot.playing()) {
        int color;

        if (slot.randomColor()) {
          // Start at a random color and take the next one that is still free
          color = GameRandom.random(0, BaseData.sharedData.colors.length - 1);
          // With 8 colours where 2 and 3 are fixed, a random start of 2 probes 3 and settles on 4,
          // which is then reserved for later slots.
          while (colorAvilibilities[color]) {
            color = (color + 1) % BaseData.sharedData.colors.length;
          }
          colorAvilibilities[color] = true;
        } else {
          color = slot._color;
        }

        int race;

        // Random races are drawn with races.length - 2 as the upper end, so the last race entry is
        // never drawn.
        if (slot.randomRace()) {
          race = GameRandom.random(0, BaseData.sharedData.races.length - 2);
        } else {
          race = slot._race;
        }

        Player player = null;

        // Control type 0 is a user slot named after its user; types 1 and 2 use the fixed name
        // messages[7] and differ only in the agent flag passed to Player.
        switch (slot._control) {
        case 0:
          player = new Player(i, slot._user.name(), race, slot._allience, slot._startingPointFixed, BaseData.sharedData.colors[color], false);
          if (slot == playerSlot) {
            param.control = player;
          }

          break;
        case 1:
          player = new Player(i, BaseData.sharedData.messages[7], race, slot._allience, slot._startingPointFixed, BaseData.sharedData.colors[color],
                              true);

          break;
        case 2:
          player = new Player(i, BaseData.sharedData.messages[7], race, slot._allience, slot._startingPointFixed, BaseData.sharedData.colors[color],
                              false);

          break;
        }

        param.players[i] = player;
      }
    }

    // playerSlot is dereferenced here, so callers must pass one whenever no player matched it.
    if (param.control == null) {
      param.control = new Observer(playerSlot._user.name());
    }
    return param;
  }

  private int load() {
    // Reads the header written by save in the same order, loads game data for the recorded
    // revision, rebuilds players and the control, seeds the generator and loads the map. The read
    // position is left at the first command record, and the header's frame count is returned.
    _globalCommandBuffer.readString(); // name
    _globalCommandBuffer.readString(); // date
    int revision = _globalCommandBuffer.readShort();
    GameData.load(revision);

    int contentId = _globalCommandBuffer.readInt();
    int stage = _globalCommandBuffer.readByte();
    int playerCount = _globalCommandBuffer.readLength();
    Player[] players = new Player[playerCount];

    for (int i = 0; i < playerCount; ++i) {
      if (_globalCommandBuffer.readBoolean()) {
        String name = _globalCommandBuffer.readString();
        boolean agent = _globalCommandBuffer.readBoolean();
        int race = _globalCommandBuffer.readByte();
        int allience = _globalCommandBuffer.readByte();
        boolean startingPointFixed = _globalCommandBuffer.readBoolean();
        // Colours are stored as packed ints and restored with Color.ui.
        Color color = Color.ui(_globalCommandBuffer.readInt());

        players[i] = new Player(i, name, race, allience, startingPointFixed, color, agent);
      }
    }

    int playerIndex = _globalCommandBuffer.readByte();

    GameRandom.setSeed(_globalCommandBuffer.readInt());
    Control control;
    // A negative stored index reloads as an observer without a name.
    if (playerIndex >= 0) {
      control = players[playerIndex];
    } else {
      control = new Observer(null);
    }

    int maxFrame = _globalCommandBuffer.readInt();

    // A negative stage marks a custom game; zero or more is a campaign stage.
    if (stage < 0) {
      _gameState = new CustomGameState(contentId);
    } else {
      CampaignState state = CampaignState.create(contentId);
      state._stage = stage;
      _gameState = state;
    }

    Map.load(_gameState, players, control);

    return maxFrame;
  }
    
  public static boolean save(String name, GameState gameState, Player[] players, Buffer data, int dataFrame, int playerIndex, String path) {
    // Writes a header and then the raw command log; loading replays every command from frame 0, so
    // the log alone rebuilds the game. 512 bytes of headroom cover the header. Returns the result
    // of writeFile.
    Buffer buffer = new Buffer(data.length() + 512);
    Calendar c = Calendar.getInstance();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String date = format.format(c.getTime());

    buffer.writeString(name);
    buffer.writeString(date);
    buffer.writeShort((short)VersionData.sharedData.revision);
    buffer.writeInt(gameState.contentId());
    buffer.writeByte((byte)gameState.stage());
    // Each slot gets a presence flag, so empty slots keep their index after reloading.
    buffer.writeLength(players.length);

    for (Player player : players) {
      if (player != null) {
        buffer.writeBoolean(true);
        buffer.writeString(player._name);
        buffer.writeBoolean(player.agent());
        buffer.writeByte((byte)player._race);
        buffer.writeByte((byte)player._allience);
        buffer.writeBoolean(player._startingPointFixed);
        buffer.writeInt(player._color.intValue());
      } else {
        buffer.writeBoolean(false);
      }
    }
	  
    // Stored as a byte; -1 for an observer survives the round trip through readByte.
    buffer.writeByte((byte)playerIndex);	  
    buffer.writeInt(GameRandom.seed());
    buffer.writeInt(dataFrame);
    // The whole log is copied from its start, including any records beyond dataFrame.
    buffer.write(data.data(), 0, data.length());
	  
    return buffer.writeFile(path);
  }
  
  public void onStateChanged() {
    // State 1 marks the layer being taken down; teardown reloads the menu data the constructors
    // released.
    if(state() == 1) {
      readyToDestroy();
      MenuData.load();
    }
  }
  
  public void onMessage(int msg, Object param) {
    // Message 0 restores game data, the map and the offscreen image; message 1 releases all three.
    switch(msg) {
    case 0:
      GameData.sharedData.activate();
      Map._sharedMap
        .activate(_gameState);
      createOffscreen();
      break;
    case 1:
      GameData.sharedData.deactivate();
      Map._sharedMap
        .deactivate();
      destroyOffscreen();
      break;
    }
  }
	 
  private Rect screen() {
    // Visible map rectangle: layer size divided by zoom, centred on the control's scroll position.
    // At zoom 0.5 centred on (1000, 600) it is x 520, y 280, 960 by 640.
    Rect screen = bounds();

    screen.width /= _zoom;
    screen.height /= _zoom;
	  
    screen.x = Map._sharedMap._control.x() - screen.width / 2;
    screen.y = Map._sharedMap._control.y() - screen .height / 2;
	  
    return screen;
  }
	  
  // Selects the objects of the highest selection order inside the dragged rectangle
  private void dragControl(Point start, Point end) {	
    // The first pass finds the highest selectionOrder among objects on fully visible tiles in the
    // rectangle, stopping early at 4; the second pass selects only marked objects with that order,
    // so a drag over several kinds keeps only the highest. Nothing changes when the area holds
    // nothing selectable.
    if(uiEnabled(32)) {      
      Rect screen = screen();
      // Screen points become map units by dividing by zoom and adding the view origin, then tile
      // indices clamped to the map.
      int six = Math.max(Map.isoX((int)(Math.min(start.x, end.x) / _zoom + screen.x)), 0);      
      int siy = Math.max(Map.isoX((int)(Math.min(start.y, end.y) / _zoom + screen.y)), 0);
      int dix = Math.min(Map.isoX((int)(Math.max(start.x, end.x) / _zoom + screen.x)), Map._sharedMap._width - 1);
      int diy = Math.min(Map.isoX((int)(Math.max(start.y, end.y) / _zoom + screen.y)), Map._sharedMap._height - 1);
      int existance = 0;
      
      scan:
      for(int iy = siy; iy <= diy; ++iy) {
        for(int ix = six; ix <= dix; ++ix) {
          Terrain terrain = Map._sharedMap.terrain(ix, iy);
          
          // Only fully visible tiles (_display 2) count, so objects on other tiles cannot be
          // drag-selected.
          if(terrain._display == 2) {
            for(Terrain.ObjectEntry current = terrain._objects; current != null; current = current.next) {
              int currentOrder = current.obj.selectionOrder(0xFF);
              
              if(currentOrder > existance) {
                existance = currentOrder;
                
                if(existance == 4) {
                  break scan;
                }
              }
            }
          }
        }
      }
      
      if(existance != 0) {
        if(!_dragging) {
          Map._sharedMap._control.clearSelection();
          
          _dragging = true;
        }
        
        // Unmarking first lets mark() admit each object once, even when it is listed on several
        // tiles.
        Map._sharedMap.unmarkObjects();
        
        for(int iy = siy; iy <= diy; ++iy) {
          for(int ix = six; ix <= dix; ++ix) {
            Terrain terrain = Map._sharedMap.terrain(ix, iy);
            
            if(terrain._display == 2) {
              for(Terrain.ObjectEntry current = terrain._objects; current != null; current = current.next) {
                if(current.obj.mark()) {
                  if(current.obj.selectionOrder(0xFF) == existance) {
                    Map._sharedMap._control.addSelection(current.obj);
                  }
                }
              }
            }
          }
        }
        
        // endSelection records the new selection in the local command buffer.
        Map._sharedMap._control.endSelection(_localCommandBuffer);
      }
    }
  }	  

	// Picks the object with the highest selection order on the terrain
	private GameObject selectOnTerrain(Terrain target, int dirmask) {
		// Returns null for tiles that are not fully visible. dirmask is passed on to
		// selectionOrder, and ties keep the first object found.
		GameObject rtn = null;
		if (target._display != 2)
			return rtn;

		int priority = 0;
		for (Terrain.ObjectEntry entry = target._objects, next; entry != null; entry = next) {
			next = entry.next;

			int newPriority = entry.obj.selectionOrder(dirmask);
			if (newPriority > priority) {
				priority = newPriority;
				rtn = entry.obj;
			}
		}

		return rtn;
	}

	private GameObject selectOnClick(int px, int py) {
		// Tries the tapped tile, then its eight neighbours in direction order. Each neighbour is
		// queried with the bit of the opposite direction, (dir + 4) % 8, because % binds tighter
		// than <<; dir 1 gives mask 1 << 5 = 32. If all eight miss, dir ends at 8 and null is
		// returned.
		int dir = 0;
		GameObject rtn = selectOnTerrain(Map._sharedMap.terrain(px, py), 0xff);
		if (rtn != null)
			return rtn;

		for (dir = 0; dir < 8; dir++) {
			int dx = px + Map.dirIsoX[dir];
			int dy = py + Map.dirIsoY[dir];

			if (dx < 0 || dy < 0 || dx >= Map._sharedMap._width
					|| dy >= Map._sharedMap._height)
				continue;

			rtn = selectOnTerrain(Map._sharedMap.terrain(dx, dy), 1 << (dir
					+ 4) % 8);
			if (rtn != null)
				break;
		}
		if (dir >= 8)
			return null;

		return rtn;
	}

	private void clickControl(boolean dbClick) {
		// Maps the first touch to a tile. With screen commands allowed, a command issued on the
		// object consumes the tap. Otherwise a controllable unit is selected, added with the tab
		// held, or, on a long press, every visible unit matching it is selected; other objects are
		// selected alone. An empty tile becomes a screen command to that destination.
		List<Touch> touchList = touches();
		if (touchList.isEmpty())
			return;

		Rect sref = screen();
		Point point = touchList.get(0).point(this);
		int px = Map.isoX((int) (point.x / _zoom + sref.x));
		int py = Map.isoY((int) (point.y / _zoom + sref.y));
		if (px < 0 || py < 0 || px >= Map._sharedMap._width
				|| py >= Map._sharedMap._height)
			return;

		GameObject obj = selectOnClick(px, py);
		if (obj != null) {
			// UI mask 4 blocks screen commands; selection may still happen below.
			if (uiEnabled(4)) {
				if (Map._sharedMap._control.screenCommand(_tab, obj, false,
						_localCommandBuffer))
					return;
			}

			if (uiEnabled(32)) {
				if (obj.compare(GameObject.MASK_UNIT)
						&& Map._sharedMap._control.isControllable((Unit) obj)) {
					if (!_tab)
						Map._sharedMap._control.clearSelection();

					// dbClick is true for a long press from processControlState and false for a
					// plain tap.
					if (dbClick) {
						// The area is the whole visible screen converted to tiles and clamped to
						// the map.
						int startX = (int) sref.x;
						int startY = (int) sref.y;
						int endX = (int) (sref.x + sref.width);
						int endY = (int) (sref.y + sref.height);

						int startIX = Math.max(Map.isoX(startX), 0);
						int startIY = Math.max(Map.isoY(startY), 0);
						int endIX = Math.min(Map.isoX(endX),
								Map._sharedMap._width - 1);
						int endIY = Math.min(Map.isoY(endY),
								Map._sharedMap._height - 1);

						Map._sharedMap.unmarkObjects();
						for (py = startIY; py <= endIY; py++) {
							for (px = startIX; px <= endIX; px++) {
								Terrain target = Map._sharedMap.terrain(px, py);
								if (target._display != 2)
									continue;

								for (Terrain.ObjectEntry entry = target._objects, next; entry != null; entry = next) {
									next = entry.next;

									// compare(obj) keeps units of the same kind as the tapped one,
									// and mark() prevents adding an object twice.
									if (entry.obj.mark()
											&& entry.obj.compare(obj))
										Map._sharedMap._control
												.addSelection(entry.obj);
								}
							}
						}
					} else
						Map._sharedMap._control.addSelection(obj);
				} else {
					// Objects that are not units this control can command are shown alone, even
					// with the tab held.
					Map._sharedMap._control.clearSelection();
					Map._sharedMap._control.addSelection(obj);
				}

				Map._sharedMap._control.endSelection(_localCommandBuffer);
			}
		} else if (uiEnabled(4)) {
			Destination target = new Destination(px, py);
			Map._sharedMap._control.screenCommand(_tab, target, false,
					_localCommandBuffer);
		}
	}

	private void decreaseScroll() {
		// Momentum decays by 20% per tick and stops below one unit: a 10-unit flick runs 8, 6.4,
		// 5.12 and so on, stopping after 11 ticks.
		if (_dx != 0) {
			_dx *= 0.8f;
			if (Math.abs(_dx) < 1)
				_dx = 0;
		}

		if (_dy != 0) {
			_dy *= 0.8f;
			if (Math.abs(_dy) < 1)
				_dy = 0;
		}
	}

	private void scroll() {
		// Applies _dx and _dy, clamped to 0 through the map size in map units; hitting an edge
		// cancels momentum on that axis only.
		float mapX = Map._sharedMap._control.x();
		float mapY = Map._sharedMap._control.y();

		boolean change = false;
		if (_dx != 0) {
			change = true;
			mapX += _dx;
			if (mapX < 0) {
				mapX = 0;
				_dx = 0;
			} else if (mapX > Map._sharedMap._width * 32) {
				mapX = Map._sharedMap._width * 32;
				_dx = 0;
			}
		}

		if (_dy != 0) {
			change = true;
			mapY += _dy;
			if (mapY < 0) {
				mapY = 0;
				_dy = 0;
			} else if (mapY > Map._sharedMap._height * 32) {
				mapY = Map._sharedMap._height * 32;
				_dy = 0;
			}
		}

		if (change)
			Map._sharedMap._control.setScroll(mapX, mapY);
	}

	private void processScroll() {
		// An auto-scroll moves by its fixed step every tick without the edge clamp and clears the
		// step when done; otherwise momentum decays and is applied only when no finger is down,
		// since onTouchesMoved scrolls directly. A scripted zoom from 0.75 to 0.5 takes 0.70,
		// 0.65, 0.60, 0.55 and then snaps to 0.5.
		if (_autoScroll > 0) {
			Map._sharedMap._control.setScroll(
					Map._sharedMap._control.x() + _dx,
					Map._sharedMap._control.y() + _dy);
			_autoScroll--;

			if (_autoScroll == 0) {
				_dx = 0;
				_dy = 0;
			}
		} else {
			decreaseScroll();
			if (!touching())
				scroll();
		}

		if (_autoZoom != 0) {
			if (_zoom > _autoZoom) {
				if (_zoom - 0.05f <= _autoZoom) {
					_zoom = _autoZoom;
					_autoZoom = 0;
				} else
					_zoom -= 0.05f;
			} else if (_zoom < _autoZoom) {
				if (_zoom + 0.05f >= _autoZoom) {
					_zoom = _autoZoom;
					_autoZoom = 0;
				} else
					_zoom += 0.05f;
			}
		}
	}

	private static boolean isPlayerIndex(int index) {
		// Guards the player table against out-of-range ids read from the log.
		return index >= 0 && index < Map._sharedMap._players.length;
	}

	private void parseFrameCommand() {
		Player player;
		while (true) {
			// Consumes one frame's records up to the -1 terminator: -2 chat, -3 a player's exit,
			// -4 a trigger skip, any other value a player index followed by that player's command,
			// parsed by Player.parseCommand. An out-of-range id stops reading without consuming
			// the rest of the frame.
			int playerId = _globalCommandBuffer.readByte();
			switch (playerId) {
			case -1:
				// end of this frame's commands
				return;
			case -2:
				// Chat was already shown live by receiveRoomChat, so only replays display it; live
				// play skips the string using its length prefix.
				if (_replaying != 0)
					Map._sharedMap.pushMessage(
							_globalCommandBuffer.readString(), true);
				else
					_globalCommandBuffer.skip(_globalCommandBuffer
							.readLength());
				break;
			case -3:
				int exitId = _globalCommandBuffer.readByte();
				if (!isPlayerIndex(exitId))
					break;
				player = Map._sharedMap._players[exitId];
				player.exit();
				if (_replaying != 0) {
					String message = String.format(
							BaseData.sharedData.messages[15],
							player._color.intValue(), player._name, -1765889,
							BaseData.sharedData.messages[5]);
					Map._sharedMap.pushMessage(message, true);
				}
				break;
			case -4:
				// The skip written by resumeMapSetting comes back here, on every peer and in
				// replays, so the suspended instruction finishes on the same frame everywhere.
				_controlState = 10;
				break;
			default:
				if (!isPlayerIndex(playerId))
					return;
				player = Map._sharedMap._players[playerId];
				player.parseCommand(_globalCommandBuffer);
				break;
			}
		}
	}

	private void parseCommand() {
		// Runs every record stamped with the current frame. If the next frame number belongs to a
		// later frame, the position steps back four bytes so it is read again next time; fewer
		// than four remaining bytes ends the loop.
		for (int frame; _globalCommandBuffer.remaining() >= 4;) {
			frame = _globalCommandBuffer.readInt();

			if (Map._sharedMap._frame != frame) {
				_globalCommandBuffer.position(_globalCommandBuffer.position() - 4);
				break;
			}

			parseFrameCommand();
		}
	}

	private void showCommandDescription(int index) {
		// Sizes the popup from the description wrapped at 190, at least 130 wide, plus 16 for the
		// title and 16 more for a cost row on types 2, 3 and 4, then places it left of the buttons
		// beside the pressed one. Index 3, type 2, text 60 high: frame height 102, y = min(40 * 3
		// + 2, 360 - 42 - 102) = 122.
		CommandStatus rtn = Map._sharedMap._control.commandStatus(index, _tab,
				false);
		if (rtn.data == null)
			return;

		Size sz = Graphics.formatStringSize(rtn.data.description,
				Graphics.DEFAULT_FONT, 190);
		if (sz.width < 130)
			sz.width = 130;
		sz.height += 16;

		switch (rtn.data.type) {
		case 2:
		case 3:
		case 4:
			sz.height += 16;
			break;
		}

		float x = 415 - (sz.width + 10);
		float y = Math.min(20 * 2 * index + 2, 360 - 42 - (sz.height + 10));

		_commandDescriptionLayer.setTag(rtn.data);
		_commandDescriptionLayer.setFrame(x, y, sz.width + 10, sz.height + 10);

		addLayer(_commandDescriptionLayer);
	}

	private void processControlState() {
		// Advances timed touch states each tick: after 10 ticks, state 1 becomes a long-press
		// selection and state 3 opens the command description. States 4 and 5 are cancelled when
		// the chosen command stops being enabled or changes kind, for example after the selection
		// changes; placement also follows a change of builder unit.
		switch (_controlState) {
		case 1:
			_controlSeq++;
			if (_controlSeq >= 10) {
				clickControl(true);
				_controlState = 0;
			}
			break;
		case 3:
			_controlSeq++;
			if (_controlSeq >= 10) {
				showCommandDescription(_selectedCommand);
				_controlState = 0;
			}
			break;
		case 4:
			CommandStatus rtn = Map._sharedMap._control.commandStatus(
					_selectedCommand, _tab, false);
			if (!rtn.enabled
					|| rtn.data.type != 1)
				_controlState = 0;
			break;
		case 5:
			rtn = Map._sharedMap._control.commandStatus(_selectedCommand, _tab,
					false);
			if (!rtn.enabled
					|| rtn.data.type != 4
					|| rtn.data.value != _unitLocation._index) {
				if (_unitLocation != null) {
					_unitLocation.releaseTarget();
					_unitLocation = null;
				}

				_controlState = 0;
			} else if (_unitLocation._unit != rtn.unit)
				_unitLocation._unit = rtn.unit;
			break;
		}
	}

	private void processGameExit() {
		// Leaving without a result records 5, or 7 in a replay, before the result screen is shown.
		if (_gameResult == 0) {
			_gameResult = _replaying != 0 ? 7 : 5;
		}

		processGameResult();
	}

	private void processGameResult() {
		// Leaves the network rooms in live games, sending the control's statistics, then replaces
		// every layer with a background and the result screen, which receives the command log and
		// game state.
		if (_replaying == 0) {
			Battlenet.requestExitRoom(Map._sharedMap._control.statistics());
			Bluetooth.requestExitRoom();
		}

		_admobLayer.removeFromParent(true);
		admobExitBtn.removeFromParent(true);
		GameResultLayer result = new GameResultLayer(
				_gameResult,
				_globalCommandBuffer,
				_gameState,
				_replaying != 0);

		EAGLView v = view();
		v.clearLayers(false);

		v.addLayer(new BackgroundLayer(3));
		v.addLayer(result);
	}

	private void processGameEnd(boolean surrend) {
		// Reports the result to the server in live games and shows an end dialog with text index
		// 26 or 19 plus _gameResult - 1; result 2 without surrender uses messages[20]. A surrender
		// dialog gets two buttons, otherwise one.
		if (_replaying == 0)
			Battlenet.requestGameResult(_gameResult);

		EAGLView v = view();
		if (v != null) {
			DialogLayer dialog = new DialogLayer(
					GameData.sharedData.messages[(surrend ? 26
							: 19)
							+ (_gameResult - 1)], surrend ? 2 : 1);
			dialog.setTransition(32);
			dialog.setSelectListener(onSelectGameEnd);

			v.addLayer(dialog);
		}
	}

	private void processNetworkGame() {
		// Sends pending local input, then runs one frame when the server has authorised frames
		// ahead. With more than 10 frames queued, it first works _serverLatency down to 0 and then
		// reports the backlog, clamped to 40. Being starved for 40 ticks posts a warning once.
		if (_localCommandBuffer.remaining() != 0) {
			Battlenet.requestCommand(_localCommandBuffer);
			Bluetooth.requestCommand(_localCommandBuffer);
			_localCommandBuffer.clear();

			_dummyCommandSeq = 0;
		}

		// With _serverFrame 60 and frame 45, 15 frames are queued, above the 10-frame threshold,
		// so a report of 15 goes out if none is pending and _serverLatency is 0.
		int timeDiff = _serverFrame - Map._sharedMap._frame;
		if (timeDiff <= 0) {
			// No authorised frame is available, so the simulation stands still this tick.
			_serverLatency++;
			if (_serverLatency == 40) {
				String message = GameData.sharedData.messages[38];
				Map._sharedMap.pushMessage(message, true);
			}
		} else {
			if (timeDiff > 10 && !_latencyWaiting) {
				if (_serverLatency != 0) {
					_serverLatency--;
				} else {
					if (timeDiff > 40) {
						timeDiff = 40;

						if (Map._sharedMap._frame >= 100) {
							String message = GameData.sharedData.messages[38];
							Map._sharedMap.pushMessage(message, true);
						}
					}

					Battlenet.requestLatency(timeDiff);
					Bluetooth.requestLatency(timeDiff);
					_dummyCommandSeq = 0;
					_latencyWaiting = true;
				}
			}

			// Exactly one frame runs per tick here, however many are queued.
			parseCommand();
			processMapSetting(true);
			Map._sharedMap.execute(true);
		}

		// An empty command goes out after more than 20 ticks without other traffic.
		if (++_dummyCommandSeq > 20) {
			Battlenet.requestCommand(null);
			Bluetooth.requestCommand(null);
			_dummyCommandSeq = 0;
		}
	}

	private void processGame() {
		// Seeking runs frames without sounds or overlays for up to 50 ms per tick and continues on
		// the next tick, so the spinner keeps drawing. Replays run _replaying frames per tick and
		// end with result 7 at _serverFrame. Offline games log local input and run one frame;
		// network games defer to processNetworkGame.
		if (!_paused) {
			if (_seekFrame != 0) {
				long startTime = System.currentTimeMillis();

				while (Map._sharedMap._frame != _seekFrame) {
					long endTime = System.currentTimeMillis();
					// seek in batches so that a single tick stays short
					if ((endTime - startTime) < 50.0f) {
						parseCommand();
						processMapSetting(false);
						Map._sharedMap.execute(false);
					} else {
						Map._sharedMap.executeMessages();
						return;
					}
				}

				// The target is reached, so seeking ends; validateLayers restores the HUD on this
				// tick.
				_seekFrame = 0;
			} else if (_replaying != 0) {
				for (int i = 0; i < _replaying; i++) {
					if (Map._sharedMap._frame < _serverFrame) {
						parseCommand();
						processMapSetting(true);
						Map._sharedMap.execute(true);
					} else {
						if (_gameResult == 0) {
							_gameResult = 7;
							processGameEnd(true);
						}

						break;
					}
				}
			} else {
				switch (Network.networkType()) {
				case OFFLINE:
					if (_localCommandBuffer.remaining() != 0) {
						// Offline input goes straight into the log stamped with the current frame,
						// so saves and replays reproduce it.
						_globalCommandBuffer.writeInt(Map._sharedMap._frame);
						_globalCommandBuffer.writeBuffer(_localCommandBuffer);
						_globalCommandBuffer.writeByte((byte) -1);

						_localCommandBuffer.clear();
					}

					processMapSetting(true);
					Map._sharedMap.execute(true);
					break;
				case BATTLENET:
					processNetworkGame();
					break;
				case BLUETOOTH:
					Bluetooth.gameRun();
					processNetworkGame();
					break;
				default:
					break;
				}
			}
		}

		// Queued map messages still run while paused or seeking.
		Map._sharedMap.executeMessages();
	}

	private void validateLayers() {
		// Matches the HUD to the UI mask, selection, numbering, navigation and commands. During
		// speech or seeking every control is hidden and the seek-cancel button is shown while
		// seeking; in replays the menu and view buttons are never removed.
		if (_mapSpeech == null && _seekFrame == 0) {
			if (uiEnabled(1024)) {
				addLayer(_tabLayer);
				addLayer(_minimapLayer);
			} else {
				_tabLayer.removeFromParent(false);
				_tab = false;
				_minimapLayer.removeFromParent(false);
			}

			if (uiEnabled(2048)) {
				addLayer(_showMenuLayer);
				if (_showViewLayer != null)
					addLayer(_showViewLayer);
			} else {
				if (_replaying == 0) {
					_showMenuLayer.removeFromParent(true);
					if (_showViewLayer != null)
						_showViewLayer.removeFromParent(true);
					if (_observerMenuLayer != null)
						_observerMenuLayer.removeFromParent(true);
				}
			}

			List<?> sel = Map._sharedMap._control.selection();

			if (!uiEnabled(1)) {
				for (int i = 0; i < _iconLayer.length; i++) {
					_iconLayer[i].setTag(null);
					_iconLayer[i].removeFromParent(false);
				}

				_selectionLayer.removeFromParent(false);
			} else if (sel.size() == 1 && sel.get(0) instanceof GameObject) {
				for (int i = 0; i < _iconLayer.length; i++) {
					_iconLayer[i].setTag(null);
					_iconLayer[i].removeFromParent(false);
				}

				GameObject obj = (GameObject) sel.get(0);
				obj.makeSelectionLayer(_selectionLayer,
						Map._sharedMap._control.selectionChanged());

				addLayer(_selectionLayer);
			} else if (Map._sharedMap._control.selectionChanged()) {
				_selectionLayer.removeFromParent(false);

				// Icons fill rows of five, 45 apart, with rows 41 apart, and more than five moves
				// the first row up: 7 objects start at y 238 with five icons from x 162 to 342,
				// then two at y 279.
				int cnt = Math.min(sel.size(), 10);
				int startY = 279 - ((cnt - 1) / 5) * 41;
				int y = startY;
				for (int i = 0, x = 162; i < cnt; i++) {
					_iconLayer[i].setTag(sel.get(i));
					_iconLayer[i].setFrame(x, y, 43, 39);
					_iconLayer[i].setTransition(0);

					addLayer(_iconLayer[i]);

					if (i % 5 == 4) {
						x = 162;
						y += 41;
					} else
						x += 45;
				}

				for (int i = cnt; i < 10; i++) {
					_iconLayer[i].setTag(null);
					_iconLayer[i].removeFromParent(false);
				}
			}

			// A numbering slot is shown when it holds units, or always while the tab is held so an
			// empty slot can be assigned.
			Player controlPlayer = Map._sharedMap._control.focusPlayer();
			for (int i = 0; i < 4; i++) {
				if (!uiEnabled(8)
						|| (_tab == false && (controlPlayer == null || controlPlayer
								.numbering(i).size() == 0))) {
					_numberingLayer[i].removeFromParent(false);
				} else if (_numberingLayer[i].parent() == null) {
					_numberingLayer[i].setTransition(0);
					addLayer(_numberingLayer[i]);
				}
			}

			int cnt = 0;
			if (uiEnabled(16)) {
				List<?> nav = Map._sharedMap._control.navigation();
				if (nav != null) {
					cnt = Math.min(nav.size(), 8);

					int x = 1;
					for (int i = 0; i < cnt; i++) {
						_navigationLayer[i].setTag(nav.get(i));
						if (_navigationLayer[i].parent() != null) {
							_navigationLayer[i].setFrame(x, 161, 43, 39, 0.1f);
						} else {
							_navigationLayer[i].setFrame(x, 161, 43, 39);
							addLayer(_navigationLayer[i]);
						}

						// Collapsed entries overlap 10 pixels apart; in state 6 they spread 45
						// apart, animating over 0.1 s for entries already shown.
						x += _controlState == 6 ? 45
								: 10;
					}
				}
			}
			for (int i = cnt; i < 8; i++) {
				_navigationLayer[i].setTag(null);
				_navigationLayer[i].removeFromParent(false);
			}

			// A command button appears only while its slot has command data.
			for (int i = 0; i < 9; i++) {
				if (!uiEnabled(2)) {
					_commandLayer[i].removeFromParent(false);
				} else {
					CommandStatus rtn = Map._sharedMap._control
							.commandStatus(i, _tab, false);
					if (rtn.data != null)
						addLayer(_commandLayer[i]);
					else
						_commandLayer[i].removeFromParent(false);
				}
			}

			_seekCancelLayer.removeFromParent(false);
		} else {
			_selectionLayer.removeFromParent(false);
			_tabLayer.removeFromParent(false);
			_tab = false;
			_minimapLayer.removeFromParent(false);

			if (_replaying == 0) {
				_showMenuLayer.removeFromParent(true);
				if (_showViewLayer != null)
					_showViewLayer.removeFromParent(true);
				if (_observerMenuLayer != null)
					_observerMenuLayer.removeFromParent(true);
			}

			for (int i = 0; i < 10; i++)
				_iconLayer[i].removeFromParent(false);

			for (int i = 0; i < 8; i++)
				_navigationLayer[i].removeFromParent(false);

			for (int i = 0; i < 4; i++)
				_numberingLayer[i].removeFromParent(false);

			for (int i = 0; i < 9; i++)
				_commandLayer[i].removeFromParent(false);

			if (_seekFrame != 0)
				addLayer(_seekCancelLayer);
		}
	}

	@Override
	public void onTimeout() {
		// One tick: touch timers, camera, game frames, HUD layout, screen tint, then a redraw, so
		// the layout and image reflect the frame just run.
		processControlState();
		processScroll();
		processGame();
		validateLayers();

		_screenColor.animate();

		refresh();
	}

	// Average luminance of the four terrain cells around a grid point
	private float pointLuminance(int ix, int iy) {
		// Callers keep ix and iy at least 1 and inside the map, so all four neighbouring cells
		// exist.
		Map map = Map._sharedMap;
		return (map.terrain(ix - 1, iy - 1).luminance()
				+ map.terrain(ix, iy - 1).luminance()
				+ map.terrain(ix - 1, iy).luminance()
				+ map.terrain(ix, iy).luminance()) / 4.0f;
	}

    @Override
    public void onDraw(Graphics g)
    {
        // Renders the map into the offscreen image, composites it and draws HUD text in screen
        // space; while seeking it draws only a spinner and percentage.
        if(_seekFrame == 0)
        {
            // Set Up to Render Map.
            _screenGraphics.reset();
            _screenGraphics.clear(Color.Black);
            _screenGraphics.scale(_zoom, _zoom);
            Rect screen = screen();
            _screenGraphics.translate(-screen.x, -screen.y);

            // Render Background Image.
            Image image = Map._sharedMap._image;
            // The backdrop covers the map plus half a screen beyond each edge. Per axis, alignment
            // 0 centres the image, 1 repeats it, 2 stretches it.
            if(image != null)
            {
                _screenGraphics.setBlendMode(5);
                float x = -240.0f/_zoom;
                float y = -160.0f/_zoom;
                float width = Map._sharedMap._width * 32 + 480.0f/_zoom;
                float height = Map._sharedMap._height * 32 + 320.0f/_zoom;
                float iw = image.width();
                float ih = image.height();

                switch(Map._sharedMap._imageHorizontalAlign)
                {
                case 0:
                    switch(Map._sharedMap._imageVerticalAlign)
                    {
                    case 0:
                        _screenGraphics.drawImage(image, width/2 + x, height/2 + y, 5);
                        break;
                    case 1:
                        for(float j = 0; j < height; j+= ih)
                            _screenGraphics.drawImage(image, width/2 + x, y + j, 1);
                        break;
                    case 2:
                        _screenGraphics.drawImage(image, (width - iw)/2 + x, y, iw, height);
                        break;
                    }
                    break;
                case 1:
                    switch(Map._sharedMap._imageVerticalAlign)
                    {
                    case 0:
                        for(float i = 0; i < width; i+= iw)
                            _screenGraphics.drawImage(image, x + i, height/2 + y, 4);
                        break;
                    case 1:
                        for(float j = 0; j < height; j+= ih)
                            for(float i = 0; i < width; i+= iw)
                                _screenGraphics.drawImage(image, x + i, y + j);
                        break;
                    case 2:
                        for(float i = 0; i < width; i+= iw)
                            _screenGraphics.drawImage(image, x + i, y, iw, height);
                        break;
                    }
                    break;
                case 2:
                    switch(Map._sharedMap._imageVerticalAlign)
                    {
                    case 0:
                        _screenGraphics.drawImage(image, x, y + (height - ih)/2, width, ih);
                        break;
                    case 1:
                        for(float j = 0; j < height; j+= ih)
                            _screenGraphics.drawImage(image, x, y + j, width, ih);
                        break;
                    case 2:
                        _screenGraphics.drawImage(image, x, y, width, height);
                        break;
                    }
                    break;
                }
                _screenGraphics.setBlendMode(0);
            }

            // Get Draw Candidates.
            int minX = Math.max(Map.isoX((int)screen.x) - 1, 0);
            // The visible tile range is padded by one tile on each side and clamped to the map.
            int minY = Math.max(Map.isoY((int)screen.y) - 1, 0);
            int maxX = Math.min(Map.isoX((int)(screen.x+screen.width)) + 1, Map._sharedMap._width - 1);
            int maxY = Math.min(Map.isoY((int)(screen.y+screen.height)) + 1, Map._sharedMap._height - 1);
            List<GameObject> drawObjects = new ArrayList<GameObject>();
            List<GameObject> distortionObjects = new ArrayList<GameObject>();
            Map._sharedMap.unmarkObjects();

            GraphicsQueue queue = _screenGraphics.queue();
            int baseX, baseY, scrX, scrY;

            // Render Map Pattern.
            baseX = minX * 32;
            baseY = minY * 32;
            // Vertex and index capacity for the pattern batch, sized from the visible area.
            int verticeCount = (maxX - minX) * (maxY - minY) * 5 * TerrainData.sharedData.patternImageFrames.length;
            int indexCount = (verticeCount - 1) * 3;
            queue.begin(TerrainData.sharedData.patternImage, _screenGraphics.transform(),
                        0, 4, 1.0f, true,
                        verticeCount, indexCount);
            float textureWidth = TerrainData.sharedData.patternImage.textureWidth();
            float textureHeight = TerrainData.sharedData.patternImage.textureHeight();

            for(int mapY = minY, vtxIndex = 0; mapY <= maxY; ++mapY)
            {
                for(int mapX = minX; mapX <= maxX; ++mapX)
                {
                    Terrain terrain = Map._sharedMap.terrain(mapX, mapY);
                    if(terrain._patterns != null)
                    {
                        // Each pattern entry is five bytes: pattern index, then brightness for the
                        // top-left, top-right, bottom-right and bottom-left corners.
                        for(int i = 0; i < terrain._patterns.length;)
                        {
                            int patternIndex = terrain._patterns[i++] & 0xff;

                            byte p1 = terrain._patterns[i++];
                            byte p2 = terrain._patterns[i++];
                            byte p3 = terrain._patterns[i++];
                            byte p4 = terrain._patterns[i++];
                            // The centre vertex takes the average brightness: corners 200, 100,
                            // 100 and 200 give 150.
                            byte pc = (byte)(((p1&0xff)+(p2&0xff)+(p3&0xff)+(p4&0xff))/4);

                            // Four triangles fan from the centre vertex to the corners.
                            queue.addIndex(vtxIndex + 0);
                            queue.addIndex(vtxIndex + 1);
                            queue.addIndex(vtxIndex + 2);
                            queue.addIndex(vtxIndex + 0);
                            queue.addIndex(vtxIndex + 2);
                            queue.addIndex(vtxIndex + 3);

                            queue.addIndex(vtxIndex + 0);
                            queue.addIndex(vtxIndex + 3);
                            queue.addIndex(vtxIndex + 4);
                            queue.addIndex(vtxIndex + 0);
                            queue.addIndex(vtxIndex + 1);
                            queue.addIndex(vtxIndex + 4);
                            vtxIndex += 5;

                            TerrainData.PatternFrame frame = TerrainData.sharedData.patternImageFrames[patternIndex];
                            // Texture coordinates wrap with the tile position, so a pattern frame
                            // larger than a tile continues across neighbouring tiles; the 0.5
                            // insets keep sampling inside the frame.
                            scrX = frame.x + (baseX % frame.width);
                            scrY = frame.y + (baseY % frame.height);
                            queue.addUnit(baseX + 16,
                                          baseY + 16,
                                          (scrX + 16)/textureWidth,
                                          (scrY + 16)/textureHeight,
                                          pc, pc, pc, pc);
                            queue.addUnit(baseX,
                                          baseY,
                                          (scrX + 0.5f)/textureWidth,
                                          (scrY + 0.5f)/textureHeight,
                                          p1, p1, p1, p1);
                            queue.addUnit(baseX + 32,
                                          baseY,
                                          (scrX + 32 - 0.5f)/textureWidth,
                                          (scrY + 0.5f)/textureHeight,
                                          p2, p2, p2, p2);
                            queue.addUnit(baseX + 32,
                                          baseY + 32,
                                          (scrX + 32 - 0.5f)/textureWidth,
                                          (scrY + 32 - 0.5f)/textureHeight,
                                          p3, p3, p3, p3);
                            queue.addUnit(baseX,
                                          baseY + 32,
                                          (scrX + 0.5f)/textureWidth,
                                          (scrY + 32 - 0.5f)/textureHeight,
                                          p4, p4, p4, p4);
                        }
                    }
                    baseX += 32;
                }
                baseX = minX * 32;
                baseY += 32;
            } /* end of FOR */

            // Render Terrain Tiles.
            baseX = minX * 32;
            baseY = minY * 32;
            verticeCount = (maxX - minX) * (maxY - minY) * 4;
            indexCount = (verticeCount - 2) * 3;
            queue.begin(TerrainData.sharedData.tileImage, _screenGraphics.transform(),
                        0, 4, 1.0f, true,
                        verticeCount, indexCount);
            textureWidth = TerrainData.sharedData.tileImage.textureWidth();
            textureHeight = TerrainData.sharedData.tileImage.textureHeight();

            for(int mapY = minY, vtxIndex = 0; mapY <= maxY; ++mapY)
            {
                for(int mapX = minX; mapX <= maxX; ++mapX)
                {
                    Terrain terrain = Map._sharedMap.terrain(mapX, mapY);
                    if(terrain._tile >= 0)
                    {
                        queue.addIndex(vtxIndex + 0);
                        queue.addIndex(vtxIndex + 1);
                        queue.addIndex(vtxIndex + 2);
                        queue.addIndex(vtxIndex + 3);
                        queue.addIndex(vtxIndex + 2);
                        queue.addIndex(vtxIndex + 1);
                        vtxIndex += 4;

                        // The tile atlas holds 32 tiles per row: tile 37 reads column 5, row 1, at
                        // pixel (160, 32).
                        scrX = 32 * (terrain._tile % 32);
                        scrY = 32 * (terrain._tile / 32);
                        queue.addUnit(baseX, baseY,
                                      (scrX + 0.5f)/textureWidth, (scrY + 0.5f)/textureHeight,
                                      (byte)255, (byte)255, (byte)255, (byte)255);
                        queue.addUnit(baseX + 32, baseY,
                                      (scrX + 32 - 0.5f)/textureWidth, (scrY + 0.5f)/textureHeight,
                                      (byte)255, (byte)255, (byte)255, (byte)255);
                        queue.addUnit(baseX, baseY + 32,
                                      (scrX + 0.5f)/textureWidth, (scrY + 32 - 0.5f)/textureHeight,
                                      (byte)255, (byte)255, (byte)255, (byte)255);
                        queue.addUnit(baseX + 32, baseY + 32,
                                      (scrX + 32 - 0.5f)/textureWidth, (scrY + 32 - 0.5f)/textureHeight,
                                      (byte)255, (byte)255, (byte)255, (byte)255);
                    }
                    // Objects are gathered during the tile walk: display modes 1 and 3 are drawn
                    // normally, 4 goes to the cloaking pass, and mark() admits each object once.
                    boolean canSeeObjects = terrain._display == 2;
                    for(Terrain.ObjectEntry e = terrain._objects; e != null; e = e.next)
                        switch(e.obj.display(canSeeObjects))
                        {
                        case 1:
                        case 3:
                            if(e.obj.mark())
                            {
                                // Insert sorted by layer.
                                int layer = e.obj.layer();
                                // Insertion keeps drawObjects ordered by layer, with later objects
                                // placed after earlier ones of the same layer.
                                int drawIndex = drawObjects.size();
                                while(drawIndex > 0 && layer < drawObjects.get(drawIndex - 1).layer())
                                    --drawIndex;
                                drawObjects.add(drawIndex, e.obj);
                            }
                            break;
                        case 4:
                            if(e.obj.mark())
                                distortionObjects.add(e.obj);
                            break;
                        }
                    baseX += 32;
                }
                baseX = minX * 32;
                baseY += 32;
            } /* end of FOR */

            // Render Ground Animation.
            drawMapAnimation(_screenGraphics, 0);

            // Render Map Objects.
            Map._sharedMap.unmarkObjects();
            // Bottom, selection, body and top are separate passes, so each part of every object
            // overlaps the lower parts of all others.
            for(GameObject obj : drawObjects)
                obj.drawBottom(_screenGraphics);
            Map._sharedMap._control.drawSelection(_screenGraphics);
            for(GameObject obj : drawObjects)
                obj.drawBody(_screenGraphics);
            for(GameObject obj : drawObjects)
                obj.drawTop(_screenGraphics);
            _screenGraphics.setColor(Color.White);

            // Render Sky Animation.
            drawMapAnimation(_screenGraphics, 1);

            // Render Vision Area.
            _screenGraphics.setBlendMode(3);
            // Fog shading: each tile gets a five-point gradient from the luminance at its corners
            // and centre, drawn with blend mode 3; tiles whose corners are all 1.0 are skipped,
            // and corners on the map edge stay at 1.0.
            _screenGraphics.setColor(Color.White);
            ColorPoint visionPoint[] = {ColorPoint.gather(), ColorPoint.gather(), ColorPoint.gather(),
                                        ColorPoint.gather(), ColorPoint.gather()};

            baseX = minX * 32;
            baseY = minY * 32;
            for(int mapY = minY; mapY <= maxY; ++mapY)
            {
                for(int mapX = minX; mapX <= maxX; ++mapX)
                {
                    float topLeft = 1.0f, topRight = 1.0f, bottomRight = 1.0f, bottomLeft = 1.0f;
                    if(mapX > 0)
                    {
                        if(mapY > 0)
                            topLeft = pointLuminance(mapX, mapY);
                        if(mapY < Map._sharedMap._height - 1)
                            bottomLeft = pointLuminance(mapX, mapY + 1);
                    }
                    if(mapX < Map._sharedMap._width - 1)
                    {
                        if(mapY > 0)
                            topRight = pointLuminance(mapX + 1, mapY);
                        if(mapY < Map._sharedMap._height - 1)
                            bottomRight = pointLuminance(mapX + 1, mapY + 1);
                    }
                    if(topLeft != 1.0f || topRight != 1.0f || bottomRight != 1.0f || bottomLeft != 1.0f)
                    {
                        visionPoint[0].x = baseX + 16;
                        visionPoint[0].y = baseY + 16;
                        visionPoint[0].color.initl((topLeft + topRight + bottomRight + bottomLeft)/4);
                        visionPoint[1].x = baseX;
                        visionPoint[1].y = baseY;
                        visionPoint[1].color.initl(topLeft);
                        visionPoint[2].x = baseX + 32;
                        visionPoint[2].y = baseY;
                        visionPoint[2].color.initl(topRight);
                        visionPoint[3].x = baseX + 32;
                        visionPoint[3].y = baseY + 32;
                        visionPoint[3].color.initl(bottomRight);
                        visionPoint[4].x = baseX;
                        visionPoint[4].y = baseY + 32;
                        visionPoint[4].color.initl(bottomLeft);
                        _screenGraphics.drawGradientFigure(visionPoint, 3);
                    }
                    baseX += 32;
                }
                baseX = minX * 32;
                baseY += 32;
            } /* end of FOR */

            // End Map Render.
            g.setBlendMode(5);
            // Composites the offscreen image tinted by _screenColor, then switches g to map
            // coordinates for the overlays.
            g.setColor(_screenColor.color());
            g.drawImage(_screenImage, bounds());
            g.setColor(Color.White);
            g.scale(_zoom, _zoom);
            g.translate(-screen.x, -screen.y);

            // Apply Screen Effect.
            float xrate = _screenImage.width()/480.0f;
            // Converts logical pixels to offscreen pixels; on a 960 by 640 screen both rates are
            // 2.
            float yrate = _screenImage.height()/320.0f;

            // Apply Cloaking Distortion Effect.
            if(distortionObjects.size() != 0)
            {
                // The table is read in groups of four: destination x and y, then source x and y,
                // each a fraction of its rectangle.
                ImagePoint points[] = new ImagePoint[cloakingDistortionPoints.length/4];
                for(int i = 0; i < points.length; ++i)
                    points[i] = ImagePoint.gather();
                Rect srcRect = Rect.make(0.0f, 0.0f, 0.0f, 0.0f);
                Rect dstRect = Rect.make(0.0f, 0.0f, 0.0f, 0.0f);
                Rect clientRect = _screenImage.contentFrame();

                for(GameObject obj : distortionObjects)
                {
                    // Test If Valid Render Area.
                    float x = obj.x();
                    float y = obj.y();
                    float w = obj.spriteWidth();
                    float t = obj.spriteTop();
                    float b = obj.spriteBottom();
                    // srcRect is the sprite box in offscreen pixels; sprites reaching outside the
                    // rendered image are skipped.
                    srcRect.x = (x - screen.x - w/2) * _zoom * xrate;
                    srcRect.y = (y - screen.y - t) * _zoom * yrate;
                    srcRect.width = _zoom * w * xrate;
                    srcRect.height = (t + b) * _zoom * yrate;
                    if(!clientRect.contains(srcRect))
                        continue;

                    // Calculate Lerped Position
                    dstRect.x = x - w/2;
                    dstRect.y = y - t;
                    dstRect.width = w;
                    dstRect.height = t + b;
                    for(int i = 0; i < points.length; ++i)
                    {
                        points[i].dx = dstRect.x + cloakingDistortionPoints[i*4+0] * dstRect.width;
                        points[i].dy = dstRect.y + cloakingDistortionPoints[i*4+1] * dstRect.height;
                        points[i].sx = srcRect.x + cloakingDistortionPoints[i*4+2] * srcRect.width;
                        points[i].sy = srcRect.y + cloakingDistortionPoints[i*4+3] * srcRect.height;
                    }
                    // Redraws already-rendered pixels over the sprite box through the warped mesh.
                    g.drawImage(_screenImage, points, 1);
                }
            }

            // Render Unit Location Confirm.
            if(_unitLocation != null)
                _unitLocation.drawConfirm(g);

            g.reset();

            // Render Map Speech.
            if(_mapSpeech != null)
            {
                // Speech panel across the bottom 80 pixels; drawing returns after it, so no HUD
                // text appears during speech.
                Rect rect = Rect.make(0.0f, 240.0f, 480.0f, 80.0f);
                g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
                g.drawRect(rect, true);
                g.setColor(Color.White);

                // Render Portrait.
                if(_mapSpeech.portrait >= 0)
                    g.drawImage(GameData.sharedData.portrait(_mapSpeech.portrait), 0.0f, 320.0f, 8);

                // Render Name.
                String name = _mapSpeech.name;
                // The name falls back to the squad's name and then to its first unit's name.
                if(name == null && _mapSpeech.squad != null)
                {
                    name = _mapSpeech.squad.name;
                    if(name == null && !_mapSpeech.squad.units.isEmpty())
                        name = _mapSpeech.squad.units.get(0).name();
                }
                if(name != null)
                {
                    g.setColor(Color.ui(0xf9c026ff));
                    g.drawString(name, 100.0f, 245.0f);
                    g.setColor(Color.White);
                }

                // Render Speech.
                g.drawFormatString(_mapSpeech.msg, 100.0f, 260.0f, 375.0f, 55.0f);
                return;
            }

            // Render Selection.
            else if(_controlState == 2)
            {
                // Drag rectangle from the touch's first point to its current one, drawn only when
                // it has area.
                Touch touch = touch();
                if(touch != null)
                {
                    Point begin = touch.firstPoint(this);
                    Point end = touch.point(this);
                    float x = Math.min(begin.x, end.x);
                    float y = Math.min(begin.y, end.y);
                    float w = Math.max(begin.x, end.x) - x;
                    float h = Math.max(begin.y, end.y) - y;
                    if(w != 0 && h != 0)
                    {
                        g.setColor(Color.ui(0x00ff0040));
                        g.drawRect(x, y, w, h, true);
                        g.setColor(Color.ui(0x00ff00ff));
                        g.drawRect(x, y, w, h, false);
                    }
                }
            }

            // Draw Resource State.
            if(uiEnabled(512))
            {
                // Resource bar for the focus player; without one, the owner of the first selected
                // unit is used, searching grouped entries too.
                Player player = Map._sharedMap._control.focusPlayer();
                if(player == null)
                    objects: for(Object obj : Map._sharedMap._control.selection())
                {
                    if(obj instanceof List)
                    {
                        for(GameObject object : (List<GameObject>)obj)
                            if(object.compare(GameObject.MASK_UNIT))
                            {
                                player = ((Unit)object)._player;
                                if(player != null)
                                    break objects;
                            }
                    }
                    else if(((GameObject)obj).compare(GameObject.MASK_UNIT))
                    {
                        player = ((Unit)obj)._player;
                        if(player != null)
                            break objects;
                    }
                }
                if(player != null)
                {
                    g.setColor(Color.White);
                    g.drawImage(GameData.sharedData.images[15], 154, 4);
                    g.drawImage(GameData.sharedData.images[15], 224, 4);
                    g.drawImage(GameData.sharedData.images[15], 294, 4);
                    g.drawImage(GameData.sharedData.images[12], 152.0f, 15.0f, 5);
                    g.drawImage(GameData.sharedData.images[13], 222.0f, 15.0f, 5);
                    g.drawImage(GameData.sharedData.images[14], 292.0f, 15.0f, 5);
                    String strResource = String.format("%d", player.displayingResource(0));
                    g.drawString(strResource, 184.0f, 15.0f, 5);
                    strResource = String.format("%d", player.displayingResource(1));
                    g.drawString(strResource, 254.0f, 15.0f, 5);
                    strResource = String.format("%d/%d", player._population, player.supply());
                    // Population turns red once it exceeds supply.
                    if(player._population > player.supply())
                        g.setColor(Color.Red);
                    g.drawString(strResource, 324.0f, 15.0f, 5);
                }
            }

            // Apply Menu Button.
            g.setColor(Color.White);
            if(uiEnabled(1024))
                g.drawImage(GameData.sharedData.images[0], 0.0f, height(), 8);
            // Dark rounded backing behind the single-object panel.
            if(_selectionLayer.parent() != null)
            {
                g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
                g.drawRoundRect(_selectionLayer.frame(), 6.0f, true);
            }

            // Render Map Message.
            if(_mapMessage != null)
            {
                // Caption shadow drawn one pixel offset in black.
                float x = (width() - 240.0f)/2;
                float y = 30;
                g.setColor(Color.Black);
                g.drawFormatString(_mapMessage, x + 1, y + 1, 240.0f, 60.0f, 5);
                g.setColor(Color.White);
                g.drawFormatString(_mapMessage, x, y, 240.0f, 60.0f, 5);
            }

            // Render Game Message.
            if(Map._sharedMap._messages.size() != 0)
            {
                // Messages stack upward from y: above the chat layer when it is open, otherwise
                // from (170, 230).
                StringBuffer strbuf = new StringBuffer();
                strbuf.append(Map._sharedMap._messages.get(0));
                for(int i = 1; i < Map._sharedMap._messages.size(); ++i)
                {
                    strbuf.append("\n");
                    strbuf.append(Map._sharedMap._messages.get(i));
                }
                Size strSize = g.formatStringSize(strbuf.toString(), 250.0f);
                float x, y;
                if(_gameChatLayer.parent() != null)
                {
                    x = _gameChatLayer.x() + (_gameChatLayer.width() - 250)/2;
                    y = _gameChatLayer.y() - 5;
                }
                else
                {
                    x = 170;
                    y = 230;
                }
                // Draw Message.
                g.setColor(Color.Black);
                g.drawFormatString(strbuf.toString(), x + 1, y - strSize.height + 1, 255.0f, strSize.height);
                g.setColor(Color.White);
                g.drawFormatString(strbuf.toString(), x, y - strSize.height, 255.0f, strSize.height);
            }
            return;
        }

        // The spinner turns with the frame count; frame 300 of 1200 shows 25%.
        Point point = center();
        g.translate(point.x, point.y);
        g.rotate(Map._sharedMap._frame % 360);
        g.drawImage(BaseData.sharedData.images[0], 0.0f, 0.0f, 5);

        // Render Processing Percent.
        int percent = (Map._sharedMap._frame * 100)/_seekFrame;
        g.reset();
        g.drawString(String.format("%d%%", percent), point, 5);
    }

  @Override
  public void onDrawCover(Graphics g) {
    // Animations on layer 2 are drawn here; layers 0 and 1 are drawn inside onDraw below and above
    // objects.
    if (_seekFrame == 0) {
      drawMapAnimation(g, 2);
    }
  }
  
  private void drawMapAnimation(Graphics g, int layer) {
    // The frame shown is seq / delay; extension animations use the object animation images and
    // filter, the rest the shared images.
    for (Animation animation = Map._sharedMap._animations; animation != null; animation = animation.next) {
      if (animation.layer == layer) {
        if (animation.extension) {
          g.drawAnimation(animation.animation[animation.seq / animation.delay], GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, null, animation.x, animation.y);
        } else {
          g.drawAnimation(animation.animation[animation.seq / animation.delay], GameData.sharedData.images, animation.x, animation.y);
        }
      }
    }
  }
  
  @Override
  public void onTouchesBegan() {
    // A touch while the description is open only closes it. A second finger cancels press, drag,
    // command and navigation states so pinching does not select. A single finger while idle starts
    // state 1; in state 7 it skips the message or speech.
    if (_seekFrame == 0) {
      List<Touch> touches = touches();
      _tabAction = true;
      
      if (_commandDescriptionLayer.parent() != null) {
        _commandDescriptionLayer.removeFromParent(true);
      } else if (touches.size() >= 2) {
        switch (_controlState) {
          case 1:
          case 2:
          case 3:
          case 6:
            _controlState = 0;
            break;
        }
      } else if (!_paused) {
        switch (_controlState) {
          case 0: {
            _controlSeq = 0;
            _controlState = 1;
            break;
          }
          case 3:
          case 2: {
            _controlState = 0;
            break;
          }
          case 6: {
            _controlState = 0;
            break;
          }
          case 7: {
            resumeMapSetting();
            break;
          }
        }
      }
    }
  }
  
  @Override
  public void onTouchesMoved() {
    // Two fingers zoom only when they move apart or together along an axis, by the square root of
    // the ratio of squared distances: from 100 to 120 apart at 0.75 gives 0.9, capped at 1.
    if (_seekFrame == 0) {
      _tabAction = true;
      List<Touch> touches = touches();
      if (touches.size() >= 2) {
        if (uiEnabled(256)) {
          Point p00 = touches.get(0).prevPoint(this);
          Point p01 = touches.get(1).prevPoint(this);
          Point p10 = touches.get(0).point(this);
          Point p11 = touches.get(1).point(this);
          if ((p10.x - p00.x) * (p11.x - p01.x) < 0 || (p10.y - p00.y) * (p11.y - p01.y) < 0) {
            float d0 = p10.distance2To(p11);
            float d1 = p00.distance2To(p01);
            _zoom = Math.min(Math.max(_zoom * (float)Math.sqrt(d0 / d1), 0.5f), 1);
          }
        }
      } else {
        // A single finger in state 1 becomes a drag selection when the tab is held and selection
        // is allowed; otherwise the press turns into a scroll. States 0, 4 and 5 scroll; others
        // ignore movement.
        switch (_controlState) {
          case 0:
          case 4:
          case 5: {
            break;
          }
          case 1: {
            if (!_paused && _tab && uiEnabled(32)) {
              _controlState = 2;
              return;
            } else {
              _controlState = 0;
            }
            break;
          }
          default: {
            return;
          }
        }
        if (uiEnabled(256) && _autoScroll == 0) {
          Point pp = touch().prevPoint(this);
          Point p = touch().point(this);
          // The view moves opposite the finger, scaled by zoom: 10 pixels at zoom 0.5 scroll 20
          // map units, and the last delta stays as momentum.
          _dx = (pp.x - p.x) / _zoom;
          _dy = (pp.y - p.y) / _zoom;
          scroll();
        }
      }
    }
  }
  
  @Override
  public void onTouchesEnded() {
    Point p, p0, p1;
    Touch touch;
    Rect screen;
    int ix, iy;
    GameObject selected;
    // A short tap in state 1 runs clickControl; a drag in state 2 selects the rectangle.
    if (_seekFrame == 0) {
      _tabAction = true;
      switch (_controlState) {
        case 0:
        case 3: {
          break;
        }
        case 1: {
          clickControl(false);
          _controlState = 0;
          _dragging = false;
          break;
        }
        case 2: {
          touch = touch();
          p0 = touch.firstPoint(this);
          p1 = touch.point(this);
          dragControl(p0, p1);
          _controlState = 0;
          break;
        }
        // An unmoved touch issues the command on the tapped object or a destination; the state
        // stays 4 while the tab is held so more targets can be given.
        case 4:
          touch = touches().get(0);
          if (!touch.moved()) {
            p = touch.point(this);
            screen = screen();
            ix = Map.isoX((int)(screen.x + p.x / _zoom));
            iy = Map.isoY((int)(screen.y + p.y / _zoom));
            if (ix >= 0 && iy >= 0 && ix < Map._sharedMap._width && iy < Map._sharedMap._height) {
              selected = selectOnClick(ix, iy);
              if (selected == null) {
                selected = new Destination(ix, iy);
              }
              Map._sharedMap._control.command(_selectedCommand, selected, _tab, _localCommandBuffer);
              if (!_tab) _controlState = 0;
            }
          }
          break;
        // The tap is offset by half the footprint so the finger lands on the building's centre.
        // Tapping the ghost's own tile confirms it if placeable, otherwise posts a message;
        // tapping elsewhere moves it, at least its size from the top-left edge.
        case 5: {
          touch = touches().get(0);
          if (!touch.moved()) {
            p = touch.point(this);
            screen = screen();
            ix = Map.isoX(screen.x + p.x / _zoom + _unitLocation._width * 32 / 2);
            iy = Map.isoY(screen.y + p.y / _zoom + _unitLocation._height * 32 / 2);
            if (ix == _unitLocation._ix && iy == _unitLocation._iy) {
              if (_unitLocation.isLocatableOnScreen()) {
                _unitLocation.releaseTarget();
                Map._sharedMap._control.command(_selectedCommand, _unitLocation, _tab, _localCommandBuffer);
                _unitLocation = null;
                _controlState = 0;
              }
              else {
                Map._sharedMap.pushMessage(GameData.sharedData.commandMessages[5], false);
              }
              break;
            } else if (ix >= _unitLocation._width && iy >= _unitLocation._height && ix < Map._sharedMap._width && iy < Map._sharedMap._height) {
              _unitLocation.locate(ix, iy);
            }
          }
          break;
        }
        default: {
          break;
        }
      }
    }
  }
  
  @Override
  public void onTouchesCancelled() {
    // Cancelling resets any touch state except trigger waits; placement also drops the ghost.
    if (_seekFrame == 0) {
      switch (_controlState) {
        case 7:
        case 8:
        case 9:
        case 10: {
          return;
        }
        case 5: {
          if (_unitLocation != null) {
            _unitLocation.releaseTarget();
            _unitLocation = null;
          }
        }
      }
      _controlState = 0;
    }
  }

  private void drawCommandValue(Graphics g, int v, Color color, float x, float y) {
    // Draws v right-aligned at x: one backdrop per digit stepping 5 left, then digits stepping 6
    // left. 125 puts backdrops at x - 3, x - 8, x - 13 and digits 5, 2, 1 at x, x - 6, x - 12.
    float cx = x - 3;
    float cy = y + 5;
    int v0 = v;
    g.setColor(color);
    for (;;) {
      g.drawImage(GameData.sharedData.images[33], cx, cy, 5);
      v0 /= 10;
      if (v0 == 0) break;
      cx -= 5;
    }
    g.setColor(Color.White);
    v0 = v;
    for (;;) {
      g.drawImage(GameData.sharedData.images[(v0 % 10) + 34], x, y, 2);
      x -= 6;
      v0 /= 10;
      if (v0 == 0) break;
    }
  }

  /**
   * Reads a format string and a count of variable indices and formats the string with those
   * variables' values; a null string stays null after its arguments are consumed.
   */
  private String mstString(Buffer trigger) {
    String msg = trigger.readString();
    Object[] args = new Object[trigger.readLength()];
    
    for (int i = 0; i < args.length; i++) {
      args[i] = new Integer(Map._sharedMap._variables[trigger.readInt()]);
    }
    if (msg != null) msg = String.format(msg, args);
    return msg;
  }

  /**
   * Runs the map's standard opening setup and moves on.
   */
  private void mstMeleeInit(Buffer trigger) {
    Map._sharedMap.meleeInit();
    _mapState.ip++;
  }

  /**
   * meleeGame is evaluated only in live games; a nonzero result ends the match, otherwise
   * execution moves on. processMapSetting ends the pass afterwards, so the check runs once per
   * tick.
   */
  private void mstMeleeGame(Buffer trigger) {
    if (_replaying == 0 && (_gameResult = Map._sharedMap.meleeGame()) != 0) {
      processGameEnd(true);
    } else {
      _mapState.ip++;
    }
  }

  /**
   * The caller is advanced before the push, so a return resumes at the next instruction.
   */
  private void mstCall(Buffer trigger) {
    int proc = trigger.readShort();
    _mapState.ip++;
    MapState stack = new MapState();
    stack.proc = proc;
    stack.prev = _mapState;
    _mapState = stack;
  }

  /**
   * Jumps unconditionally; with the flag set the pass ends there and resumes at the target next
   * tick.
   */
  private boolean mstStop(Buffer trigger) {
    boolean interrupt;

    _mapState.ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    return interrupt;
  }

  /**
   * The source is a variable when the flag is set, otherwise a literal, the same pattern most
   * handlers use.
   */
  private void mstSetValue(Buffer trigger) {
    int v0, v1;

    v0 = trigger.readInt();
    v1 = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    Map._sharedMap._variables[v0] = v1;
    _mapState.ip++;
  }
  
  /**
   * Operators 0 to 4 add, subtract, multiply, divide and take the remainder; other values leave
   * the variable unchanged. A zero operand makes 3 and 4 throw ArithmeticException.
   */
  private void mstCalculateValue(Buffer trigger) {
    int v, op;

    v = trigger.readInt();
    op = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    switch (trigger.readByte()) {
      case 0: {
        Map._sharedMap._variables[v] += op;
        break;
      }
      case 1: {
        Map._sharedMap._variables[v] -= op;
        break;
      }
      case 2: {
        Map._sharedMap._variables[v] *= op;
        break;
      }
      case 3: {
        Map._sharedMap._variables[v] /= op;
        break;
      }
      case 4: {
        Map._sharedMap._variables[v] %= op;
        break;
      }
    }
    _mapState.ip++;
  }

  /**
   * Tests variable v minus op against 0: 0 equal, 1 greater, 2 at least, 3 less, 4 at most. v = 5,
   * op = 3, test 1 gives 2 and continues; a failure jumps to ip, and with interrupt set the pass
   * ends there so the test repeats next tick.
   */
  private boolean mstCompareValue(Buffer trigger) {
    boolean interrupt;
    boolean r;
    int v, op, ip, d;
    int cp;

    v = trigger.readInt();
    op = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    cp = trigger.readByte();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    d = Map._sharedMap._variables[v] - op;
    r = false;
    switch (cp) {
      case 0:
        if (d == 0) r = true;
        break;
      case 1:
        if (d > 0) r = true;
        break;
      case 2:
        if (d >= 0) r = true;
        break;
      case 3:
        if (d < 0) r = true;
        break;
      case 4:
        if (d <= 0) r = true;
        break;
    }
    if (r) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  /**
   * True when any listed player is this device's control; containCompare states whether that is
   * the required outcome.
   */
  private boolean mstIsPlayer(Buffer trigger) {
    int ip;
    boolean terminate;
    boolean containCompare, isPlayer, r;
    Player player;
    byte plv[] = trigger.readByte1D();
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    terminate = trigger.readBoolean();
    isPlayer = false;
    r = false;
    for (byte pl : plv) {
      player = Map._sharedMap._players[pl];
      if (player == Map._sharedMap._control) {
        isPlayer = true;
        break;
      }
    }
    if (isPlayer == containCompare) {
      r = true;
    }
    if (r) {
      _mapState.ip++;
      terminate = false;
    } else {
      _mapState.ip = ip;
    }
    return terminate;
  }

  /**
   * mustPlayed requires every listed player to still be playing, otherwise one suffices; empty
   * slots never count.
   */
  private boolean mstIsPlaying(Buffer trigger) {
    int ip;
    int playingCount;
    boolean terminate;
    boolean mustPlayed, containCompare, r;
    Player player;

    mustPlayed = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    terminate = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pl : plv) {
      player = Map._sharedMap._players[pl];
      if (player != null && player.playing()) {
        playingCount++;
      }
    }
    if (mustPlayed) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      terminate = false;
    } else {
      _mapState.ip = ip;
    }
    return terminate;
  }

  /**
   * Passes when the player's race equals race matches isRace; an empty slot counts as not that
   * race.
   */
  private boolean mstIsRace(Buffer trigger) {
    Player player;
    int race, ip;
    boolean interrupt, isRace;

    player = Map._sharedMap._players[trigger.readByte()];
    race = trigger.readByte();
    isRace = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    if ((player != null && player._race == race) == isRace) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  /**
   * Stores the result byte, then shows the end dialog with the surrender flag.
   */
  private void mstGameEnd(Buffer trigger) {
    _gameResult = trigger.readByte();
    processGameEnd(trigger.readBoolean());
  }

  /**
   * Drops trigger, caption, speech and placement state, loads the next scene and restarts music
   * for the control's race, or a random race for an observer.
   */
  private void mstGameNext(Buffer trigger) {
    int scene;
  
    scene = trigger.readByte();
    _mapState = null;
    _mapMessage = null;
    _mapSpeech = null;
    _unitLocation = null;
    _controlState = 0;

    Map._sharedMap.next(_gameState, scene);

    Sound.sharedSound.playGameBGM(Map._sharedMap._control instanceof Player ? ((Player)Map._sharedMap._control)._race : IMath.randomWithRange(0, BaseData.sharedData.races.length - 2));
  }

  /**
   * Counts listed players holding at least resourceCount of the resource; mustHave asks for all,
   * otherwise any.
   */
  private boolean mstHasResource(Buffer trigger) {
    int playingCount;
    boolean chain, interrupt;
    boolean mustHave, containCompare, r;
    int ip, resourceCount, value;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    value = trigger.readByte();
    chain = trigger.readBoolean();
    if (chain) {
      resourceCount = Map._sharedMap._variables[trigger.readInt()];
    } else {
      resourceCount = trigger.readInt();
    }
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null && player.resource(value) >= resourceCount) {
        playingCount++;
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  /**
   * Adds the amount to the resource for each existing listed player.
   */
  private void mstReviseResource(Buffer trigger) {
    int value, amount;

    byte plv[] = trigger.readByte1D();
    value = trigger.readByte();
    amount = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null) player.reviseResource(value, amount);
    }
    _mapState.ip++;
  }

  /**
   * Passes for players whose level of the upgrade is at least upgradeLevel.
   */
  private boolean mstUpgraded(Buffer trigger) {
    boolean interrupt, mustHave, containCompare, r, chain;
    int playingCount;
    int upgrade, ip, upgradeLevel;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    upgrade = trigger.readShort();
    chain = trigger.readBoolean();
    if (chain) {
      upgradeLevel = Map._sharedMap._variables[trigger.readInt()];
    } else {
      upgradeLevel = trigger.readInt();
    }
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null && player.upgradeLevel(upgrade) >= upgradeLevel) {
        playingCount++;
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  /**
   * Sets the upgrade level directly for each existing listed player.
   */
  private void mstUpgrade(Buffer trigger) {
    int upgrade, upgradeLevel;

    byte plv[] = trigger.readByte1D();
    upgrade = trigger.readShort();
    upgradeLevel = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null) player.setUpgrade(upgrade, upgradeLevel);
    }
    _mapState.ip++;
  }

  /**
   * Each player is tested with unitCount(unit, completed) against unitCount.
   */
  private boolean mstHasUnit(Buffer trigger) {
    boolean interrupt, mustHave, containCompare, r, chain, completed;
    int playingCount;
    int unit, ip, unitCount;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    unit = trigger.readShort();
    completed = trigger.readBoolean();
    chain = trigger.readBoolean();
    if (chain) {
      unitCount = Map._sharedMap._variables[trigger.readInt()];
    } else {
      unitCount = trigger.readInt();
    }
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null && player.unitCount(unit, completed) >= unitCount) {
        playingCount++;
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  /**
   * Compares each player's current population with populationCount.
   */
  private boolean mstHasPopulation(Buffer trigger) {
    boolean interrupt, mustHave, containCompare, r, chain;
    int playingCount;
    int ip, populationCount;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    chain = trigger.readBoolean();
    if (chain) {
      populationCount = Map._sharedMap._variables[trigger.readInt()];
    } else {
      populationCount = trigger.readInt();
    }
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null && player._population >= populationCount) {
        playingCount++;
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  /**
   * Sets or clears the block flag for each listed unit type on each listed player.
   */
  private void mstBlock(Buffer trigger) {
    boolean block;

    byte plv[] = trigger.readByte1D();
    short uv[] = trigger.readShort1D();
    block = trigger.readBoolean();
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null) {
        for (short uv0 : uv) {
          player.blockUnit(uv0, block);
        }
      }
    }
    _mapState.ip++;
  }

  /**
   * A player counts once one of its units, of the listed types or any type when the list is null,
   * is within d of the tile; players not playing never count.
   */
  private boolean mstPlayerArrived(Buffer trigger) {
    int ix, iy, d, ip;
    boolean interrupt;
    boolean mustHave, containCompare, r;
    int playingCount;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    short uv[] = trigger.readShort1D();
    ix = trigger.readByte();
    iy = trigger.readByte();
    d = trigger.readByte();
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    r = false;
    playingCount = 0;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player == null || !player.playing()) continue;
      for (Unit unit : Map._sharedMap._units) {
        if (unit._player != player) continue;
        if (uv != null) {
          boolean v = false;
          for (short uv0 : uv) {
            if (unit._index == uv0) {
              v = true;
              break;
            }
          }
          if (!v) continue;
        }
        if (unit.targetDistance(ix, iy) <= d) {
          playingCount++;
          break;
        }
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  /**
   * Like mstPlayerArrived, but distance is measured to every unit of a squad; an empty squad lets
   * no player count.
   */
  private boolean mstPlayerCorrupted(Buffer trigger) {
    int d, ip;
    boolean interrupt;
    boolean mustHave, containCompare, r;
    int playingCount;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    short uv[] = trigger.readShort1D();
    Squad squad = Map._sharedMap.squad(trigger.readShort());
    d = trigger.readByte();
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    r = false;
    playingCount = 0;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player == null || !player.playing()) continue;
      boolean s = false;
      for (Unit unit : Map._sharedMap._units) {
        if (unit._player != player) continue;
        if (uv != null) {
          boolean v = false;
          for (short uv0 : uv) {
            if (unit._index == uv0) {
              v = true;
              break;
            }
          }
          if (!v) continue;
        }
        for (Unit unit0 : squad.units) {
          if (unit.targetDistance(unit0) <= d) {
            s = true;
            break;
          }
        }
        if (s) {
          playingCount++;
          break;
        }
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  //
  // Trigger: map structure
  //

  // Trigger: map squad
  private void mstSquad(Buffer b) {
    // Operation 0 joins each listed squad through joinSquad, 1 unlocates and destroys its units, 2
    // destroys them in place; the pass always ends afterwards.
    short[] index = b.readShort1D();
    
    switch(b.readByte()) {
    case 0:
      for (short s : index)
        Map._sharedMap.joinSquad(s);
      break;
    case 1:
      for (short s : index)
        for (Unit u : Map._sharedMap.squad(s).units) {
          u.unlocate();
          u.destroy();
        }
      break;
    case 2:
      for (short s : index)
        for (Unit u : Map._sharedMap.squad(s).units)
          u.destroy();
    }
    _mapState.ip++;
  }
  
  // Trigger: map squads exists
  private boolean mstExists(Buffer b) {
    // condition true needs every listed squad non-empty, false at least one; the outcome must
    // equal exists to continue.
    boolean condition = b.readBoolean();
    short[] index = b.readShort1D();
    boolean exists = b.readBoolean();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();
    
    boolean match = true;
    int e = 0;
    for (short s : index)
      if (Map._sharedMap.squad(s).units.size() != 0)
        e++;
    if (condition && e != index.length || !condition && e == 0)
      match = false;
    
    if (match == exists) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map name
  private void mstName(Buffer b) {
    // Sets the squad's name from a formatted string; speech uses it as a fallback name.
    Squad s = Map._sharedMap.squad(b.readShort());
    String name = mstString(b);
    s.name = name;
    _mapState.ip++;
  }
  
  // Trigger: map ability
  private void mstAbility(Buffer b) {
    // Stored as a short, so larger values wrap.
    Squad s = Map._sharedMap.squad(b.readShort());
    int ability = b.readByte();
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    s.abilities[ability] = (short) value;
    _mapState.ip++;
  }
  
  // Trigger: map focus
  private void mstFocus(Buffer b) {
    // Without the player the squad operand stays unread, which is harmless because each
    // instruction is reloaded.
    Player p = Map._sharedMap._players[b.readByte()];
    if (p != null) {
      Squad s = Map._sharedMap.squad(b.readShort());
      p.setFocusSquad(s);
    }
    _mapState.ip++;
  }
  
  // Trigger: map squad selected
  private boolean mstSelected(Buffer b) {
    // condition true requires every unit of every listed squad to be selected by p, false some
    // selected unit in at least one squad; an empty squad passes the all-units test.
    Player p = Map._sharedMap._players[b.readByte()];
    boolean condition = b.readBoolean();
    short[] index = b.readShort1D();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    boolean match = true;
    int total = 0;
    // Replays, seeking and network games check the externally reported selection
    boolean batt = _replaying != 0 || _seekFrame != 0 || Battlenet.isConnected() || Bluetooth.isConnected();
    for (short s : index) {
      Squad sq = Map._sharedMap.squad(s);
      int count = 0;
      for (Unit u : sq.units) {
        if (batt ? p.isExternSelected(u) : p.isSelected(u))
          count++;
      }
      if (condition ? count == sq.units.size() : count != 0)
        total++;
      
    }
    if (condition && total != index.length || !condition && total == 0)
      match = false;
    
    if (match) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map squad select
  private void mstSelect(Buffer b) {
    // Optionally clears p's selection, then adds every unit of the squad.
    Player p = Map._sharedMap._players[b.readByte()];
    if (p != null) {
      boolean c = b.readBoolean();
      if (c)
        p.clearSelection();
      Squad s = Map._sharedMap.squad(b.readShort());
      if (s != null)
        for (Unit u : s.units)
          p.addSelection(u);
    }
    _mapState.ip++;
  }
  
  // Trigger: map motion squad
  private boolean mstMotion(Buffer b) {
    // State 10 means this instruction's wait is over, so it advances. Otherwise each unit whose
    // _index equals count replays the same motion operands, mark and rewind resetting the buffer;
    // with the persistent flag the script waits in state 9 for the longest _waiting.
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      Squad s = Map._sharedMap.squad(b.readShort());
      int count = 0;
      int waiting = 0;
      boolean persistent = false;
      
      count = b.readShort();
      persistent = b.readBoolean();
      
      b.mark();
      for (Unit u : s.units) {
        if (u._index == count) {
          u.motion(b);
          if (u._waiting > waiting)
            waiting = u._waiting;
          b.rewind();
        }
      }
      if (persistent && waiting > 0) {
        if (_unitLocation != null) {
          _unitLocation.releaseTarget();
          _unitLocation = null;
        }
        _controlSeq = waiting;
        _controlState = 9;
        return true;
      } else
        _mapState.ip++;
      return false;
    }
  }

  // Trigger: map effect motion
  private boolean mstEffect(Buffer b) {
    // Same flow as mstMotion, calling effect on each matching unit.
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      Squad s = Map._sharedMap.squad(b.readShort());
      int count = 0;
      int waiting = 0;
      boolean persistent = false;
      
      count = b.readShort();
      persistent = b.readBoolean();
      
      b.mark();
      for (Unit u : s.units) {
        if (u._index == count) {
          u.effect(b);
          if (u._waiting > waiting)
            waiting = u._waiting;
          b.rewind();
        }
      }
      if (persistent && waiting > 0) {
        if (_unitLocation != null) {
          _unitLocation.releaseTarget();
          _unitLocation = null;
        }
        _controlSeq = waiting;
        _controlState = 9;
        return true;
      } else
        _mapState.ip++;
      return false;
    }
  }
  
  // Trigger: map destination effect
  private boolean mstDestinationEffect(Buffer b) {
    // Matching units first turn toward the destination on both turn channels; while any is still
    // turning it returns true without advancing, so the instruction is reloaded and retried next
    // tick.
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      Squad s = Map._sharedMap.squad(b.readShort());
      int count = 0;
      int waiting = 0;
      boolean persistent = false;
      
      count = b.readShort();
      int ix = b.readByte();
      int iy = b.readByte();
      int x = Map.screenX(ix);
      int y = Map.screenY(iy);
      
      // Wait until every matching unit has turned towards the destination
      for (Unit u : s.units) {
        if (u._index == count) {
          int difference = u.targetDirection(x, y);
          boolean t = u.turn(0, difference);
          boolean m = u.turn(1, difference);
          if (t && m)
            continue;
          else
            return true;
        }
      }
      
      persistent = b.readBoolean();
      
      GameObject t = new Destination(ix, iy);
      
      b.mark();
      for (Unit u : s.units) {
        if (u._index == count) {
          u.targetEffect(b, t);
          if (u._waiting > waiting)
            waiting = u._waiting;
          b.rewind();
        }
      }
      if (persistent && waiting > 0) {
        if (_unitLocation != null) {
          _unitLocation.releaseTarget();
          _unitLocation = null;
        }
        _controlSeq = waiting;
        _controlState = 9;
        return true;
      } else
        _mapState.ip++;
      return false;
    }
  }
  
  // Trigger: map target effect
  private boolean mstTargetEffect(Buffer b) {
    // Targets the first unit of the second squad; with none the instruction is skipped.
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      Squad s = Map._sharedMap.squad(b.readShort());
      int count = 0;
      int waiting = 0;
      boolean persistent = false;
      
      count = b.readShort();
      Squad sq = Map._sharedMap.squad(b.readShort());

      if (!sq.units.isEmpty()) {
        GameObject t = sq.units.get(0);
        for (Unit u : s.units) {
          if (u._index == count) {
            int difference = u.targetDirection(t);
            boolean ti = u.turn(0, difference);
            boolean tt = u.turn(1, difference);
            if (ti && tt)
              continue;
            else
              return true;
          }
        }
        
        persistent = b.readBoolean();
  
        b.mark();
        for (Unit u : s.units) {
          if (u._index == count) {
            u.targetEffect(b, t);
            if (u._waiting > waiting)
              waiting = u._waiting;
            b.rewind();
          }
        }
        if (persistent && waiting > 0) {
          if (_unitLocation != null) {
            _unitLocation.releaseTarget();
            _unitLocation = null;
          }
          _controlSeq = waiting;
          _controlState = 9;
          return true;
        }
      }
      _mapState.ip++;
      return false;
    }
  }
  
  // Trigger: map destination region
  private void mstDestinationRegion(Buffer b) {
    // Creates a region for the squad's first unit at a tile; an empty squad skips it.
    Squad s = Map._sharedMap.squad(b.readShort());
    if (!s.units.isEmpty()) {
      int index = b.readByte();
      int ix = b.readByte();
      int iy = b.readByte();
      Map._sharedMap.createRegion(s.units.get(0), index, ix, iy);
    }
    _mapState.ip++;
  }
  
  // Trigger: map target region
  private void mstTargetRegion(Buffer b) {
    // TargetPoints.init computes dix and diy from the two first units, and the region is created
    // there.
    Squad s = Map._sharedMap.squad(b.readShort());
    if (!s.units.isEmpty()) {
      Unit u = s.units.get(0);
      int index = b.readByte();
      Squad t = Map._sharedMap.squad(b.readShort());
      if (!t.units.isEmpty()) {
        GameObject u1 = t.units.get(0);
        TargetPoints tp = new TargetPoints();
        tp.init(u, u1);
        Map._sharedMap.createRegion(u, index, tp.dix, tp.diy);
      }
    }
    _mapState.ip++;
  }
  
  // Trigger: map command
  private void mstCommand(Buffer b) {
    // Issues operator to every unit of the listed squads without a target.
    short[] index = b.readShort1D();
    int operator = b.readByte();
    for (short s : index)
      for (Unit u : Map._sharedMap.squad(s).units)
        u.command(operator, null, null, Integer.MAX_VALUE, false);
    _mapState.ip++;
  }
  
  // Trigger: map destination command
  private void mstDestinationCommand(Buffer b) {
    // Issues operator to every unit of the listed squads with a shared destination tile.
    short[] index = b.readShort1D();
    int operator = b.readByte();
    int ix = b.readByte();
    int iy = b.readByte();
    Destination t = new Destination(ix, iy);
    
    for (short s : index)
      for (Unit u : Map._sharedMap.squad(s).units)
        u.command(operator, null, t, Integer.MAX_VALUE, false);

    _mapState.ip++;
  }
  
  // Trigger: map target command
  private void mstTargetCommand(Buffer b) {
    // Uses the first unit of the target squad as every unit's target; an empty squad issues
    // nothing.
    short[] index = b.readShort1D();
    int operator = b.readByte();
    Squad s = Map._sharedMap.squad(b.readShort());
    if (!s.units.isEmpty()) {
      Unit u = s.units.get(0);
      for (short s1 : index)
        for (Unit u1 : Map._sharedMap.squad(s1).units)
          u1.command(operator, null, u, Integer.MAX_VALUE, false);
    }
    _mapState.ip++;
  }
  
  // Trigger: map squad move (destination)
  private void mstMoveDestination(Buffer b) {
    short[] index = b.readShort1D();
    int ix = b.readByte();
    int iy = b.readByte();
    MapPoint mp = new MapPoint();
    
    for (short s : index)
      for (Unit u : Map._sharedMap.squad(s).units) {
        // mp is reset per unit because locatablePosition writes the found position back; units
        // without a free position stay put.
        mp.ix = ix;
        mp.iy = iy;
        if (Map._sharedMap.locatablePosition(u, u.type(), mp, u._width, u._height, -1))
          u.locate(mp.ix, mp.iy);
      }
    _mapState.ip++;
  }
  
  // Trigger: map squad move (target)
  private void mstMoveTarget(Buffer b) {
    // The centre is the integer average tile of the target squad: (10, 4) and (13, 7) give (11,
    // 5). Those target units are also added to the control's selection.
    short[] index = b.readShort1D();
    Squad s = Map._sharedMap.squad(b.readShort());
    
    if (!s.units.isEmpty()) {
      int ix = 0;
      int iy = 0;
      for (Unit u : s.units) {
        ix += u._ix;
        iy += u._iy;
        Map._sharedMap._control.addSelection(u);
      }
      ix /= s.units.size();
      iy /= s.units.size();

      MapPoint mp = new MapPoint();
      for (short s1 : index)
        for (Unit u : Map._sharedMap.squad(s1).units) {
          mp.ix = ix;
          mp.iy = iy;
          if (Map._sharedMap.locatablePosition(u, u.type(), mp, u._width, u._height, -1))
            u.locate(mp.ix, mp.iy);
        }
    }
    
    _mapState.ip++;
  }
  
  // Trigger: map squad compare degrees
  private boolean mstCompareDegree(Buffer b) {
    // Applies compareDegree with operator and value to each unit; all or any per squad, per
    // condition.
    boolean condition = b.readBoolean();
    short[] indices = b.readShort1D();
    int operator = b.readByte();
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    int ip = b.readShort();
    boolean persistent = b.readBoolean();
    
    boolean match = true;
    
    int total = 0;
    for (short s : indices) {
      List<Unit> u = Map._sharedMap.squad(s).units;
      int count = 0;
      for (Unit u1 : u) {
        if (u1.compareDegree(operator, value))
          count++;
      }
      if (condition ? count == u.size() : count != 0)
        total++;
    }
    
    if (condition && total != indices.length || !condition && total == 0)
      match = false;
    
    if (match) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map squad revise degrees
  private void mstReviseDegree(Buffer b) {
    // Revises each unit's degree with operator and value.
    short[] indices = b.readShort1D();
    int operator = b.readByte();
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    
    for (short s : indices)
      for (Unit u : Map._sharedMap.squad(s).units)
        u.reviseDegree(operator, value, null);
    
    _mapState.ip++;
  }
  
  // Trigger: map squad arrived
  private boolean mstArrived(Buffer b) {
    // A squad passes when all (condition) or any of its units lie within distance of the tile;
    // arrive says whether arrival is required.
    boolean condition = b.readBoolean();
    short[] indices = b.readShort1D();
    int ix = b.readByte();
    int iy = b.readByte();
    int distance = b.readByte();
    boolean arrive = b.readBoolean();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    boolean match = true;
    
    int total = 0;
    for (short s : indices) {
      List<Unit> u = Map._sharedMap.squad(s).units;
      int count = 0;
      for (Unit u1 : u) {
        if (u1.targetDistance(ix, iy) <= distance)
          count++;
      }
      if (condition ? count == u.size() : count != 0)
        total++;
    }
    
    if (condition ? total != indices.length : total == 0)
      match = false;
    
    if (match == arrive) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map squad corrupted
  private boolean mstCorrupted(Buffer b) {
    // Counts units within distance of at least one unit of squad t.
    boolean condition = b.readBoolean();
    short[] indices = b.readShort1D();
    Squad t = Map._sharedMap.squad(b.readShort());
    int distance = b.readByte();
    boolean corrupt = b.readBoolean();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    boolean match = true;
    
    int total = 0;
    for (short s : indices) {
      List<Unit> u = Map._sharedMap.squad(s).units;
      int count = 0;
      for (Unit u1 : u)
        for (Unit u2 : t.units) {
          if (u1.targetDistance(u2) <= distance) {
            count++;
            break;
          }
        }
      if (condition ? count == u.size() : count != 0)
        total++;
    }
    
    if (condition ? total != indices.length : total == 0)
      match = false;
    
    if (match == corrupt) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map attract
  private void mstAttract(Buffer b) {
    // Moves every unit of the squad to player p, passed in both player arguments.
    Squad s = Map._sharedMap.squad(b.readShort());
    Player p = Map._sharedMap._players[b.readByte()];
    for (Unit u : s.units) {
      u.rejoin(p, p);
    }
    _mapState.ip++;
  }
  
  // Trigger: map kill count
  private void mstKillCount(Buffer b) {
    // Sums kills[index] over the listed squads into a variable, optionally zeroing them so the
    // next count starts fresh.
    int destination = b.readInt();
    int index = b.readByte();
    short[] squads = b.readShort1D();
    boolean reset = b.readBoolean();
    
    int count = 0;
    for (short s : squads) {
      Squad sq = Map._sharedMap.squad(s);
      count += sq.kills[index];
      if (reset)
        sq.kills[index] = 0;
    }
    Map._sharedMap._variables[destination] = count;
    _mapState.ip++;
  }
  
  // Trigger: map vision
  private void mstShow(Buffer b) {
    // Reveals radius r around the tile for timeout seconds, converted at 20 frames per second.
    int ix = b.readByte();
    int iy = b.readByte();
    int r = b.readByte();
    int index = b.readByte();
    boolean detection = b.readBoolean();
    int timeout = b.readShort();
    
    Map._sharedMap.createVision(ix, iy, 0, 0, r, index, detection, timeout * 20); 
    _mapState.ip++;
  }
  
  // Trigger: map timeout
  private boolean mstTimer(Buffer b) {
    // The variable holds a deadline frame; 0 means unset, so the first pass sets it: frame 400 and
    // value 3 give 460. Once reached, reset clears it so the timer can restart.
    int index = b.readInt();
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    value *= 20;
    boolean timeout = b.readBoolean();
    boolean reset = b.readBoolean();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    if (Map._sharedMap._variables[index] == 0)
      Map._sharedMap._variables[index] = Map._sharedMap._frame + value;
    boolean t = (Map._sharedMap._variables[index] <= Map._sharedMap._frame);
    if (t && reset)
      Map._sharedMap._variables[index] = 0;
    
    if (t == timeout) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map random number
  private boolean mstRandom(Buffer b) {
    // Draws GameRandom.random(0, 100) from the shared game generator before reading any operand,
    // so peers and replays running the same instructions draw the same values; value 30 passes on
    // draws under 30.
    int frequency = GameRandom.random(0, 100);
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    if (frequency < value) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map lock
  private boolean mstLock(Buffer b) {
    // Freezes the script for frame ticks: a persistent lock waits in state 9, otherwise state 7,
    // where a touch can skip it.
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      int frame = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
      boolean persistent = b.readBoolean();
      
      if (_unitLocation != null) {
        _unitLocation.releaseTarget();
        _unitLocation = null;
      }
      _controlSeq = frame;
      _controlState = (persistent ? 9 : 7);
      return true;
    }
  }
  
  // Trigger: map move
  private boolean mstMoveScreenDestination(Buffer b) {
    // A zero duration jumps the view; otherwise it moves in equal steps, 320 to 640 in 8 ticks is
    // 40 per tick. Only a persistent scroll with a duration waits for it.
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      float x = Map.screenX(b.readByte());
      float y = Map.screenY(b.readByte());
      _autoScroll = b.readByte();
      boolean persistent = b.readBoolean();
      
      if (_autoScroll == 0)
        Map._sharedMap._control.setScroll(x, y);
      else {
        _dx = (x - Map._sharedMap._control.x()) / _autoScroll;
        _dy = (y - Map._sharedMap._control.y()) / _autoScroll;
      }
      
      if (!persistent || _autoScroll == 0)
        _mapState.ip++;
      else {
        if (_unitLocation != null) {
          _unitLocation.releaseTarget();
          _unitLocation = null;
        }
        _controlSeq = _autoScroll;
        _controlState = 9;
        return true;
      }
      return false;
    }
  }

	/* ---------- - - クエリ - - ---------- */
	
	public boolean paused()
	{
		// Whether frames are currently held back.
		return _paused;
	}
	
	
	
	
	/* - - 画面スクロール - - */
	
	private boolean mstMoveScreenTarget(Buffer buffer)
	{
		// Scrolls to the squad's first unit; an empty squad skips the instruction without reading
		// the remaining operands.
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
			
			if (!squad.units.isEmpty())
			{
				/* ---------- - - 部隊座標取得 - - ---------- */
				
				float px = squad.units.get(0).x();
				
				float py = squad.units.get(0).y();
				
				/* ---------- - - 自動スクロール取得 - - ---------- */
				
				_autoScroll = (int)(buffer.readByte());
				
				// lock has the role the persistent flag has in mstMoveScreenDestination.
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

		// Read unsigned and divided by 100: 75 targets zoom 0.75, and 0 leaves the zoom as it is.
		_autoZoom = reduction / 100.0F;
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}
	
	

	/* - - 会話 - - */
	
	private boolean mstSpeech(Buffer buffer)
	{
		// Resumed by state 10, the squad operand only decides whether focus is cleared, then the
		// speech goes. Otherwise it shows the speech, focuses and centres the squad and waits in
		// state 7 for a touch or 200 ticks.
		boolean suspended;
		
		/* ---------- - - シナリオ設定モード制御 - - ---------- */
		
		if (_controlState == 10)
		{
			/* ---------- - - 部隊取得 - - ---------- */
			
			Squad squad = Map._sharedMap.squad(buffer.readShort());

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
	
		
	
	private boolean mstMessage(Buffer buffer, final boolean treated)
	{
		// Type 0 pushes a line, 3 sets the caption, 1 shows a blocking overlay and waits, 2 also
		// stores the text as the mission; other types are skipped. treated is false while
		// fast-forwarding, so no overlay is made but the wait remains.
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
					// Named so the state 10 branch can find and remove it.
					layer.setName("mstMessageLayer");
					layer.setFrame(bounds());
					layer.setTransition(32);
					layer.setTransitionDuration(0.25F);
					layer.setDrawListener(onDrawMapMessage);
					layer.setTouchesBeganListener(onTouchesBeganMapMessage);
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
		
		// Marks the tile with an event in the neutral colour, also drawn on the minimap.
		int ty = (int)(buffer.readByte());
		
		/* - - イベント発生 - - */
		
		Map._sharedMap.createEvent(GameData.sharedData.neutralColor, tx, ty);
		
		/* - - 次命令 - - */
		
		_mapState.ip ++;
	}

	
	
	/* - - アニメーション - - */
	
	private void mstAnimation(int key, int anim, int px, int py, int speed, int layer, int option)
	{
		// Options: 0 loops and moves on; 1 creates only when none with this key remain; 2 stays,
		// creating when none remain, until animationRemaining reports 1; 3 creates and waits in
		// state 7, removing it when resumed.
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
	
	
	private void mstAnimation(int key, int anim, Squad squad, int speed, int layer, int option)
	{
		// Same options applied to every unit of the squad; an empty squad skips the instruction.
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
	
	
	private void mstGlobalAnimation(Buffer buffer)
	{
		/* ---------- - - アニメーションキー取得 - - ---------- */
		
		int key = buffer.readInt();
		
		/* ---------- - - アニメーション番号取得 - - ---------- */
		
		int anim = buffer.readShort();
		
		/* ---------- - - アニメーションポイント取得 - - ---------- */
		
		int px = (int)(buffer.readShort());
		
		// Global animations use map-unit coordinates and always go to layer 2, which onDrawCover
		// draws.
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
		
		// Tile coordinates are converted with Map.screenX and Map.screenY.
		int py = Map.screenY(buffer.readByte());
		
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
		
		// The squad's units give the positions, handled by the squad overload.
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
		// Starts a tint fade to color over speed; with lock and nonzero speed the script waits
		// speed ticks in state 9.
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
			
			_screenColor.color(color, speed);
			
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
		
		// Plays only when treated, so fast-forwarding stays silent.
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
		
		// Plays at tile coordinates through the map.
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
		
		// Plays at the squad's first unit; an empty squad plays nothing.
		if (!squad.units.isEmpty())
		{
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
					// Replays and seeks ignore skips; the recorded -4 drives them.
					// shrinkFormatString returns the text left beyond the 375 by 55 box, and a
					// non-empty rest becomes the next page with a fresh 200-tick wait.
					_mapSpeech.msg = nextmsg;
					
					/* - - コントロールモード変更 - - */
					
					_controlSeq = 200;
					
					// After the last page a -4 goes into the local input: offline the state
					// becomes 10 at once and the record is logged with the input; online it stays
					// 8 until parseFrameCommand reads the echo.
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
		// Runs one trigger pass unless the map has no triggers or the game has a result. State 7
		// counts down and then skips as a touch would, state 8 waits for the echoed skip, state 9
		// counts down and sets 10 so the next pass lets the suspended instruction finish.
		if ((Map._sharedMap._triggers != null) && (_gameResult == 0))
		{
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
			// The switch to 10 takes effect on the next call; this pass runs no instructions.
			case 9:
				/* ---------- - - シナリオ設定スクリーンウェイト処理 - - ---------- */
				
				if (_controlSeq > 0)
				{
					_controlSeq --;
				}
				else
				{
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
					// A null state starts at procedure 0, instruction 0, so after the main
					// procedure runs off its end the next pass evaluates it again from the top.
					_mapState = new MapState();
				}
				
				instructions:
				while ((Map._sharedMap._triggers[_mapState.proc] != null) && (_mapState.ip < Map._sharedMap._triggers[_mapState.proc].length))
				{
					// Each instruction is reloaded into the pooled buffer, so a retried or
					// early-returning handler reads its operands from the start.
					buffer.init(Map._sharedMap._triggers[_mapState.proc][_mapState.ip]);
					
					// Opcodes are read unsigned.
					int opcode = buffer.readByte() & 255;
					
					switch (opcode)
					{
					case 1:
						mstMeleeGame(buffer);
						
						// Melee checks, squad operations and animations always end the pass,
						// limiting them to one per tick.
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
						// A handler returning true ends the pass without popping, so the jumped-to
						// or suspended instruction runs first next tick.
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

						// End and next-scene instructions leave at once; the next scene starts
						// with a null _mapState.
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
						if (mstCompareDegree(buffer))
						{
							break scenario;
						}
						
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
			
			buffer.release();

			// A leftover state 10 is cleared so it cannot end a later wait.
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
		// True when none of the mask's bits are set.
		return (_uimask & mask) == 0;
	}
	
	
	
	/* - - ローカルコマンドバッファ取得 - - */
	
	public Buffer localCommandBuffer()
	{
		// Buffer other layers write input into; it is flushed every tick.
		return _localCommandBuffer;
	}

	/**
	 * Panel shown while the server waits on stalled players: lists their names, counts down from
	 * maxPausedFrame / 20 seconds sending an empty command each second, and opens chat when
	 * touched.
	 */
	@SuppressWarnings("unused")
	private class GameWaitingLayer extends Layer {

		private String msg;
		private int second;

		public GameWaitingLayer(String[] names, int maxPausedFrame)
		{
			String m = GameData.sharedData.messages[11];
			for (String n : names) {
				m += String.format("\n%s", n);
			}
			msg = m;
			// 20 paused frames per second of waiting
			second = maxPausedFrame / 20;

			setName("GameWaitingLayer");
			setFrame(50, 50, 380, 220);
			setTimeoutDuration(1.0f);
			setTransition(32);
		}

		@Override
		public void onTimeout()
		{
			if (second > 0) {
				second--;
				refresh();
				Battlenet.requestCommand(null);
			}
		}

		@Override
		public void onDraw(Graphics graphics)
		{		
			graphics.setColor(Color.f(0,0,0,0.5f));
			graphics.drawRoundRect(bounds(), 10.0f, true);
			graphics.setColor(Color.White);
			
			graphics.drawFormatString(msg, 10, 10, width()-20, height()-40);
			String str = String.format(GameData.sharedData.messages[12], second);
			graphics.drawString(str, width()/2.0f, height()-10, 9);
		}

		@Override
		public void onTouchesEnded()
		{
			view().addLayer(_gameChatLayer);
		}
	}

	/**
	 * Pop-up menu whose item tags serve both as message indices for the labels and as action
	 * codes.
	 */
	private class GameMenuLayer extends Layer {
		
		private Layer.OnDrawListener onDrawItem = new Layer.OnDrawListener () {
			@Override public void onDraw(Layer sender, Graphics graphics) {
				if (_listBox.selectedItem() == sender) CommonInterface.drawItemBorder(graphics, sender.bounds(), true);
				graphics.setColor(Color.White);
				graphics.drawString(GameData.sharedData.messages[sender.tagAsInt()], sender.width()/2.0f, sender.height()/2.0f, 5);
			}
		};
		
		private DialogLayer.OnSelectListener onSelectDialogExit = new DialogLayer.OnSelectListener() {
			@Override public void onSelect(DialogLayer sender) {
				if (sender.selection()==0) {
					processGameExit();
				} else {
					sender.removeFromParent(true);
				}
			}
		};
		
		private Layer.OnTouchesListener onTouchesEndedItem = new Layer.OnTouchesListener () {
			@Override public void onTouches(Layer sender) {
				switch (sender.tagAsInt()) {
				case 0: pause(); break;
				case 1: resume(); break;
				case 2: showChatMenu(); break;
				case 3: showSave(); break;
				case 4: showLoad(); break;
				case 5: showMission(); break;
				case 6: showOption(); break;
				case 7: showExit(); break;
				case 8: processGameExit(); break;
				}
			}
		};
		
		public Layer itemWithIndex(int idx)
		{
			Layer layer = new Layer();
			layer.setTagAsInt(idx);
			layer.setFrame(0, 0, 120, 20);
			layer.setDrawListener(onDrawItem);
			layer.setTouchesEndedListener(onTouchesEndedItem);
			return layer;
		}
		
		private ListBox _listBox = new ListBox();
		
		/**
		 * Pause or Resume first, then Chat online or Save and Load offline, neither in replays,
		 * then Mission, Option and an exit that asks for confirmation only while no result exists.
		 */
		public GameMenuLayer()
		{
			if (_paused) {
				_listBox.addLayer(itemWithIndex(1)); // Resume
			} else {
				_listBox.addLayer(itemWithIndex(0)); // Pause
			}
			if (_replaying == 0) {
			if (Network.networkType() != Network.NetworkType.OFFLINE) {
				_listBox.addLayer(itemWithIndex(2)); // Chat
			} else {
				_listBox.addLayer(itemWithIndex(3)); // Save
				_listBox.addLayer(itemWithIndex(4)); // Load
			}
			}
			_listBox.addLayer(itemWithIndex(5)); // Mission
			_listBox.addLayer(itemWithIndex(6)); // Option
			_listBox.addLayer(itemWithIndex(_gameResult == 0 ? 7 : 8)); // Exit

			// Each row is 20 pixels, so the list and panel grow with the item count.
			_listBox.setFrame(5, 5, 120, _listBox.layers().size() * 20);
			_listBox.setScrollColor(Color.a(0.5f));
			
			setFrame(35,30,120,10+_listBox.layers().size() * 20);
			setTransition(40);
			setTransitionDuration(0.25f);
			addLayer(_listBox);
		}
		
		@Override
		public void onDraw(Graphics graphics)
		{
			graphics.setColor(Color.f(0,0,0,0.5f));
			graphics.drawRoundRect(bounds(), 5, true);
		}

		@Override
		public void onTouchesCancelled()
		{
			removeFromParent(true);
		}
		
		private void showChatMenu()
		{
			view().addLayer(_gameChatLayer);
			removeFromParent(true);
		}

		private void showSave()
		{
			GameBrowseLayer layer = new GameBrowseLayer(0);
			layer.setSelectListener(onSave);
			EAGLView view = view();
			view.addLayer(layer);
			removeFromParent(true);
		}

		private void showLoad()
		{
			GameBrowseLayer layer = new GameBrowseLayer(1);
			layer.setSelectListener(onLoad);
			EAGLView view = view();
			view.addLayer(layer);
			removeFromParent(true);
		}

		private void showMission()
		{
			// Null texts become empty strings before the mission summary is formatted.
			String name = Map._sharedMap._name;
			String objectives = Map._sharedMap._objectives;
			String mission = Map._sharedMap._mission;
			if (name == null) name = "";
			if (objectives == null) objectives = "";
			if (mission == null) mission = "";
			
			String msg = String.format(GameData.sharedData.messages[37], name, objectives, mission);
			view().addLayer(new DialogLayer(msg, 1));
		}

		private void showOption()
		{
			view().addLayer(new GameOptionsLayer());
			removeFromParent(true);
		}
		
		private void showExit()
		{
			DialogLayer dialogLayer = new DialogLayer(GameData.sharedData.messages[18], 2);
			dialogLayer.setSelectListener(onSelectDialogExit);
			view().addLayer(dialogLayer);
		}
		
		private void pause()
		{
			// Offline pauses locally; online asks the server, and the pause arrives for everyone
			// through receivePause.
			switch (Network.networkType()) {
			case OFFLINE:	_paused = true; break;
			case BATTLENET:	Battlenet.requestPause(); break;
			case BLUETOOTH:	Bluetooth.requestPause(); break;
			}
			removeFromParent(true);
		}

		private void resume()
		{
			// Offline resumes locally; online the resume arrives through receiveResume.
			switch (Network.networkType()) {
			case OFFLINE:	_paused = false; break;
			case BATTLENET:	Battlenet.requestResume(); break;
			case BLUETOOTH:	Bluetooth.requestResume(); break;
			}
			removeFromParent(true);
		}
	}
}
