/*
 * Defines protocol constants: a packet capacity, connection states, short opcodes grouped mostly
 * by hundreds into account, content, channel, room, profile, board, friend, ranking, message,
 * shop, item, ladder and in-game ranges, plus three message levels. Its only behaviour is
 * networkType(), which asks Battlenet and then Bluetooth whether they are connected. Apart from
 * the two enums and that method, every member is a static final constant.
 */
package com.zalrivio.android.client.Network;

public class Network 
{
	/**
	 * A primitive compile-time constant, so classes compiled against it copy the value and must be
	 * rebuilt if it changes; 30720 is 30 × 1024.
	 */
	public final static int PACKET_CAPACITY = 30720;
	
	/**
	 * Connection states; this class declares them but enforces no transitions between them.
	 */
	public enum Status
	{
		INIT,
		CONNECTING,
		CONNECTED,
		RECONNECTING,
		CLOSED,
	}
	
	/**
	 * Opcodes are declared short, matching the short code InvalidOperationException carries, so
	 * each must stay at or below 32767; the largest here is 5010. Codes 0 to 2 and 100 to 101 come
	 * before the account range.
	 */
	public static final short OP_RECONNECT 		 	   = 0; 

	public static final short OP_PING 		 	   	   = 1; 
	public static final short OP_CLOSE 		 	   	   = 2; 
	
	public static final short OP_CONNECT 		 	   = 100; 
	public static final short OP_PATCH 		 		   = 101; 
		
	//
	// ACCOUNT
	//
	public static final short OP_REGISTER 		 	   	= 200; 
	/**
	 * Account opcodes run without gaps from 200, on the line above, to 206.
	 */
	public static final short OP_CHANGE_PASSWORD 	    = 201; 
	public static final short OP_USER_LOGIN 		 	= 202; 
	public static final short OP_BLOCK 		 	        = 203; 
	public static final short OP_NEWS  	                = 204; 
	public static final short OP_RENEWAL 		 	    = 205;
	public static final short OP_UPDATE_CASH 		    = 206; 
	
	/**
	 * Declared int rather than short, unlike the opcodes around them.
	 */
	public static final int MSG_LEVEL0 = 0;
	public static final int MSG_LEVEL1 = 1;
	public static final int MSG_LEVEL2 = 2;

	
	/*
	 * 300 : CONTENT PERMISSION
	*/
	public static final short OP_CONTENT_PERMISSION = 300;
	/**
	 * Content opcodes run from 300 to 305 without gaps.
	 */
	public static final short OP_DOWNLOAD_CONTENT = 301; 
	public static final short OP_UPLOAD_CONTENT = 302;
	public static final short OP_SAVE_CONTENT = 303;
	public static final short OP_CONTENTS = 304;
	public static final short OP_DELETE_CONTENTS = 305;
	
	//
	// 400 : ACCOUNT MANAGE
	//
	public static final short OP_ACCOUNTS = 400; 
	/**
	 * Account-management opcodes run from 400 to 404.
	 */
	public static final short OP_ACCOUNT_LOGIN = 401; 
	public static final short OP_CREATE_ACCOUNT = 402;
	public static final short OP_CHANGE_ACCOUNT = 403; 
	public static final short OP_DELETE_ACCOUNT = 404; 
	
	//
	// 500 : CHANNEL MANAGE
	//
	public static final short OP_CHANNELS = 500; 
	/**
	 * Channel opcodes run from 500 to 509, then 511 and 512; no constant uses 510.
	 */
	public static final short OP_CHANNEL = 501; 
	public static final short OP_EXIT_CHANNEL = 502; 
	public static final short OP_CREATE_CHANNEL = 503; 
	public static final short OP_MOVE_CHANNEL = 504; 
	public static final short OP_NOTIFY_ENTER_CHANNEL = 505; 
	public static final short OP_NOTIFY_EXIT_CHANNEL = 506; 
	public static final short OP_INVITE_CHANNEL = 507;
	public static final short OP_NOTIFY_INVITE_CHANNEL = 508;
	public static final short OP_BLOCK_CHANNEL = 509;
	public static final short OP_CHANNEL_CHAT = 511;
	/**
	 * The block-channel notification declared next is 5010, not a value inside the 500 to 512
	 * block.
	 */
	public static final short OP_MEGAPHONE = 512;

	// Notification
	public static final short OP_NOTIFY_BLOCK_CHANNEL = 5010;
	
	//
	// 700 : ROOM MANAGE
	//
	public static final short OP_ROOMS = 700; 
	/**
	 * Room opcodes run from 700 to 716 without gaps.
	 */
	public static final short OP_CREATE_ROOM = 701; 
	public static final short OP_ENTER_ROOM = 702; 
	public static final short OP_EXIT_ROOM = 703; 
	
	// Notification
	public static final short OP_NOTIFY_ENTER_ROOM = 704; 
	public static final short OP_NOTIFY_EXIT_ROOM = 705; 
	
