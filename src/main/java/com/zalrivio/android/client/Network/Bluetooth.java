/*
 * Runs peer-to-peer Bluetooth multiplayer: finding hosts, creating and joining rooms, keeping the
 * lobby in step and relaying match commands. One device hosts through GameServer, which listens
 * for an RFCOMM link and keeps the room. It answers each request to one peer or to all, and loops
 * each broadcast back into the host's own processProtocol. A joining device connects with
 * ConnectThread and then talks through a ConnectedThread. Reader threads only append raw bytes to
 * a buffer; the static run() poll drains it, sends pings, checks timeouts and hands decoded
 * packets to NetworkDelegate observers registered per op code. Packets sent over a link or through
 * receiveData carry the "RTS!" signature, a 32-bit sequence index, a 16-bit length and a body
 * starting with a 16-bit op code, and indices must arrive in order.
 */
package com.zalrivio.android.client.Network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Common.WaitingLayer;
import com.zalrivio.android.client.Interface.Connect.CloseLayer;
import com.zalrivio.android.client.Interface.Connect.ConnectLayer;
import com.zalrivio.android.client.RTS.RTSGameActivity;
import com.zalrivio.android.client.Room.PeerSlotUser;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.RoomSummary;
import com.zalrivio.android.client.Room.Slot;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

/**
 * All state lives on the one instance in sharedBluetooth; the static request methods return
 * without doing anything while it is null, so calls made after close() are dropped.
 */
public class Bluetooth {
	// protocol op codes
	private static final short PING = 1;
	/**
	 * Lobby op codes: a client request is answered by the host with the same op code, while 704,
	 * 705 and 715 are only ever sent by the host.
	 */
	private static final short REQUEST_ROOMS = 700;
	private static final short CREATE_ROOM = 701;
	private static final short ENTER_ROOM = 702;
	private static final short EXIT_ROOM = 703;
	private static final short NOTIFY_ENTER_ROOM = 704;
	private static final short NOTIFY_EXIT_ROOM = 705;
	private static final short CHANGE_RACE = 709;
	private static final short CHANGE_SLOT = 710;
	private static final short SWITCH_SLOT = 711;
	private static final short OPEN_ROOM = 712;
	private static final short ROOM_CHAT = 713;
	private static final short ROOM_READY = 714;
	private static final short NOTIFY_START = 715;
	/**
	 * Never written to a link; used only as the observer key for delegates told that the
	 * connection to the host was lost.
	 */
	private static final short HOST_EXIT = 716;
	/**
	 * Match op codes: GAME_COMMAND carries player commands that the host collects and rebroadcasts
	 * in batches, and GAME_LATENCY is only read by the host.
	 */
	private static final short GAME_START = 2000;
	private static final short GAME_COMMAND = 2001;
	private static final short GAME_LATENCY = 2002;
	private static final short GAME_PAUSE = 2005;
	private static final short GAME_RESUME = 2006;

	// timings in milliseconds
	private static final long PING_TIME = 1000;
	/**
	 * A link with no packet for this long before the match, or for GAME_COMMAND_TIMEOUT once it
	 * has started, is treated as lost by receivePacket; pings every PING_TIME keep it alive in the
	 * lobby.
	 */
	private static final long PING_TIMEOUT = 5000;
	private static final long GAME_COMMAND_TIMEOUT = 20000;

	/**
	 * The one live instance: null before connect() and after close(), which every static entry
	 * point checks first.
	 */
	static Bluetooth sharedBluetooth;
	BluetoothAdapter _btAdapter;
	
	EAGLView _view;
	