	public static final short OP_CHANGE_HOST = 706;
	public static final short OP_INVITE_ROOM = 707;
	public static final short OP_NOTIFY_INVITE_ROOM = 708;
	
	public static final short OP_CHANGE_RACE = 709;
	public static final short OP_CHANGE_SLOT = 710;
	public static final short OP_SWITCH_SLOT = 711;
	
	public static final short OP_OPEN_ROOM 		 	= 712; 
	public static final short OP_ROOM_CHAT 		 	= 713; 
	public static final short OP_ROOM_READY 		= 714; 
	public static final short OP_ROOM_START 		= 715; 
	public static final short OP_HOST_EXIT 			= 716; 
	

	//
	//800 : PROFILES
	//
	public static final short OP_USER_STATUS 		 	= 800; 
	/**
	 * Profile opcodes run from 800 to 807.
	 */
	public static final short OP_PROFILE 		 	    = 801; 
	public static final short OP_CHANGE_PICTURE 		 = 802; 
	public static final short OP_CHANGE_EMBLEM 		 = 803; 
	public static final short OP_NOTIFY_CHANGE_PROFILE 	= 804; 
	public static final short OP_ACHIEVEMENTS 		 = 805; 
	public static final short OP_OBTAIN_ACHIEVEMENTS = 806; 
	public static final short OP_EMBLEMS             = 807;
	
	//
	// FRIENDS
	//
	public static final short OP_FRIENDS                = 1000;
	/**
	 * Friends (1000 to 1002) are declared before boards (900 to 908); declaration order does not
	 * affect any value.
	 */
	public static final short OP_ADD_FRIEND 		 	= 1001; 
	public static final short OP_DELETE_FRIEND 		= 1002; 

	
	
	//
	// BOARDS
	//
	public static final short OP_BOARDS                 = 900;
	public static final short OP_ARTICLES 		 		= 901; 
	public static final short OP_WRITE_ARTICLE 		 	= 902; 
	public static final short OP_MODIFY_ARTICLE 		= 903;
	public static final short OP_DELETE_ARTICLE 		= 904;
	public static final short OP_ARTICLE        		= 905;
	public static final short OP_WRITE_REPLY   		 	= 906;
	public static final short OP_DELETE_REPLY   		= 907;
	public static final short OP_SCRAP_ARTICLE 		 	= 908;
	
	
	/*
	 * 1100 : RANKS
	 */
	public static final short OP_RANKINGS = 1100;
	
	/*
	 * 1200 : MESSAGES
	 */
	public static final short OP_MESSAGE                 = 1200;
	/**
	 * Message opcodes are 1200 and 1201.
	 */
	public static final short OP_ADMIN_MESSAGE 		 = 1201;

	/*
	 * 1300 : SHOPPING
	 */
	public static final short OP_CASHSHOP = 1300;
	/**
	 * Shop opcodes run from 1300 to 1308.
	 */
	public static final short OP_CONTENT_PRODUCTS =  1301;
	public static final short OP_CASH_PRODUCTS =  1302;
	public static final short OP_PRODUCTS =  1303;
	public static final short OP_PURCHASE_CASH =  1304;
	public static final short OP_PURCHASE_PRODUCT =  1305;
	public static final short OP_PRESENT_PRODUCT =  1306;
	public static final short OP_NOTIFY_PRESENT_PRODUCT =  1307;
	public static final short OP_INVENTORY = 1308;
	
	
	/*
	 * 1400 : ITEMS
	 */
	public static final short OP_CHANNEL_PERMISSION = 1401; 
	public static final short OP_ITEMS =  1400;
	public static final short OP_REWARDS =  1402;


	//
	// 600 : LADDERS
	//
	public static final short OP_LADDER_MAPS             = 600; 
	public static final short OP_LADDER_READY   = 601; 
	public static final short OP_LADDER_CANCEL   = 602; 
	public static final short OP_LADDER_MATCH   = 603; 
	public static final short OP_LADDER_FAIL    = 604; 
	public static final short OP_LADDER_START   = 605; 
	public static final short OP_LADDER_RESULT   = 606; 
	
	
	//
	// 2000 : GAMES
	//
	public static final short OP_START             		   = 2000; 
	public static final short OP_COMMAND             		= 2001;
	public static final short OP_LATENCY            		= 2002;
	public static final short OP_WAIT           		    = 2003;
	public static final short OP_WAKEUP           		    = 2004;
	public static final short OP_PAUSE           		    = 2005;
	public static final short OP_RESUME           		    = 2006;
	public static final short OP_GAME_RESULT           		= 2007;

	/**
	 * The three kinds networkType() can return.
	 */
	public enum NetworkType {
		OFFLINE, BATTLENET, BLUETOOTH
	}

	/**
	 * Battlenet is tested first, so BATTLENET wins when both report connected; OFFLINE results
	 * only when neither does.
	 */
	public static NetworkType networkType() {
		return Battlenet.isConnected() ? NetworkType.BATTLENET
				: Bluetooth.isConnected() ? NetworkType.BLUETOOTH
						: NetworkType.OFFLINE;
	}

}