	/**
	 * Devices known from bonding or from discovery, keyed by MAC address; every access
	 * synchronizes on this map.
	 */
	Map<String,RemoteDevice> _pairedDevices;
	/**
	 * Feeds discovery results into addDevice with scan=true so they are marked recent; the
	 * discovery-finished broadcast is passed on as a null device, which makes addDevice schedule a
	 * room list refresh.
	 */
	private final BroadcastReceiver scanReceiver =  new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addDevice(device, true);
                
            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
            	Log.v("Bluetooth","ACTION_DISCOVERY_FINISHED");
            	addDevice(null, false);
            	
            }
        }
    };
	
	/**
	 * Client-side connector: retries an RFCOMM connect to the chosen host until it succeeds or is
	 * cancelled. A repeating UITimer task gives up once 15000 ms have passed by calling
	 * onEnterRoomFail, which cancels this thread. On success it starts the ConnectedThread and
	 * schedules the ENTER_ROOM request.
	 */
	private class ConnectThread extends Thread {
	    private BluetoothSocket socket;
	    private volatile boolean cancelled;
	    private final BluetoothDevice serverDevice;

	    /**
	     * Absolute deadline in currentTimeMillis terms, fixed at construction, so all retries
	     * share one 15000 ms budget.
	     */
	    private long connectTimeout;
	    private UITimer.Task connectTimer;
	    
	    public ConnectThread(BluetoothDevice serverDevice) {
	        this.serverDevice = serverDevice;
	        
	        connectTimeout = System.currentTimeMillis() + 15000;
	        // The task only checks the deadline. Cancelling and nulling the timer under this
	        // thread's lock keeps it from firing twice and lets run() and cancel() see that it is
	        // gone.
	        connectTimer = UITimer.sharedTimer().startRepeating("ConnectTimer", 5f, new Runnable() {
				public void run() {
					if(connectTimeout < System.currentTimeMillis()){
						synchronized(ConnectThread.this){
							connectTimer.cancel();
							connectTimer = null;
						}
						if(sharedBluetooth != null)
							onEnterRoomFail();
					}
				}
			});
	    }

	    /**
	     * Each attempt needs a fresh socket because a failed one is closed. The UUID must match
	     * the one ServerListenThread registers, or the service lookup finds no record. A creation
	     * failure leaves socket null, which run() treats as a retry after 500 ms.
	     */
	    private synchronized void resetConnect(){
	    	UUID uuid = UUID.fromString("0be37144-d704-5b3b-a94e-ebA6Bf5d8fe8");
	        BluetoothSocket tmp = null;
            try {
            	tmp = serverDevice.createRfcommSocketToServiceRecord(uuid);
			}catch (Exception e) {
				Log.v("Bluetooth","CreateRFC error:"+e.toString());
			}
            this.socket = tmp;
	    }
        /**
         * Connect loop: it leaves with connected=true on the first successful connect, or when
         * cancel() has set the flag between attempts.
         */
        public void run() {
            boolean connected=false;
            
            while(!cancelled){
            	if(!this.isAlive())
            		return;

            	resetConnect();
            
	            if (socket == null){
	            	try{
	            		Thread.sleep(500);
	            	}catch (Exception e){}
	            	continue;
	            }
	            
	            try {
	                // Blocks until the link is up or fails; a failure closes the socket and the
	                // loop tries again with a new one.
	                socket.connect();
	                connected = true;
	                break;
	            }catch (IOException connectException) {
	                Log.v("Bluetooth","Connect error : "+((connectException != null)?connectException.toString():""));
	                try {
						socket.close();
					} catch (IOException e) {
					}
	            }
	        }
            
            // If cancel() raced a successful connect, the new socket is closed and nothing is
            // started, so an abandoned join leaves no open link.
            if(!connected || cancelled){
            	if(connected){
            		try {
            			socket.close();
            		} catch (IOException e) {
            		}
            	}
            	return;
            }
            
            // The timer is stopped before the hand-over so a late deadline check cannot report
            // failure for a connection that succeeded.
            synchronized(this){
	            if(connectTimer != null){
	            	connectTimer.cancel();
	            	connectTimer = null;
	            }
            }
            
            if(!this.isAlive())
        		return;
            // Assumes no earlier host link is held; disconnect() clears it whenever a session is
            // reset.
            Assert.assertNull(_connectedServer);
            
            Log.v("Bluetooth","Server ConnectedSocket : "+socket.getRemoteDevice().getName());
            // started before the main loop sees it: a thread not yet alive reads as a lost link
            ConnectedThread thread = new ConnectedThread(socket,false);
            thread.start();
            _connectedServer = thread;
            // The join request is sent from a UITimer task after a short delay. It carries the
            // local peer name and adapter address, and the host answers with ENTER_ROOM.
            UITimer.sharedTimer().startOneShot("OnConnectSuccessTimer", 0.5f, new Runnable(){
				public void run() {
					if(sharedBluetooth == null)
						return;
					
					sharedBluetooth.outpkt.writeShort(ENTER_ROOM);
					sharedBluetooth.outpkt.writeString(Option.sharedOption.peerName);
					sharedBluetooth.outpkt.writeString(sharedBluetooth.getAddress());
					
					// The host's new ConnectedThread expects index 0 first, so _sPacketIndex must
					// still be at the value startNetworkAsClient reset it to.
					sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
				}
            });
        }

        /**
         * Stops the deadline timer and asks run() to stop; an attempt already blocked in connect()
         * is not interrupted, and run() closes that socket itself if the attempt succeeds.
         */
        public void cancel() {
        	synchronized(this){
	            if(connectTimer != null){
	            	connectTimer.cancel();
	            	connectTimer = null;
	            }
            }
            
        	this.cancelled = true;
        }
	}
	ConnectThread _connectThread;
	
	/**
	 * One open RFCOMM link, used on both sides: the host holds one per client (onServer=true) and
	 * a client holds one to its host. The thread only reads bytes into inbuf; parsing happens when
	 * the poll calls receivePacket, and writes run on the caller's thread.
	 */
	public class ConnectedThread extends Thread {
	    private final BluetoothSocket socket;
	    private boolean onServer;
	    private final InputStream inStream;
	    private final OutputStream outStream;
	    private Buffer inbuf;
	    private BluetoothDevice dev;
	    /**
	     * Time of the last packet handled from this peer, set by processProtocol or
	     * processServerProtocol and checked against the ping or game timeout.
	     */
	    private long lastPing;
	    private boolean gameReady;
	    
	    /**
	     * Per-link sequence counters: rPacketIndex is the next index expected from the peer, and
	     * sPacketIndex is the next one the host stamps on packets it sends to this peer.
	     */
	    public int rPacketIndex;
        public int sPacketIndex;
        
	    public ConnectedThread(BluetoothSocket socket, boolean onServer) {
	        this.socket = socket;
	        this.onServer = onServer;
	        InputStream tmpIn = null;
	        OutputStream tmpOut = null;

	        try {
	            tmpIn = socket.getInputStream();
	            tmpOut = socket.getOutputStream();
	        } catch (IOException e) {
	        	Log.v("Bluetooth","Connected In/Out Stream error"+e.toString());
	        }

	        inStream = tmpIn;
	        outStream = tmpOut;
	        
	        // Incoming bytes collect here until whole packets can be decoded; run() and
	        // receivePacket both lock on it.
	        inbuf = new Buffer(30720);
	        dev = socket.getRemoteDevice();
	        setLastPing(System.currentTimeMillis());
	    }

	    public String getAddress(){
	    	return dev == null ? null : dev.getAddress();
	    }
	    
	    public void setLastPing(long time){
	    	lastPing = time;
	    }
	    
        public boolean gameReady() {
			return gameReady;
		}

		public void setGameReady(boolean gameReady) {
			this.gameReady = gameReady;
		}

		/**
		 * Returns false when the link should count as gone: the reader thread has ended, or
		 * nothing arrived within the timeout (5000 ms in the lobby, 20000 ms once _gameStarted).
		 * Otherwise decodes every complete packet in inbuf and returns true. Example: with
		 * lastPing at t=1000 and the lobby timeout, the check fails from t=6001.
		 */
		public boolean receivePacket(){		
	    	if(!this.isAlive())
        		return false;
        
        	long timeout = _gameStarted ? GAME_COMMAND_TIMEOUT : PING_TIMEOUT;
        	if(lastPing < System.currentTimeMillis() - timeout){
        		Log.v("Bluetooth","No Response!!");
        		return false;
        	}        	
        	
        	synchronized(inbuf){
            	receiveData(inbuf,this,onServer);
            }
        	
        	return true;
	    }
	    
	    /**
	     * Blocking read loop; a read of zero or fewer bytes, or an IOException, ends the link
	     * through errorExit.
	     */
	    public void run() {
	        byte[] buffer = new byte[1024];  // buffer store for the stream
	        int bytes; // bytes returned from read()

	        // Keep listening to the InputStream until an exception occurs
	        while (true) {
                try {
	            	if(inStream == null)
						throw new IOException("Read error");
	                // Read from the InputStream
	                bytes = inStream.read(buffer);
	                
	                if(bytes>0){
	                	synchronized(inbuf){
	                		inbuf.write(buffer, 0, bytes);
	                	}
	                }
	                else if(bytes <=0 )
	                	throw new IOException("Read error");
	                else
	                	break;
	                
	                
	            } catch (IOException e) {
	            	errorExit();
	            	break;
	            }
	        }
	    }

	    /* Sends data to the remote device */
	    public void write(byte[] bytes) {
	        // A failed write is handled like a failed read, by scheduling the disconnect path.
	        try {
	            outStream.write(bytes);
	            outStream.flush();
	        } catch (IOException e) {
	        	errorExit();
	        }
	    }
	    /**
	     * Called from the reader or writer thread, so the cleanup is deferred through a UITimer
	     * one-shot. On the host the client's seat is released through exitSession; on a client the
	     * host is reported gone and discovery restarts.
	     */
	    private void errorExit(){
	    	if(onServer){
	    		UITimer.sharedTimer().startOneShot("DisconnectClient", 0.5f, new Runnable(){
					public void run() {
						if(_gameServer != null)
							_gameServer.exitSession(ConnectedThread.this);
					}
	    		});
	    	}
	    	else{
	    		UITimer.sharedTimer().startOneShot("DisconnectServer", 0.5f, new Runnable(){
					public void run() {
						if(sharedBluetooth != null)
							sharedBluetooth.disconnectedFromServer();
					}
	    		});
	    		
	    	}
	    }
	    /**
	     * Closing the socket makes the blocking read in run() fail; inbuf is cleared so no stale
	     * bytes are decoded later.
	     */
	    public void cancel() {
	        try {
	            socket.close();
	            inbuf.clear();
	        } catch (IOException e) { }
	    }
	}
	
	/**
	 * Client-side link to the host; null on the host and while not joined.
	 */
	ConnectedThread _connectedServer;
	
	/**
	 * Handles the answer to the request to make this device discoverable, using the map id as the
	 * request code. Android reports a refusal as result code 0; any other result starts the host
	 * and mirrors serverRoom into the local _room.
	 */
	static class OnActivityResultListener implements RTSGameActivity.OnActivityResultListener{
		int _mapId;
		String _name;
		boolean _hidden;
		OnActivityResultListener(int mapId, String name, boolean hidden){
			_mapId = mapId;
			_name = name;
			_hidden = hidden;
		}
		@Override
		public int activityRequestCode() {
			return _mapId;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(requestCode == _mapId){
				if(sharedBluetooth == null)
					return;
				
				// Refused: CREATE_ROOM delegates get code 4 unless a room exists, and the waiting
				// layer is removed.
				if(resultCode==0)
				{
					UITimer.sharedTimer().startOneShot("CreateRoomActivityResultTimer", 0.5f, new Runnable(){
						public void run() {
							for(NetworkDelegate d : sharedBluetooth.delegates(Bluetooth.CREATE_ROOM)){
								d.receiveCreateRoom(sharedBluetooth._room != null ? 0 : 4, sharedBluetooth._room);
							}
							sharedBluetooth._view.removeLayers("WaitingForOpenServer",true);
						}
					});
				}else{
					UITimer.sharedTimer().startOneShot("CreateRoomActivityResultTimer", 0.5f, new Runnable(){
						public void run() {
							if(sharedBluetooth == null)
								return;
							
							Assert.assertFalse(paused);
							
							// startNetworkAsServer tears down client state and resets both packet
							// counters before the listen thread starts.
							if(sharedBluetooth.startNetworkAsServer(_mapId, _name, _hidden))
							{
								Room serverRoom = sharedBluetooth._gameServer.serverRoom;
								
								// The host keeps its own Room copy apart from serverRoom;
								// delegates and receivePause see this copy, while serverRoom is
								// changed only by GameServer.
								sharedBluetooth._room = Room.create(serverRoom._mapContent._contentId);
								Assert.assertNotNull(sharedBluetooth._room);
								sharedBluetooth._room._open = serverRoom._open;
								sharedBluetooth._room._name = serverRoom._name;
								
								sharedBluetooth._room._randomSeed = serverRoom._randomSeed;
								sharedBluetooth._room._hostIndex = serverRoom._hostIndex;
								sharedBluetooth._room._playerIndex = serverRoom._playerIndex;
								
								// Seats the host in the first slot with control 0, the same rule
								// GameServer's constructor used, so _hostIndex and _playerIndex
								// agree between the two rooms.
								for(int i=0;i<sharedBluetooth._room._slots.length;i++){
									Slot slot = sharedBluetooth._room._slots[i];
									if(slot._control == 0)
									{
										slot.setUser(new PeerSlotUser(null,Option.sharedOption.peerName));
										sharedBluetooth._room._hostIndex = sharedBluetooth._room._playerIndex = i;
										break;
									}
								}
							}
							else
								sharedBluetooth._room = null;
							
							// Code 0 on success, 3 when the server could not start.
							for(NetworkDelegate d : sharedBluetooth.delegates(Bluetooth.CREATE_ROOM)){
								d.receiveCreateRoom(sharedBluetooth._room != null ? 0 : 3, sharedBluetooth._room);
							}
							sharedBluetooth._view.removeLayers("WaitingForOpenServer",true);
						}
					});	
				}
			}
		}
	}
	
	/**
	 * True between startDiscovering and stopDiscovering; gates run()'s bonded-device scan and the
	 * delayed room refreshes.
	 */
	boolean _discovering;
	/**
	 * Set by receiveStart; lengthens the link timeout and stops the host's lobby pings.
	 */
	boolean _gameStarted;
	Room _room;
	
	/**
	 * Non-null only while this device hosts; sendToServer then loops packets back locally instead
	 * of writing to a socket.
	 */
	GameServer _gameServer;
	/**
	 * Maps an op code to weakly held delegates, so registering does not keep a UI object alive;
	 * cleared references are pruned whenever a list is walked.
	 */
	Map<Short,List<WeakReference<NetworkDelegate>>> _observers;
    /**
     * Scratch body for requests: a request method writes the op code and fields, then sendToServer
     * frames, sends and clears it, so only one request may be built at a time.
     */
    Buffer outpkt;
    
    /**
     * Counters for this device's own traffic with the host: _sPacketIndex stamps outgoing packets
     * and _rPacketIndex checks the host's looped-back requests; both reset to 0 when a session
     * starts.
     */
    int _rPacketIndex;
    int _sPacketIndex;
    
    private Bluetooth(EAGLView view){
    	_view = view;
    	_btAdapter = BluetoothAdapter.getDefaultAdapter(); 
    	outpkt = new Buffer(30720);
    	_observers = new HashMap<Short,List<WeakReference<NetworkDelegate>>>(31);
    	_pairedDevices = new HashMap<String,RemoteDevice>(31);
    }
    
    /**
     * Creates the singleton and begins client discovery; a second call while one exists returns
     * null and leaves the existing instance as it is.
     */
    public static Bluetooth connect(EAGLView view){
    	if(sharedBluetooth == null){
    		sharedBluetooth = new Bluetooth(view);
    		sharedBluetooth.startNetworkAsClient();
    		return sharedBluetooth;
    	}
    	assert(false);
    	return null;
    }
    public static boolean isConnected(){
    	return sharedBluetooth != null;
    }
    /**
     * Set by deactivate(); while true the poll methods and the room listing return at once, so the
     * poll neither decodes nor sends packets.
     */
    static boolean paused;
    public static void activate(){
    	paused = false;
    }
    public static void deactivate(){
    	paused = true;
    }
    /**
     * The local adapter's MAC address, sent to the host in ENTER_ROOM.
     */
    public String getAddress(){
    	return sharedBluetooth == null ? null: _btAdapter.getAddress();
    }
    
    /**
     * Drops any current session and returns to discovery.
     */
    public static void resetForClient(){
    	if(sharedBluetooth != null)
    		sharedBluetooth.startNetworkAsClient();
    }
    
    /**
     * Next time a ping is due, in currentTimeMillis; shared by the host and client branches of
     * run().
     */
    long pingTimeout;
    
    /**
     * Replaces the connect layer with a single CloseLayer; the findLayer check keeps repeated
     * failures from stacking layers.
     */
    synchronized void showCloseLayer(String msg){
		_view.removeLayers("ConnectLayer",true);
		if(_view.findLayer("CloseLayer") == null )
			_view.addLayer(new CloseLayer(msg));
    }
    
    /**
     * A device shown in the room list. recent marks one seen by a discovery scan rather than only
     * in the bonded list. Equality and hashing use only the address.
     */
    public static class RemoteDevice{
    	String name;
    	String address;

    	boolean recent;

    	public RemoteDevice(String name,String address){
    		this.name = name;
    		this.address = address;
    	}

    	public String getName(){
    		return name;
    	}

    	public String getAddress(){
    		return address;
    	}

    	/**
    	 * Hosts rename their adapter through generateServerName, so a name containing "Genesis:"
    	 * anywhere is taken as an advertised room.
    	 */
    	public boolean isDefiniteRoom(){
    		return name.indexOf("Genesis:")>=0;
    	}
    	public boolean isRecentDefiniteRoom(){
    		return isDefiniteRoom() && recent;
    	}

    	public int hashCode(){
    		return address.hashCode();
    	}

    	public boolean equals(Object obj){
    		if(obj instanceof RemoteDevice){
    			RemoteDevice other = (RemoteDevice)obj;
    			return hashCode() == other.hashCode();
    		}
    		return false;
    	}
    }
    
    /**
     * Merges one device into _pairedDevices. A null device, or one whose name or address is
     * unknown, only schedules refreshRooms. A known address with a new name is replaced, keeping
     * recent if it was set, so a host that renamed itself shows its new room. A rescan of an
     * unchanged device just sets recent. A new entry triggers a delayed refresh while discovering.
     */
    private void addDevice(BluetoothDevice device,boolean scan){
    	synchronized(_pairedDevices){
	    	if(device == null || device.getName() == null || device.getAddress() == null)
	    		UITimer.sharedTimer().startOneShot("RequestRoomsTimer", 0.5f, new Runnable(){
					public void run() {
						refreshRooms();
					}
	        	});
	    	else{
	    		if(_pairedDevices.containsKey(device.getAddress())){
	    			RemoteDevice d = _pairedDevices.get(device.getAddress());
	    			
	    			if(!d.getName().equals(device.getName())){
	    				// Example: a device marked recent under its old name and now reported by
	    				// the bonded scan (scan=false) is still recent after being replaced.
	    				if(d.recent)
	    					scan = true;
	    				_pairedDevices.remove(device.getAddress());
	    			}
	    			else{
	    				if(scan)
	    					d.recent = true;
	    			}
	    		}
	    		
	    		if(!_pairedDevices.containsKey(device.getAddress())){
	    			RemoteDevice d = new RemoteDevice(device.getName(), device.getAddress());
	    			d.recent = scan;
	    			_pairedDevices.put(device.getAddress(), d);
	    			
	    			if(_discovering){
		    			UITimer.sharedTimer().startOneShot("RequestRoomsTimer", 0.5f, new Runnable(){
							public void run() {
								if(_discovering)
									refreshRooms();
							}
			        	});
	    			}
	    			Log.v("Bluetooth","0.device name:"+device.getName());
					Log.v("Bluetooth","0.device addr:"+device.getAddress());
	    		}
	    	}
    	}

    }
    
    /**
     * Poll step. The host pings clients every PING_TIME until the match starts and drains their
     * input. A client pings the host, drains input and shows the close layer when the link is
     * lost. Otherwise, while discovering, bonded phones are merged into the device list.
     */
    public static void run(){
    	if(sharedBluetooth == null || paused)
    		return;
    	
    	long now = System.currentTimeMillis();
    	
    	if(sharedBluetooth._gameServer != null){
    		if(sharedBluetooth.pingTimeout < now && !sharedBluetooth._gameStarted){
    			sharedBluetooth._gameServer.broadcastPing();
    			sharedBluetooth.pingTimeout = now + PING_TIME;
    		}
    		sharedBluetooth._gameServer.receivePacket();
    	}else if(sharedBluetooth._connectedServer != null){
    		if(sharedBluetooth.pingTimeout < now){
    			sharedBluetooth.outpkt.writeShort(PING);
    			sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    			sharedBluetooth.pingTimeout = now + PING_TIME;
    		}
    		
    		// receivePacket both decodes input and reports a lost link; while a GameLayer is
    		// shown, no close layer is raised here.
    		if(!sharedBluetooth._connectedServer.receivePacket()){
    			if(sharedBluetooth._view.findLayer("GameLayer") == null)
    				sharedBluetooth.showCloseLayer(BaseData.sharedData.messages[0]);
    		}   		
    		
    	}else if(sharedBluetooth._discovering){
    		// Bonded devices are merged again on each poll with scan=false, so they appear without
    		// discovery but only stay recent if they already were; only phone-class devices are
    		// taken.
    		Set<BluetoothDevice> devs = sharedBluetooth._btAdapter.getBondedDevices();
    		if(devs.size()>0){
    			for(BluetoothDevice device : devs){
    				BluetoothClass c = device.getBluetoothClass();
    				if(c != null && c.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE){
    					sharedBluetooth.addDevice(device, false);
    					continue;
    				}
    			}
    		}
    			
    			
    	}
    }
    /**
     * Game-tick hook: on the host it advances GameServer.run, which sends the collected commands;
     * clients do nothing here.
     */
    public static void gameRun(){
    	if(sharedBluetooth == null || paused)
    		return;
    	if(sharedBluetooth._gameServer != null)
    		sharedBluetooth._gameServer.run();
    }
    public static boolean isDiscovering(){
    	return sharedBluetooth == null ? false :sharedBluetooth._btAdapter.isDiscovering();
    }
    /**
     * Only a device that is not hosting restarts discovery.
     */
    public static void runDiscovering(){
    	if(sharedBluetooth != null && sharedBluetooth._gameServer == null)
    		sharedBluetooth.startDiscovering();
    }
    /**
     * Restarts discovery from a clean state: stopDiscovering first unregisters the receiver so an
     * earlier registration does not linger, then the same receiver is registered for found and
     * finished broadcasts.
     */
    private void startDiscovering(){
    	stopDiscovering();
    	_discovering = true;
    	
    	IEngine.activity.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    	IEngine.activity.registerReceiver(scanReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    	_btAdapter.startDiscovery();
    }
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is ignored.
     */
    private void stopDiscovering(){
    	if(_discovering){
	    	_btAdapter.cancelDiscovery();
    		try{
	    		IEngine.activity.unregisterReceiver(scanReceiver);
	    	}catch(IllegalArgumentException e)
	    	{
	    	}
	    }
	    _discovering = false;
    }
    
    /**
     * Tears down each part of a session in turn: a pending connect, the host server and its
     * clients, the link to a host, and discovery, then forgets the room and match state. Packet
     * counters are reset by the callers.
     */
    private void disconnect(){
    	if(_connectThread != null){
    		_connectThread.cancel();
    		_connectThread = null;
    	}
    	if(_gameServer != null){
    		_gameServer.cancel();
    		_gameServer = null;
    	}
    	if(_connectedServer != null){
    		_connectedServer.cancel();
    		_connectedServer = null;
    	}
    	stopDiscovering();
    	_room = null;
    	_gameStarted = false;
    }
    
    /**
     * Afterwards every static entry point does nothing until connect() is called again.
     */
    public static void close(){
    	if(sharedBluetooth != null)
			sharedBluetooth.disconnect();
		sharedBluetooth = null;
    }
    
    /**
     * Both session starts reset the counters to 0 after disconnect, matching the zeroed counters
     * of new ConnectedThread objects on the other side.
     */
    private boolean startNetworkAsClient(){
    	disconnect();
    	_sPacketIndex = 0;
    	_rPacketIndex = 0;
    	
    	startDiscovering();
    	return true;
    }
    
    /**
     * Returns false, with _gameServer left null, when the new server reports itself unavailable.
     */
    final boolean startNetworkAsServer(int mapId,String name,boolean hidden){
    	boolean rtn = false;
    	disconnect();
    	_sPacketIndex = 0;
    	_rPacketIndex = 0;
    	
    	_gameServer = new GameServer(mapId,name,hidden);
   	
    	if(!_gameServer.isAvailable()){
    		_gameServer = null;
    	}else
    		rtn = true;
    	return rtn;
    }
    
    private void connectToServer(BluetoothDevice device){
    	_connectThread = new ConnectThread(device);
    	_connectThread.start();
    }
    /**
     * Tells HOST_EXIT observers the host is gone, then resets to discovery, which closes the link.
     */
    private void disconnectedFromServer(){
    	for(NetworkDelegate d : delegates(HOST_EXIT)){
			d.receiveHostExit();
		}
		
		startNetworkAsClient();
    }
    
    public void removeAllObservers(){
    	_observers.clear();
    }
    
    /**
     * Registers the delegate for each listed op code; a delegate already present for an op code is
     * not added again, and dead weak references met during the scan are dropped. Does nothing
     * before connect().
     */
    public static void addDelegate(NetworkDelegate delegate,short... opCodes){
    	if(sharedBluetooth == null)
    		return;
    	nextOpCode:
    	for(short opCode : opCodes){
	    	WeakReference<NetworkDelegate> observer = new WeakReference<NetworkDelegate>(delegate);
	    	
	    	List<WeakReference<NetworkDelegate>> eachOpCode = sharedBluetooth._observers.get(opCode);
            if(eachOpCode == null) {
                eachOpCode = new ArrayList<WeakReference<NetworkDelegate>>(24);
                sharedBluetooth._observers.put(opCode,eachOpCode);
            }
            for(Iterator<WeakReference<NetworkDelegate>> iter = eachOpCode.iterator();iter.hasNext();){
            	WeakReference<NetworkDelegate> ref = iter.next();
            	NetworkDelegate d = ref.get();
            	if(d == null){
            		iter.remove();
            		continue;
            	}
            	// Identity comparison; the labelled continue skips adding for this op code only.
            	if(d == observer.get())
            		continue nextOpCode;
            }
            
            eachOpCode.add(observer);
    	}
    }
    public static void removeDelegate(NetworkDelegate delegate,short opCode){
    	if(sharedBluetooth == null)
    		return;
    	
    	List<WeakReference<NetworkDelegate>> eachOpCode = sharedBluetooth._observers.get(opCode);
        if(eachOpCode != null){
        	for(Iterator<WeakReference<NetworkDelegate>> iter = eachOpCode.iterator();iter.hasNext();){
            	WeakReference<NetworkDelegate> ref = iter.next();
            	NetworkDelegate d = ref.get();
            	if(d == null){
            		iter.remove();
            		continue;
            	}
            	if(d == delegate)
            		iter.remove();
            }
        }
    }
    /**
     * Removes the delegate from every op code list; lists left empty stay in the map.
     */
    public static void removeDelegate(NetworkDelegate delegate){
    	if(sharedBluetooth == null)
    		return;
    	for(short opCode : sharedBluetooth._observers.keySet()){
    		removeDelegate(delegate, opCode);
    	}
    }
    
    /**
     * Snapshot of live delegates for an op code, pruning cleared references. Callers loop over the
     * copy, so a delegate may change registrations during a callback; an op code nobody registered
     * for yields an empty list.
     */
    final List<NetworkDelegate> delegates(short opCode){
        List<WeakReference<NetworkDelegate>> eachOpCode = _observers.get(opCode);
        if(eachOpCode != null) {
        	List<NetworkDelegate> list = new ArrayList<NetworkDelegate>(eachOpCode.size());
        	for(Iterator<WeakReference<NetworkDelegate>>iter = eachOpCode.iterator();iter.hasNext();){
        		WeakReference<NetworkDelegate> ref = iter.next();
        		NetworkDelegate d = ref.get();
        		if(d == null){
        			iter.remove();
        			continue;
        		}
        		list.add(d);
        	}
        	
            return list;
        }
        return new ArrayList<NetworkDelegate>(0);
    }
    
    /**
     * Frames a body for the socket: "RTS!", the index as four bytes low byte first, the body
     * length as two bytes low byte first, then the body. Example: index 258 and a 300-byte body
     * give bytes 4-7 = 2,1,0,0 and bytes 8-9 = 44,1. The length must fit in 16 bits.
     */
    private byte[] generatePacket(Buffer pkt, int packetIndex){
    	byte[] data;
    	int pktLen = pkt.length();

    	data = new byte[pktLen + 10];
       
		data[0] = 'R';
		data[1] = 'T';
		data[2] = 'S';
		data[3] = '!';
		//packet index
		data[4] = (byte)(packetIndex << 24 >>> 24);
		data[5] = (byte)(packetIndex << 16 >>> 24);
		data[6] = (byte)(packetIndex << 8 >>> 24);
		data[7] = (byte)(packetIndex >>> 24);
		//data length
		data[8] = (byte)pktLen;
    	data[9] = (byte)(pktLen >>> 8);
    	  
    	System.arraycopy(pkt.data(), 0, data, 10,pktLen);
    	
    	return data;
    }
    
    /**
     * Same framing kept as a Buffer, for requests the host sends to itself; the header fields go
     * through Buffer.writeInt and writeShort, which receiveData reads back.
     */
    private Buffer generateBuffer(Buffer pkt, int packetIndex){
    	Buffer buff = new Buffer(pkt.length() + 10);
    	
    	buff.writeByte((byte)'R');
    	buff.writeByte((byte)'T');
    	buff.writeByte((byte)'S');
    	buff.writeByte((byte)'!');
		//packet index
    	buff.writeInt(packetIndex);
		//data length
    	buff.writeShort((short)pkt.length());
		//data
    	buff.write(pkt.data(), 0, pkt.length());
		
    	return buff;
    }
    
    /**
     * On the host the framed request goes straight into receiveData as server-side input with a
     * null client, which is how processServerProtocol recognises the host itself; on a client it
     * is written to the socket. With neither, the request is dropped. outpkt is cleared in every
     * case.
     */
    public void sendToServer(int packetIndex){
    	if(sharedBluetooth._gameServer != null){
    		Buffer buff = generateBuffer(outpkt,packetIndex);
    		receiveData(buff,null,true);
    	}
    	else if(_connectedServer != null){
    		byte[] data = generatePacket(outpkt,packetIndex);
    		
    		_connectedServer.write(data);
    	}
    	outpkt.clear();
    }
    
    /**
     * Deferred through UITimer because it is called from ConnectThread's timer and from packet
     * handlers. Cancels any pending connect, reports ENTER_ROOM code 5, removes the connect layer
     * and restarts discovery, which also closes a half-open link.
     */
    private void onEnterRoomFail(){
    	UITimer.sharedTimer().startOneShot("CreateRoomResultTimer", 0.5f, new Runnable(){
			public void run() {
				if(sharedBluetooth == null)
	    			return;
					
				if(sharedBluetooth._connectThread != null){
					sharedBluetooth._connectThread.cancel();
					sharedBluetooth._connectThread = null;
				}
				
				for(NetworkDelegate delegate : delegates(ENTER_ROOM)){
	    			delegate.receiveEnterRoom(5,null);
	    		}
	    		_view.removeLayers("CancelableWaitingLayer",true);
	    		
	    		startNetworkAsClient();
			}
    	});
    }
    
    /**
     * Restarts discovery; results reach delegates through refreshRooms.
     */
    public static void requestRooms(){
    	if(sharedBluetooth != null && !paused)
    		sharedBluetooth.startDiscovering();
    }
    /**
     * Builds the room list from _pairedDevices and hands it to REQUEST_ROOMS delegates. If any
     * recent device is a room, only recent rooms are listed; otherwise recent devices come before
     * merely bonded ones, with rooms moved to the head of each group. Order within a group follows
     * the map's iteration order.
     */
    public static void refreshRooms(){
    	if(sharedBluetooth == null || paused)
    		return;

    	RoomSummary[] rooms;
    	synchronized(sharedBluetooth._pairedDevices){
	    	List<RemoteDevice> recentDevices = new ArrayList<RemoteDevice>();
	    	List<RemoteDevice> pairedDevices = new ArrayList<RemoteDevice>();
	    	boolean definiteRoomFound = false;

	    	for(String address : sharedBluetooth._pairedDevices.keySet()){
	    		RemoteDevice device = sharedBluetooth._pairedDevices.get(address);
	    		if(device.recent){
	    			//need be added at head 
	    			if(device.isDefiniteRoom()){
	    				definiteRoomFound = true;
	    				recentDevices.add(0, device);
	    			}
	    			else
	    				recentDevices.add(device);
	    		}else{
	    			//need be added at head
	    			if(device.isDefiniteRoom())
	    				pairedDevices.add(0, device);
	    			else
	    				pairedDevices.add(device);
	    		}
	    	}

	    	List<RemoteDevice> sortedDevices = new ArrayList<RemoteDevice>();

	    	if(recentDevices.size()>0 && definiteRoomFound){
	    		for(RemoteDevice d : recentDevices){
	    			if(d.isRecentDefiniteRoom())
	    				sortedDevices.add(d);
	    		}
	    	}

	    	if(sortedDevices.size() == 0)
	    	{
	    		sortedDevices.addAll(recentDevices);
	    		sortedDevices.addAll(pairedDevices);
	    	}

	    	// Ids are list positions, so they can change with every refresh.
	    	rooms = new RoomSummary[sortedDevices.size()];
	    	
	        for(int i=0;i<sortedDevices.size();i++){
	            RemoteDevice device = sortedDevices.get(i);
	            String scriptName = device.getName();

	            if(device.isDefiniteRoom()){
	            	// Example: "Genesis:My:Room:12" splits into four tokens; the room name is the
	            	// text between the first and last colon, "My:Room", and the map id is 12. A
	            	// non-numeric last token keeps the full device name with map id 0.
	            	String[] tokens = scriptName.split(":");
	            	rooms[i] = new RoomSummary(i,scriptName, device.getAddress(), 0, false);
	            	if(tokens.length >= 3){
	            		try{
			            	String name = scriptName.substring(scriptName.indexOf(':') + 1, scriptName.lastIndexOf(':'));
			            	int mapId = Integer.parseInt(tokens[tokens.length - 1]);
		                    rooms[i] = new RoomSummary(i,name, device.getAddress(), mapId, device.isRecentDefiniteRoom());
	            		}catch(NumberFormatException e){
	            		}
	            	}
	            }else
	            	rooms[i] = new RoomSummary(i,scriptName, device.getAddress(), 0, false);

	        }
    	}	    
		
		for(NetworkDelegate d : sharedBluetooth.delegates(REQUEST_ROOMS))
    		d.receiveRooms(rooms);
    }
    
    /**
     * The adapter name a host advertises; refreshRooms parses it back, so a room name may contain
     * colons but the map id must come last.
     */
    public static String generateServerName(int mapId, String name){
    	return String.format("Genesis:%s:%d", name, mapId);
    }
    
    /**
     * Starts hosting in two steps: shows a waiting layer and asks Android to make the device
     * discoverable for 120 seconds under the advertised name. The server itself starts in
     * OnActivityResultListener once the user answers. The assertions require that no server or
     * room exists yet.
     */
    public static void requestCreateRoom(int mapId, String name, boolean hidden){
    	if(sharedBluetooth==null)
    		return;
    	
    	Assert.assertNull(sharedBluetooth._gameServer);
		
		WaitingLayer waitingLayer = new WaitingLayer();
		waitingLayer.setFrame(0.f, 0.f, 480.f, 320.f);
		waitingLayer.setName("WaitingForOpenServer");
		sharedBluetooth._view.addLayer(waitingLayer);
		
		Assert.assertNull(sharedBluetooth._room);
		sharedBluetooth._room = null;
		
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME,generateServerName(mapId, name));  
        
        IEngine.activity.startActivityWithDelegate(discoverableIntent,new OnActivityResultListener(mapId,name,hidden));
    }
    
    /**
     * Joins the host at the given address, which must already be in the device list; otherwise the
     * failure path reports ENTER_ROOM code 5. Discovery is stopped before connecting, and the
     * connect layer's cancel button abandons the attempt by resetting to discovery.
     */
    public static void requestEnterRoom(String address){
    	if(sharedBluetooth == null)
    		return;
    	
    	BluetoothDevice device =null;
    	RemoteDevice remoteDevice = null;
    	device = sharedBluetooth._btAdapter.getRemoteDevice(address);
    	if(device != null){
    		synchronized(sharedBluetooth._pairedDevices){
        		if(sharedBluetooth._pairedDevices.containsKey(address))
        			remoteDevice = sharedBluetooth._pairedDevices.get(address);
        	}
    	}
    	
    	if(remoteDevice == null){
    		sharedBluetooth.onEnterRoomFail();
    	}else{
			ConnectLayer connectLayer = new ConnectLayer();
			connectLayer.setName("CancelableWaitingLayer");
			// A device not recently seen advertising a room gets an extra message in the connect
			// layer.
			if(remoteDevice == null || !remoteDevice.isRecentDefiniteRoom())
				connectLayer.setMessage(BaseData.sharedData.messages[38]);
			
			connectLayer.setCancelListener(new ConnectLayer.Delegate() {				
				@Override
				public void onCancel() {
					if(sharedBluetooth != null){
						//abort connecting
						sharedBluetooth.startNetworkAsClient();
					}
				}
			});
			sharedBluetooth._view.addLayer(connectLayer);
	    	sharedBluetooth.stopDiscovering();
	    	sharedBluetooth.connectToServer(device);
    	}
    }
    
    /**
     * Outside a session the exit is reported locally at once; otherwise EXIT_ROOM goes to the
     * host, whose reply drives receiveExitRoom.
     */
    public static void requestExitRoom(){
    	if(sharedBluetooth == null)
    		return;
    	
    	if(sharedBluetooth._gameServer == null
    			&& sharedBluetooth._connectedServer == null){
    		sharedBluetooth.receiveExitRoom(null);
    	}else{
    		sharedBluetooth.outpkt.writeShort(EXIT_ROOM);
    		sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    	}
    }
    
    /**
     * Asks the host to change a slot's race; index and race are sent as single bytes.
     */
    public static void requestChangeRace(int index,int race){
    	if(sharedBluetooth == null)
    		return;
    	
    	sharedBluetooth.outpkt.writeShort(CHANGE_RACE);
    	sharedBluetooth.outpkt.writeByte((byte)index);
    	sharedBluetooth.outpkt.writeByte((byte)race);
		
		sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }
    
    /**
     * The host accepts a control change only from itself; a client gets code 1 back.
     */
    public static void requestChangeSlot(int index,int control){
    	if(sharedBluetooth == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(CHANGE_SLOT);
    	sharedBluetooth.outpkt.writeByte((byte)index);
    	sharedBluetooth.outpkt.writeByte((byte)control);
		
		sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }
    
    /**
     * Moves this player to the given slot if the host finds it free and usable.
     */
    public static void requestSwitchSlot(int index){
    	if(sharedBluetooth == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(SWITCH_SLOT);
    	sharedBluetooth.outpkt.writeByte((byte)index);
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }
    
    public static void requestOpenRoom(boolean open){
    	if(sharedBluetooth == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(OPEN_ROOM);
    	sharedBluetooth.outpkt.writeBoolean(open);
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }
    
    /**
     * The host adds the sender's slot index and name; toAllience limits delivery to the sender's
     * alliance.
     */
    public static void requestRoomChat(String msg, boolean toAllience){
    	if(sharedBluetooth == null)
    		return;
    	    	
    	sharedBluetooth.outpkt.writeShort(ROOM_CHAT);
    	sharedBluetooth.outpkt.writeBoolean(toAllience);
    	sharedBluetooth.outpkt.writeString(msg);
    	
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }
    
    
    /**
     * Toggles this player's ready flag on the host.
     */
    public static void requestRoomReady(){
    	if(sharedBluetooth == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(ROOM_READY);
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);    	
    }
    
    /**
     * Tells the host this device is ready to begin; once the room is READY the host starts the
     * match after every client has sent it.
     */
    public static void requestStart(){
    	if(sharedBluetooth == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(GAME_START);
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);

    }
    
    /**
     * Appends the whole command buffer after the op code; the host collects these and rebroadcasts
     * them in batches.
     */
    public static void requestCommand(Buffer buffer){
    	if(sharedBluetooth == null || buffer == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(GAME_COMMAND);
    	sharedBluetooth.outpkt.writeBuffer(buffer);
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }
    
    /**
     * Reports latency as one byte; the host keeps the largest value since its last batch.
     */
    public static void requestLatency(int latency){
    	if(sharedBluetooth == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(GAME_LATENCY);
    	sharedBluetooth.outpkt.writeByte((byte)latency);
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }

    
    /**
     * Needs a room, since the player index is read from _room; requestResume has the same need.
     */
    public static void requestPause(){
    	if(sharedBluetooth == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(GAME_PAUSE);
    	sharedBluetooth.outpkt.writeByte((byte)sharedBluetooth._room._playerIndex);
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }
    
    public static void requestResume(){
    	if(sharedBluetooth == null)
    		return;

    	sharedBluetooth.outpkt.writeShort(GAME_RESUME);
    	sharedBluetooth.outpkt.writeByte((byte)sharedBluetooth._room._playerIndex);
    	sharedBluetooth.sendToServer(sharedBluetooth._sPacketIndex++);
    }
    
    
    /**
     * Handles the host's answer to the join request, on the main looper thread. Code 0 carries map
     * id, version and revision, then the room status. A map not held locally shows a dialog and
     * fails. A room that cannot be created yields code 3 and a version or revision mismatch code
     * 4; both return to discovery after delegates are told. Any other host code (1 closed, 2 full)
     * goes to onEnterRoomFail.
     */
    public void receiveEnterRoom(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());	

        int rtn = pkt.readByte();
        if(rtn == 0){
			int mapId = pkt.readInt();
			int version = pkt.readShort();
			int revision = pkt.readShort();
			
			if(!Content.isLocal(mapId, 3)){
				_view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[119], 1));
				onEnterRoomFail();
				return;
			}

			Room room = Room.create(mapId);
			if(room == null)
				rtn = 3;
			else if(version != VersionData.sharedData().version || revision != VersionData.sharedData().revision)
				rtn = 4;
			else 
				room.setStatus(pkt);
			_room = room;
			
			sharedBluetooth._view.removeLayers("CancelableWaitingLayer",true);
			for(NetworkDelegate d : delegates(ENTER_ROOM))
				d.receiveEnterRoom(rtn,room);
			if(rtn != 0)
				startNetworkAsClient();
		}else
			onEnterRoomFail();
        
        
    }
    /**
     * A newcomer whose address equals the connected host's own address is handled as the host
     * leaving; otherwise NOTIFY_ENTER_ROOM delegates are told.
     */
    public void receiveNotifyEnterRoom(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        PeerSlotUser user = new PeerSlotUser(pkt);
        if(_connectedServer != null && user.address().equals(_connectedServer.getAddress()))
        	disconnectedFromServer();
        else{
			for(NetworkDelegate d : delegates(NOTIFY_ENTER_ROOM))
			{
				d.receiveNotifyEnterRoom(user);
			}
		}
    }
    
    /**
     * Runs for the host's EXIT_ROOM, or directly when leaving outside a session; resetting to
     * discovery ends every link.
     */
    public void receiveExitRoom(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

    	for(NetworkDelegate d : delegates(EXIT_ROOM)){
    		d.receiveExitRoom();
    	}
    	startNetworkAsClient();        
    }
    
    /**
     * On the host this arrives by loopback from exitSession's broadcast and then frees the seat
     * through didFinishExitSession.
     */
    public void receiveNotifyExitRoom(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        int idx = pkt.readByte();
        String name = pkt.readString();
        for(NetworkDelegate d : delegates(NOTIFY_EXIT_ROOM)){
        	d.receiveNotifyExitRoom(idx,name);
        }
        
        if(_gameServer != null)
			_gameServer.didFinishExitSession(idx);
    }
    
    public void receiveChangeRace(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        int rtn = pkt.readByte();
        int index = pkt.readByte();
        int race = pkt.readByte();
        
        for(NetworkDelegate d : delegates(CHANGE_RACE)){
        	d.receiveChangeRace(rtn,index,race);
        }
    }
    
    public void receiveChangeSlot(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

    	int rtn = pkt.readByte();
    	int index = pkt.readByte();
    	int control = pkt.readByte();
    	
    	for(NetworkDelegate d : delegates(CHANGE_SLOT)){
        	d.receiveChangeSlot(rtn,index,control);
        }
    }
    
    public void receiveSwitchSlot(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());
        
        int rtn = pkt.readByte();
        int fromIndex = pkt.readByte();
        int toIndex = pkt.readByte();
        
        for(NetworkDelegate d : delegates(SWITCH_SLOT)){
        	d.receiveSwitchSlot(rtn,fromIndex,toIndex);
        }
    }
    
    /**
     * On the host, the loopback copy of the broadcast is what updates serverRoom's open flag,
     * which ENTER_ROOM checks.
     */
    public void receiveOpenRoom(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        boolean open = pkt.readBoolean();
        for(NetworkDelegate d : delegates(OPEN_ROOM)){
        	d.receiveOpenRoom(0,open);
        }
        
        if(_gameServer != null)
			_gameServer.serverRoom._open = open;
		
    }
    
    public void receiveRoomChat(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

    	int index = pkt.readByte();
        boolean toAllience = pkt.readBoolean();
        String name = pkt.readString();
        String msg = pkt.readString();
        
        for(NetworkDelegate d : delegates(ROOM_CHAT)){
        	d.receiveRoomChat(index,toAllience,name,msg);
        }
    }
    
    public void receiveRoomReady(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

    	int index = pkt.readByte();
    	boolean ready = pkt.readBoolean();
    	
        for(NetworkDelegate d: delegates(ROOM_READY)){
        	d.receiveRoomReady(index, ready);
        }
    }
    
    public void receiveRoomStart(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        for(NetworkDelegate d : delegates(NOTIFY_START)){
        	d.receiveRoomStart();
        }  
    }
    
    /**
     * Marks the match as started after delegates run, switching to the longer game timeout and
     * stopping host lobby pings.
     */
    public void receiveStart(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

    	for(NetworkDelegate d : delegates(GAME_START)){
    		d.receiveStart();
    	}
    	_gameStarted = true;
    }
    
    public void receiveCommand(Buffer pkt){
    	Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        for(NetworkDelegate d : delegates(GAME_COMMAND)){
        	d.receiveCommand(pkt);
        }
    }

    /**
     * Ignores indices outside the local room or pointing at an empty slot; the pausing player's
     * name is passed with code 0.
     */
    public void receivePause(Buffer pkt){
    	int idx = pkt.readByte();
    	if(idx < 0 || idx >= _room._slots.length || _room._slots[idx]._user == null)
    		return;
    	String name =((PeerSlotUser)_room._slots[idx]._user).name();

        for(NetworkDelegate d : delegates(GAME_PAUSE)){
        	d.receivePause(0,name);
        }
    }
    
    public void receiveResume(Buffer pkt){
    	int idx = pkt.readByte();
    	if(idx < 0 || idx >= _room._slots.length || _room._slots[idx]._user == null)
    		return;
    	String name =((PeerSlotUser)_room._slots[idx]._user).name();
    	
    	for(NetworkDelegate d : delegates(GAME_RESUME)){
        	d.receiveResume(name);
        }
    }
    
    
    /**
     * Accepts only the next expected index and advances it. A null client means the host's own
     * looped-back requests, counted in _rPacketIndex; otherwise the link's rPacketIndex is used.
     * Example: expecting 7, index 7 is accepted and 8 is expected next; a repeated 7 or a
     * skipped-to 9 is refused.
     */
    private boolean checkPacketIndex(ConnectedThread client,int receivedIndex){
    	if(client == null){
    		if(_rPacketIndex == receivedIndex){
    			_rPacketIndex++;
    			return true;
    		}  else
    			Log.v("Debug","Mismatch packet Index1 :"+_rPacketIndex+","+receivedIndex);
    	}
    	else{
    		if(client.rPacketIndex == receivedIndex){
    			client.rPacketIndex++;
    			return true;
    		}else
    			Log.v("Debug","Mismatch packet Index2 :"+client.rPacketIndex+","+receivedIndex);

    	}
    	return false;
    }
	
    /**
     * Decodes every complete packet in buff. Each needs 10 header bytes plus its whole body; a
     * partial body rewinds to the header and waits for more bytes. A bad signature or out-of-order
     * index ends that peer's session on the host or shows the close layer on a client. The handler
     * sees only dataLen bytes, and the position then moves past the body however much it read.
     */
    public void receiveData(Buffer buff, ConnectedThread client, boolean onServer){
    	while(buff.remaining()>=10){
    		buff.mark();
    		//signature of packet          		
			if(!(buff.readByte() == 'R' && buff.readByte() == 'T' && buff.readByte() == 'S' && buff.readByte() == '!')){
				if(_gameServer != null)
					_gameServer.exitSession(client);
				else
					showCloseLayer(BaseData.sharedData.messages[0]);
				continue;
			}
			
			int index = buff.readInt();
			//data length
			int dataLen = buff.readShort();
			// Example: a header declaring 6 body bytes with only 2 available rewinds to the mark
			// at the signature, so the header is read again on the next call.
			if(!(buff.remaining()>=dataLen)){
				buff.rewind();
				break;
			}
			//check packet index
			if(!checkPacketIndex(client,index)){
				if(_gameServer != null)
					_gameServer.exitSession(client);
				else
					showCloseLayer(BaseData.sharedData.messages[0]);
				return;
			}
			
			// Second mark at the start of the body, so rewind followed by skip(dataLen) lands
			// exactly on the next packet.
			buff.mark();
			buff.length(buff.position() + dataLen);
			
			// Server-side bytes (from clients, or the host's own requests) go to GameServer;
			// client-side bytes go to processProtocol.
			if(onServer){
				if(_gameServer != null)
					_gameServer.processServerProtocol(buff.readShort(),buff,client);
			}
			else
				processProtocol(buff.readShort(),buff);
			
			buff.rewind();
			buff.skip(dataLen);
    	}
    	
    	buff.shrink();
	}


	/**
	 * Client-side dispatcher, also fed directly by the host's loopback; any packet, PING included,
	 * refreshes the host link's lastPing. Op codes not listed are ignored.
	 */
	private void processProtocol(short opCode, Buffer pkt){
		if(_connectedServer != null)
			_connectedServer.setLastPing(System.currentTimeMillis());
		
		switch (opCode) {
		case ENTER_ROOM:
					
			receiveEnterRoom(pkt);
			break;
			
		case EXIT_ROOM:					
			receiveExitRoom(pkt);
			break;
		case NOTIFY_ENTER_ROOM:
			
			receiveNotifyEnterRoom(pkt);
			break;
			
		case NOTIFY_EXIT_ROOM:
			
			receiveNotifyExitRoom(pkt);
			break;
		case CHANGE_RACE:
			
			receiveChangeRace(pkt);
			break;
		case CHANGE_SLOT:
			
			receiveChangeSlot(pkt);
			break;
		case SWITCH_SLOT:
			
			receiveSwitchSlot(pkt);
			break;
			
		case OPEN_ROOM:
			
			receiveOpenRoom(pkt);
			break;
			
		case ROOM_CHAT:
			
			receiveRoomChat(pkt);
			break;
		
		case ROOM_READY:
			
			receiveRoomReady(pkt);
			break;
			
		case NOTIFY_START:
					
			receiveRoomStart(pkt);
			break;
		case GAME_START:
					
			receiveStart(pkt);
			break;
		case GAME_COMMAND:
					
			receiveCommand(pkt);
			break;
		case GAME_PAUSE:
			
			receivePause(pkt);
			break;
			
		case GAME_RESUME:
			
			receiveResume(pkt);
			
			break;
		
		case PING:
			break;
		default:
			break;
		}
	}

	
	/**
	 * Host-side room keeper. It owns serverRoom, the client links and the listen thread. Requests
	 * reach processServerProtocol with the sending link (null for the host); replies go to one
	 * peer through sendToClient or to all through broadcast, which also loops them into the host's
	 * processProtocol. serverStatus moves from INIT to READY when all seated players are ready,
	 * and to START when every client has sent GAME_START.
	 */
	class GameServer {
    	private static final int SERVER_STATUS_INIT = 			0;
		private static final int SERVER_STATUS_READY = 			1;
		private static final int SERVER_STATUS_START = 			2;
		
		Room serverRoom;
		/**
		 * Largest latency reported since the last command batch; lengthens the batch interval.
		 */
		private byte serverLatency;
		private boolean serverPaused;
		/**
		 * Ticks since the last batch; counts up in run() and is zeroed on each flush and when
		 * READY sees a GAME_START.
		 */
		private byte serverSeq;
		
		private int serverStatus = SERVER_STATUS_INIT;
		
		private ServerListenThread serverListenThread;
		private List<ConnectedThread> serverClients;
		/**
		 * Commands gathered from all players between batches; the packet handler and run() both
		 * lock on it.
		 */
		private Buffer serverCommand;
    	private Buffer serverOutpkt;
		
		/**
		 * Seats the host in the first slot with control 0 under a null session, which is how
		 * findIndex and getUserName later recognise the host, then starts listening.
		 */
		public GameServer(int mapId,String name,boolean hidden){
			serverRoom = Room.create(mapId);
			Assert.assertNotNull(serverRoom);
			serverRoom._name = name;
			serverRoom._open = !hidden;
			
			for(int i=0;i<serverRoom._slots.length;i++){
				Slot slot = serverRoom._slots[i];
				if(slot._control == 0)
				{
					slot.setUser(new PeerSlotUser(null,Option.sharedOption.peerName));
					serverRoom._hostIndex = serverRoom._playerIndex = i;
					break;
				}
			}
			
			serverCommand = new Buffer(8192);
	    	// Room for a full body plus the 10-byte frame header.
	    	serverOutpkt = new Buffer(30720 + 10);	    	
	    	serverClients = new ArrayList<ConnectedThread>();
	    	
	    	serverListenThread = new ServerListenThread(mapId, name);
			serverListenThread.start();
		}
		
		public void stopListen(){
			if(serverListenThread != null){
				serverListenThread.cancel();
				serverListenThread = null;
			}
		}
		
		/**
		 * Stops listening and closes every client link.
		 */
		public void cancel(){
			stopListen();

			synchronized (serverClients) {
				for(ConnectedThread thread : serverClients)
				{
					thread.cancel();
				}
				serverClients.clear();
			}
		}
		
		/**
		 * Reports whether the listen thread is still held; stopListen clears it once everyone is
		 * ready.
		 */
		public boolean isAvailable(){
			return serverListenThread != null? true : false;
		}
		           
	    /**
	     * Called once per game tick. Unless paused, every serverLatency+4 ticks the collected
	     * commands go out as one GAME_COMMAND and latency drops to 0 until reported again.
	     * Example: with latency 2 the batch goes out on the sixth tick; with no later reports, the
	     * next goes out on the fourth.
	     */
	    public void run(){
	    	if(!serverPaused){
				serverSeq++;
		        
		        if(serverSeq >= serverLatency + 4){
			        synchronized(serverCommand){
				        serverOutpkt.writeShort(GAME_COMMAND);
				        serverOutpkt.writeBuffer(serverCommand);
				        serverCommand.clear();
				        
				        broadcast();
			        }
			        	
			        serverLatency = serverSeq = 0;
				}
	    	}
	        
	    }
	    
	    /**
	     * Drains each client's input over a copy of the list, since exitSession may change it; the
	     * first lost link ends that client's session and stops the scan until the next poll.
	     */
	    public void receivePacket(){
	        synchronized(serverClients){
		        for(ConnectedThread client : new ArrayList<ConnectedThread>(serverClients)){
		        	if(!client.receivePacket()){
		        		exitSession(client);
		        		break;
		        	}
		        }
	        }
	    }
	    
	    /**
	     * Sends the packet to each seated user in the sender's alliance. A user without a session
	     * is the host, and the host is also served when it is the sender, so it sees the message
	     * by loopback.
	     */
	    private void broadcastToAllience(ConnectedThread thread){
	    	boolean loopback = thread == null;
	    	
	    	int allience = -1;
			for(Slot slot : serverRoom._slots){
				PeerSlotUser user = (PeerSlotUser)slot._user;
				if(user != null && user._session == thread)
				{
					allience = slot._allience;
					break;
				}
			}
			
			for(Slot slot : serverRoom._slots){
				PeerSlotUser user = (PeerSlotUser)slot._user;
				if(user != null && slot._allience == allience){
					ConnectedThread c = user.session();
					if(c == null)
						loopback = true;
					else{
						byte[] data = null;
						data = generatePacket(serverOutpkt,c.sPacketIndex++);
						c.write(data);
					}
				}
			}
			
			if(loopback && sharedBluetooth != null)
				sharedBluetooth.processProtocol(serverOutpkt.readShort(),serverOutpkt);
			
			serverOutpkt.clear();
	    }
	    
	    /**
	     * Sends the built packet to every client, each stamped with its own sequence index, then
	     * feeds it to the host's processProtocol, whose readShort takes the op code; the buffer is
	     * cleared last so the next reply starts empty.
	     */
	    private void broadcast(){
	    	
	        synchronized (serverClients) {
	        	for(ConnectedThread client : serverClients){
					byte[] data = null;
					data = generatePacket(serverOutpkt,client.sPacketIndex++);
					client.write(data);
				}
			}
	        if(sharedBluetooth != null)
	        	sharedBluetooth.processProtocol(serverOutpkt.readShort(),serverOutpkt);
	        serverOutpkt.clear();
	    }

	    /**
	     * A null client is the host itself, served by loopback.
	     */
	    private void sendToClient(ConnectedThread client){
	    	if(client == null && sharedBluetooth != null){
	    		sharedBluetooth.processProtocol(serverOutpkt.readShort(),serverOutpkt);
	    	}
	    	else{
	    		byte[] data = null;
				data = generatePacket(serverOutpkt,client.sPacketIndex++);
				client.write(data);
	    	}
	    	serverOutpkt.clear();
	    }
	    
	    public void broadcastPing(){
	    	serverOutpkt.writeShort(PING);
	    	broadcast();
	    }
	    
	    /**
	     * Host-side handler. thread is the requesting link, null when the host sent the request
	     * itself; any packet refreshes that link's lastPing.
	     */
	    private void processServerProtocol(short opCode, Buffer pkt,ConnectedThread thread){
	    	if(thread != null)
				thread.setLastPing(System.currentTimeMillis());
	    	
	        switch (opCode) {
		        case ENTER_ROOM:
		            // Closed room: reply code 1 to the requester only.
		            if(!serverRoom._open){
		            	serverOutpkt.writeShort(ENTER_ROOM);
		            	serverOutpkt.writeByte((byte)1);
		            	sendToClient(thread);
		            	break;
		            }
	            
		            int playerIndex = -1;
		            synchronized (serverRoom) {
		            	for(int i=0;i<serverRoom._slots.length;i++){
			            	Slot slot = serverRoom._slots[i];
			            	assert(slot != null);
			            	// First free slot with control 0; with none the room is full and the
			            	// reply is code 2.
			            	if(slot._control == 0 && slot._user == null){
			            		playerIndex = i;
			            		break;
			            	}
			            }
		            	
		            	if(playerIndex >=0){
				            String name = pkt.readString();
				          
				            serverRoom._slots[playerIndex].setUser(new PeerSlotUser(thread,name));
				            
				            
				            // The newcomer's link is already in serverClients, so it also receives
				            // this notice, ahead of its ENTER_ROOM reply.
				            serverOutpkt.writeShort(NOTIFY_ENTER_ROOM);
				            serverOutpkt.writeString(name);
				            serverOutpkt.writeString(thread.getAddress());
				            
				            broadcast();
				            
				            // Full room status for the newcomer: result 0, map content id,
				            // version, revision, a constant 1, room name, random seed, host index,
				            // the newcomer's slot index, then each slot as an occupant marker (2
				            // with name and address, or 0), control and race. receiveEnterRoom
				            // reads the first three fields and passes the rest to Room.setStatus.
				            serverOutpkt.writeShort(ENTER_ROOM);
				            serverOutpkt.writeByte((byte)0);
				            serverOutpkt.writeInt(serverRoom._mapContent._contentId);
				            serverOutpkt.writeShort((short)VersionData.sharedData().version);
				            serverOutpkt.writeShort((short)VersionData.sharedData().revision);
				            serverOutpkt.writeByte((byte)1);
				            serverOutpkt.writeString(serverRoom._name);
				            serverOutpkt.writeInt(serverRoom._randomSeed);
				            serverOutpkt.writeByte((byte)serverRoom._hostIndex);
				            serverOutpkt.writeByte((byte)playerIndex);
				            assert(serverRoom != null && serverRoom._slots != null);
				            
				            serverOutpkt.writeLength(serverRoom._slots.length);
				            
				            for(Slot slot : serverRoom._slots){
				            	if(slot._user != null){
				            		serverOutpkt.writeByte((byte)2);
				            		serverOutpkt.writeString(((PeerSlotUser)slot._user).name());
				            		serverOutpkt.writeString(((PeerSlotUser)slot._user).address());
				            	}else
				            		serverOutpkt.writeByte((byte)0);
				            	
				            	serverOutpkt.writeByte((byte)slot._control);
				            	serverOutpkt.writeByte((byte)slot._race);
				            }
				            
				            
				            sendToClient(thread);
		            	}else{
		            		serverOutpkt.writeShort(ENTER_ROOM);
		            		serverOutpkt.writeByte((byte)2);
		            		sendToClient(thread);
		            	}
		            }
		            break;
		            
	        case EXIT_ROOM:
	        	exitSession(thread);
	        	break;
	        	
	        case CHANGE_RACE:
	            
	            int index = pkt.readByte();
	            int race = pkt.readByte();
	            
	            serverOutpkt.writeShort(CHANGE_RACE);
	            
	            // Allowed when the slot exists, its race is enabled, and the requester sits in it
	            // or the slot's control is 1; success is broadcast with code 0, refusal goes back
	            // to the requester with code 1.
	            Slot slot = isSlotIndex(index) ? serverRoom._slots[index] : null;
	            PeerSlotUser user = slot != null ? (PeerSlotUser)slot._user : null;
	            
	            if(slot != null && ((user != null && user._session == thread) || slot._control==1) && slot._raceEnabled){
	            	slot.setRace(race);
	            	
		            serverOutpkt.writeByte((byte)0);
		            serverOutpkt.writeByte((byte)index);
	            	serverOutpkt.writeByte((byte)race);
	            	
		            broadcast();
	            }else{
	            	serverOutpkt.writeByte((byte)1);
		            serverOutpkt.writeByte((byte)index);
	            	serverOutpkt.writeByte((byte)race);
	            	
		            sendToClient(thread);
	            }	            
	            break;
	            
	        case CHANGE_SLOT:
	        	int slotIndex = pkt.readByte();
	            int control =  pkt.readByte();
	            
	            serverOutpkt.writeShort(CHANGE_SLOT);
	            slot = isSlotIndex(slotIndex) ? serverRoom._slots[slotIndex] : null;
	            // Only the host (null thread) may change control, and only before the room is
	            // READY, on an existing slot whose control is enabled.
	            if(serverStatus >= SERVER_STATUS_READY || thread != null || slot == null || !slot._controlEnabled){
	            	serverOutpkt.writeByte((byte)1);
	            	serverOutpkt.writeByte((byte)slotIndex);
	            	serverOutpkt.writeByte((byte)control);
	            	
		            sendToClient(thread);
	            }else{
		            serverOutpkt.writeByte((byte)0);
		            serverOutpkt.writeByte((byte)slotIndex);
	            	serverOutpkt.writeByte((byte)control);
	            	
		            broadcast();
	            
		            // The displaced player's link leaves serverClients after the broadcast, so it
		            // still received the change.
		            user = (PeerSlotUser)serverRoom._slots[slotIndex]._user;
		            if(user != null && user.session() != null)
		            	serverClients.remove(user.session());
		            
		            Log.v("Debug","Clients size=" + serverClients.size());
		            
		            serverRoom._slots[slotIndex].setUser(null);
		            serverRoom._slots[slotIndex].setControl(control);
	            }
	            break;
	            
	        case SWITCH_SLOT:
	        	slotIndex = pkt.readByte();
	        	
	            serverOutpkt.writeShort(SWITCH_SLOT);
	            synchronized(serverRoom){
	            	// index is reused as the requester's current slot. The move needs a room not
	            	// yet READY, a seated requester, and an in-range, control-enabled, control-0,
	            	// empty target; a refusal reports from-index -1.
	            	if(serverStatus >= SERVER_STATUS_READY || (index=findIndex(thread)) < 0 
	            			|| !isSlotIndex(slotIndex)
	            			|| !serverRoom._slots[slotIndex]._controlEnabled
	            			|| serverRoom._slots[slotIndex]._control != 0
	            			|| serverRoom._slots[slotIndex]._user != null)
	            	{
	            		serverOutpkt.writeByte((byte)1);
	            		serverOutpkt.writeByte((byte)-1);
	            		serverOutpkt.writeByte((byte)slotIndex);
						sendToClient(thread);
	            	}
	            	else{
	            		Slot slot1 = serverRoom._slots[index];
	            		Slot slot2 = serverRoom._slots[slotIndex];
	            		
	            		user = (PeerSlotUser) slot1._user;
	            		slot1.setUser(null);
	            		slot2.setUser(user);
	            		
	            		// A target slot without a race takes the player's previous one.
	            		if(slot2._race<0)
	            			slot2.setRace(slot1._race);
	            		
	            		serverOutpkt.writeByte((byte)0);
	            		serverOutpkt.writeByte((byte)index);
	            		serverOutpkt.writeByte((byte)slotIndex);
						broadcast();
	            	}
	            }           	
	            break;
	            
	        case OPEN_ROOM:
	            
	            boolean open =  pkt.readBoolean();
	            serverOutpkt.writeShort(OPEN_ROOM);
	            serverOutpkt.writeBoolean(open);
	            broadcast();
	            break;
	            
	        case ROOM_CHAT:
	            // The host adds the sender's slot index and name; a null thread resolves to the
	            // host's own slot and peer name.
	            index = findIndex(thread);
	            String name = getUserName(thread);

	            boolean toAllience = pkt.readBoolean();
	            String msg = pkt.readString();

	            serverOutpkt.writeShort(ROOM_CHAT);
	            serverOutpkt.writeByte((byte)index);
	            serverOutpkt.writeBoolean(toAllience);
	            serverOutpkt.writeString(name);
	            serverOutpkt.writeString(msg);
	            
	            if(toAllience)
	            	broadcastToAllience(thread);
	            else
	            	broadcast();
	            break;
	        case ROOM_READY:
	            // Toggles the requester's ready flag and broadcasts it, but only while the room
	            // has not started.
	            if(serverStatus <= SERVER_STATUS_READY){
		            for(int i=0;i<serverRoom._slots.length;i++){
		            	user = (PeerSlotUser)serverRoom._slots[i]._user;
		            	if(user != null && user.session()==thread){
		            		user.setReady(!user.ready());
		            		
		            		serverOutpkt.writeShort(ROOM_READY);
		            		serverOutpkt.writeByte((byte)i);
				            serverOutpkt.writeBoolean(user.ready());
				            broadcast();
				            break;
		            	}
		            }
	            }
	            // Example: host and one client both ready, with at least one of their slots in
	            // alliance 0 or above, starts the match; any unready occupant, or no occupant with
	            // a non-negative alliance, keeps waiting.
	            boolean allReady = true;
	            boolean compFound = false;
	            for(Slot serverSlot : serverRoom._slots){
	            	user = (PeerSlotUser)serverSlot._user;
	            	if(user != null){
		            	if(!user.ready()){
		            		allReady = false;
		            		break;
		            	}
		            	if(serverSlot._allience >= 0)
		            		compFound = true;
	            	}
	            }
	            
	            // Starting: listening stops so no one else can join, every ready flag is reset,
	            // and NOTIFY_START goes to all.
	            if(allReady && compFound){
	            	stopListen();
	            	
	            	for(Slot serverSlot : serverRoom._slots){
		            	if(serverSlot._user != null)
		            		serverSlot._user.setReady(false);
		            }
	            	serverStatus = SERVER_STATUS_READY;

	            	serverOutpkt.writeShort(NOTIFY_START);
		            broadcast();
	            }
	            
	            break;
	        case GAME_START:
	        	// Marks the requesting link as game-ready; the host sends with a null thread,
	        	// matches no link, and so only triggers the check below.
	        	synchronized(serverClients){
	        		for(ConnectedThread t : serverClients){
	        			if(t.onServer && thread == t){
	        				t.setGameReady(true);
	        				break;
	        			}
	        			if(!t.onServer && thread == t){
	        				t.setGameReady(true);
	        				break;
	        			}
	        		}
		        	
		        	// Once READY and every client link has reported, GAME_START is broadcast and
		        	// the status becomes START, so later GAME_START requests do nothing more.
		        	if(serverStatus == SERVER_STATUS_READY){
		            	serverSeq = 0;
			        	
			        	boolean rtn = true;
			        	for(ConnectedThread t : serverClients){			        		
			    			if(!t.gameReady()){
			    				rtn = false;
			    				break;
			    			}
			    		}
			        	
			        	if(rtn){
				        	 serverOutpkt.writeShort(GAME_START);
				             broadcast();
				             serverStatus = SERVER_STATUS_START;
			        	}
			        }
	        	}
	           
	            break;
	        case GAME_COMMAND:
	            synchronized(serverCommand){
		            // Appends the body after the op code in arrival order; run() sends the batch.
		            serverCommand.writeBuffer(pkt);
	            }
	            break;
	        case GAME_LATENCY:
	            
	            int latency = pkt.readByte();
	            if(serverLatency < latency)
	            	serverLatency = (byte)latency;
	            break;
	            
	        case GAME_PAUSE:
	        	
	            int idx =  pkt.readByte();
	            // Halts run()'s ticking until some player resumes; the pause is broadcast with the
	            // player's index.
	            serverPaused = true;
	            
	            serverOutpkt.writeShort(GAME_PAUSE);
	            serverOutpkt.writeByte((byte)idx);
	            broadcast();
	            
	            break;
	            
	        case GAME_RESUME:
	            
	            idx =  pkt.readByte();
	            serverPaused = false;
	            
	            serverOutpkt.writeShort(GAME_RESUME);
	            serverOutpkt.writeByte((byte)idx);
	            broadcast();
	            break;
	            
	        default:
	            break;
	        }
	    }
	    
	    /**
	     * Completes a departure after the NOTIFY_EXIT_ROOM loopback: drops the user's link from
	     * serverClients, frees the slot, and closes the listening socket so the listen thread
	     * opens a fresh one for a new client.
	     */
	    public void didFinishExitSession(int idx){
	    	PeerSlotUser user = (PeerSlotUser)serverRoom._slots[idx]._user;
	    	Log.v("Bluetooth","Did Exit User:"+user);
	    	Assert.assertNotNull(user);
	    	
	        synchronized(serverClients){
	        	ConnectedThread exitClient = null;
	        	for(ConnectedThread client : serverClients){
	        		if(client == user._session)
	        			exitClient = client;
	        	}
	        	
	        	serverClients.remove(exitClient);
	        }
	        
	        serverRoom._slots[idx].setUser(null);
	        if(serverListenThread != null)
	        	serverListenThread.reset();
	        
	    }
	    private boolean isSlotIndex(int i){
	    	return i >= 0 && i < serverRoom._slots.length;
	    }
	    
	    /**
	     * Slot index of the user whose session is thread, or -1; null finds the host's own slot.
	     */
	    private int findIndex(ConnectedThread thread){
			if(serverRoom != null)
				for(int i=0;i<serverRoom._slots.length; i++){
					Slot slot = serverRoom._slots[i];
					if(slot._user != null && ((PeerSlotUser)slot._user)._session == thread)
						return i;
				}
			return -1;
		}
	    
	    private String getUserName(ConnectedThread thread){
	    	String s = null;
	    	if(serverRoom != null){
	    		if(thread != null){
		    		for(int i=0;i<serverRoom._slots.length;i++){
		    			PeerSlotUser user = (PeerSlotUser)serverRoom._slots[i]._user;
			            if(user != null && user._session == thread)
			            {
			            	s = user.name();
			            	break;
			            }
		            }
	    		}
	    		else
	    			s = Option.sharedOption.peerName;
	    	}
	    	return s;
	    }
	    
	    /**
	     * Removes a peer. A seated peer is announced to all with NOTIFY_EXIT_ROOM, whose loopback
	     * frees the seat, and is then sent EXIT_ROOM directly. A link without a seat is just
	     * dropped and closed. With a null thread this is the host leaving, and its loopback
	     * EXIT_ROOM returns it to discovery.
	     */
	    private void exitSession(ConnectedThread thread){
	    	int idx = findIndex(thread);
    		if(idx >= 0) {
	        	serverOutpkt.writeShort(NOTIFY_EXIT_ROOM);
	            serverOutpkt.writeByte((byte)idx);
	            serverOutpkt.writeString(getUserName(thread));
	            
	            broadcast();
	            
	            serverOutpkt.writeShort(EXIT_ROOM);
	            sendToClient(thread);
	        }else if(thread != null){
	        	synchronized(serverClients){
	        		serverClients.remove(thread);
	        	}
	        	thread.cancel();
	        }
	    }
	    
	    
	    
	    /**
	     * Host accept loop: opens an RFCOMM server socket under the advertised name, waits one
	     * second, then accepts. Only one remote client is admitted; any further connection is
	     * closed at once. reset() closes the socket, making a blocked accept fail, and the loop
	     * then opens a new one unless cancelled.
	     */
	    private class ServerListenThread extends Thread {
	    	private BluetoothServerSocket serverSocket;
	    	private volatile boolean cancelled;
	    	private int mapId;
	    	private String name;
	    	
	    	public ServerListenThread(int mapId,String name){
	    		this.mapId = mapId;
	    		this.name = name;
	    	}
	    	
	    	/**
	    	 * Also renames the adapter to the room name so discovering clients see it; the UUID
	    	 * must match the one ConnectThread connects to. A failure leaves serverSocket null and
	    	 * the next pass retries.
	    	 */
	    	private synchronized void resetServerSocket(int mapId,String name){
	    		 String serverName = generateServerName(mapId, name);
			        BluetoothServerSocket tmp = null;
			        serverSocket = null;
			        
			    	 try {
			    		 _btAdapter.setName(serverName);
			    		 tmp = _btAdapter.listenUsingRfcommWithServiceRecord(serverName,UUID.fromString("0BE37144-D704-5B3B-A94E-EBA6BF5D8FE8"));
			    		 Log.v("Bluetooth","Listen ended:"+serverName);
			        } catch (IOException e) {
			        	Log.v("Bluetooth","Listen error:"+e.toString());
			        }

			    	serverSocket = tmp;
	    	}
	    	public void run() {
	            BluetoothSocket socket = null;
                
                while (true) {
            		socket = null;
            		if(cancelled)
            			break;
            		
            		if(serverSocket == null)
    			    	resetServerSocket(mapId, name);
            		
            		try {
            			Thread.sleep(1000);
            		} catch (Exception e) {}
    	        	
    			    if(serverSocket != null)
    			    {
    			    	Log.v("Bluetooth","Listen Server Socket");
	    			    try{
	    			    	socket = serverSocket.accept();
                        } catch (IOException e) {
                        	Log.v("Bluetooth","Accept exception:"+e.toString());
                        	socket = null;
                        	continue;
                        }
    			    }
                	
                    // If a connection was accepted
                    if (socket != null) {
                        // Do work to manage the connection (in a separate thread)
                        synchronized (serverClients) {
                            // The size check runs under the list lock that didFinishExitSession
                            // and exitSession also take, so a freed seat admits the next client.
                            if(serverClients.size()<1){
                            	ConnectedThread thread = new ConnectedThread(socket,true);
	                            thread.start();
	                            serverClients.add(thread);
                            }
                            else
                            {
                            	try {
									socket.close();
								} catch (IOException e) { }
								Log.v("Bluetooth","Deny accept :"+socket.getRemoteDevice().getName());
                            }
                            
                        }
                    }
                }
	        }

	        /** Closes the listening socket */
	        private synchronized void reset() {
	            try {
	            	if(serverSocket != null){
	            		serverSocket.close();
	            		serverSocket = null;
	            	}
	            } catch (IOException e) { }
	        }
	        
	        /**
	         * Setting the flag before closing makes the loop exit instead of reopening the socket.
	         */
	        public void cancel(){
	        	cancelled = true;
	        	reset();
	        }
	        
	    }
	}
}
