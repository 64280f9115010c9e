/*
 * Runs the client side of a framed TCP protocol: one shared instance owns a non-blocking socket,
 * turns request calls into packets, and turns incoming packets into callbacks on listeners
 * registered per opcode. Each request writes an opcode and its fields into _outpkt, and sendPacket
 * adds a 10-byte header (marker bytes, sequence index, length) and flushes it through
 * ConnectHandler. Repeated calls to run() poll the socket, check marker and sequence, and hand
 * each payload to processProtocol, whose receive methods decode it for weakly held delegates. I/O
 * and framing errors after login start timed reconnect attempts that report the next expected
 * index; other failures show a close layer.
 */
package com.zalrivio.android.client.Network;

import android.test.AssertionFailedError;
import android.util.Log;

import com.zalrivio.android.client.Board.Article;
import com.zalrivio.android.client.Board.ArticleSummary;
import com.zalrivio.android.client.Board.Board;
import com.zalrivio.android.client.Channel.Channel;
import com.zalrivio.android.client.Connect.ServerInfo;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Game.Control.GameStatistics;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Common.WaitingLayer;
import com.zalrivio.android.client.Interface.Connect.CloseLayer;
import com.zalrivio.android.client.Interface.Connect.ConnectLayer;
import com.zalrivio.android.client.Interface.Connect.LoginLayer;
import com.zalrivio.android.client.Interface.Connect.PatchLayer;
import com.zalrivio.android.client.Interface.Connect.ServersLayer;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.client.Profile.EmblemSlot;
import com.zalrivio.android.client.RTS.RTSApplication;
import com.zalrivio.android.client.Reward.Reward;
import com.zalrivio.android.client.Room.OnlineSlotUser;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.RoomSummary;
import com.zalrivio.android.client.Shop.CashProduct;
import com.zalrivio.android.client.Shop.ProductCategory;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.utils.ExceptionHandler;
import com.zalrivio.android.igame.utils.LogUtil;
import com.zalrivio.android.igame.utils.UIThread;
import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Only one instance exists at a time. The private constructor stores it in sharedBattlenet and
 * close() clears it. The static methods all act on that instance, and while it is null they do
 * nothing or return defaults.
 */
public class Battlenet {
    /**
     * Delay in seconds, given to UITimer, between receiving a server list with exactly one entry
     * and switching to that server through autoConnect.
     */
    private static final float AUTOCONNECT_INTERVAL = 0.5f;

    /**
     * Header size in both directions: four marker bytes, a four-byte sequence index and a two-byte
     * payload length, 4 + 4 + 2 = 10. The receive loop only frames while more than this many bytes
     * are buffered.
     */
    private static final int IN_HEADER_SIZE = 10;
    private static final int OUT_HEADER_SIZE = 10;
    /**
     * reconnectReady pre-increments _reconnectCount and retries only while the result stays below
     * 5. One outage therefore gets at most four attempts, at counts 1 to 4, before the close layer
     * appears.
     */
    private static final int RECONNECT_COUNT = 5;
    /**
     * Seconds between deciding to reconnect and actually opening a socket. Both reconnectReady's
     * inner timer and the network monitor use it.
     */
    private static final float RECONNECT_INTERVAL = 1.0f;
    /**
     * Current instance. It is null before connect() and after close(), and every static method
     * checks that first.
     */
    private static Battlenet sharedBattlenet;
    /**
     * Set by deactivate(). While it is true, run() skips polling, so incoming bytes wait in the
     * socket and nothing is dispatched.
     */
    static boolean paused;
    int _accountId;
    String _accountName;
    ConnectHandler _connectHandler;
    /**
     * Running byte total across all files of one patch. receiveConnect resets it when a patch is
     * announced, and each chunk in receivePatch adds to it. Delegates receive it as progress.
     */
    int _currentPatchSize;
    /**
     * Server chosen from the server list; null means the center server taken from BaseData. It
     * decides whether sessionAccepted shows the login layer or asks for a server list, and which
     * host reconnects go to.
     */
    ServerInfo _gameServer;
    int _maxContentId;
    int _minContentId;
    /**
     * Queue of notification and chat text, read back one entry at a time through nextMessage().
     */
    MessageQueue _msgQueue;
    int _presentCount;
    /**
     * Attempts made in the current outage. A non-zero value also tells ConnectHandler.run that a
     * fresh socket is a resume, and it makes requestPatch and requestDownloadContent refuse new
     * transfers.
     */
    int _reconnectCount;
    /**
     * Open temp-file streams for content downloads in progress, keyed by Content. An entry lives
     * from requestDownloadContent until the last chunk or a failure in receiveDownloadContent.
     */
    HashMap<Content, OutputStream> _downloads;
    /**
     * Conversation partners keyed by account id. Besides addMessageTarget, incoming invitations
     * and private messages add entries for unknown senders.
     */
    Map<Integer, MessageTarget> _messageTargets;
    /**
     * Received bytes not yet consumed. It may hold a partial packet between polls. Its 30730 bytes
     * are one 30720-byte payload plus the 10-byte header.
     */
    Buffer _inbuf;
    /**
     * Payload under construction for exactly one packet: opcode first, then fields. sendPacket
     * clears it whether the packet is sent or dropped, so each request starts from empty.
     */
    Buffer _outpkt;
    /**
     * Framed bytes waiting for the socket. A partial write leaves the rest here, and later packets
     * are appended after it, so the order on the wire matches the order of sendPacket calls.
     */
    Buffer _outbuf;
    /**
     * Open temp-file streams for patch files being downloaded, keyed by the requested path string.
     */
    HashMap<String, OutputStream> _updates;
    /**
     * Listener lists per opcode, held through weak references, so registering does not keep a
     * listener alive. Cleared references are pruned whenever a list is walked.
     */
    Map<Short, List<WeakReference<NetworkDelegate>>> _observers;
    /**
     * Center server address copied from BaseData at construction. It is used whenever no game
     * server has been chosen.
     */
    String _centerHost;
    /**
     * Sequence index expected on the next incoming packet. ConnectHandler.run rejects any other
     * value. requestReconnect sends it so the server knows where this client stopped.
     */
    int _rPacketIndex;
    /**
     * Sequence index for the next outgoing packet. Callers pass _sPacketIndex++, and sendPacket
     * puts the old value back when it drops a packet.
     */
    int _sPacketIndex;
    int _centerPort;
    /**
     * Current cash balance. Login, cash updates, purchases, presents and positive reward amounts
     * overwrite it.
     */
    int _userCash;
    int _userCashReserved;
    /**
     * Set by receiveConnect and receiveUserLogin and zeroed by resetConnect. A non-zero value is
     * the condition for automatic reconnects in reconnectReady.
     */
    int _userId;
    EAGLView _view;
    /**
     * Holds a one-entry server list only between receiveConnect and the autoConnect timer, which
     * reads index 0 and clears it.
     */
    ServerInfo[] _servers;
    /**
     * Connection state shared by the request, write and poll paths. ConnectHandler sets CONNECTING
     * and CLOSED, run() sets CONNECTED or RECONNECTING when a socket completes, and reconnectReady
     * sets RECONNECTING.
     */
    Network.Status _status;
    /**
     * Fired by the AutoConnectTimer. resetConnect makes the only listed server _gameServer, so the
     * new session goes to the login layer instead of asking for a server list again.
     */
    private Runnable autoConnect = new Runnable() {
        @Override
        public void run() {
            Battlenet.resetConnect(Battlenet.this._servers[0]);
            Battlenet.this._servers = null;
        }
    };

    /**
     * Publishes itself as sharedBattlenet before connecting, so the static accessors and run() see
     * it at once. The two framed buffers are 10 bytes larger than the 30720-byte payload buffer,
     * leaving room for one header.
     */
    private Battlenet(EAGLView view, String host, int port) {
        Battlenet.sharedBattlenet = this;
        this._view = view;
        this._inbuf = new Buffer(30730);
        this._outbuf = new Buffer(30730);
        this._outpkt = new Buffer(30720);
        this._observers = new HashMap<>(31);
        this._messageTargets = new HashMap<>(31);
        this._downloads = new HashMap<>(5);
        this._updates = new HashMap<>(5);
        this._msgQueue = new MessageQueue();

        this._sPacketIndex = 0;
        this._rPacketIndex = 0;
        // Remembered so reconnects have a target while _gameServer is still null.
        this._centerHost = BaseData.sharedData.serverName;
        this._centerPort = BaseData.sharedData.serverPort;

        this._status = Network.Status.INIT;
        // Starts the first connection with the caller's host and port. _gameServer is still null,
        // so when the socket completes, sessionAccepted sends the connect request instead of
        // showing the login layer.
        this.connectServer(host, port);
    }

    /**
     * The static getters below return 0, or an empty string for the name, when no instance exists.
     * Callers cannot tell an absent session from a real zero.
     */
    public static int userId() {
        return sharedBattlenet != null ? sharedBattlenet._userId : 0;
    }

    public static int accountId() {
        return sharedBattlenet != null ? sharedBattlenet._accountId : 0;
    }

    public static String accountName() {
        return sharedBattlenet != null ? sharedBattlenet._accountName : "";
    }

    public static int presentCount() {
        return sharedBattlenet != null ? sharedBattlenet._presentCount : 0;
    }

    /**
     * Only resets the local counter; nothing is sent to the server.
     */
    public static void clearPresentCount() {
        if (sharedBattlenet != null) {
            sharedBattlenet._presentCount = 0;
        }
    }

    public static int userCash() {
        return sharedBattlenet != null ? sharedBattlenet._userCash : 0;
    }

    public static int userCashReserverd() {
        return sharedBattlenet != null ? sharedBattlenet._userCashReserved : 0;
    }

    public static int minContentId() {
        return sharedBattlenet != null ? sharedBattlenet._minContentId : 0;
    }

    public static int maxContentId() {
        return sharedBattlenet != null ? sharedBattlenet._maxContentId : 0;
    }

    /**
     * True whenever an instance exists, whatever _status is. A session that is still connecting,
     * reconnecting or showing its close layer counts as connected here.
     */
    public static boolean isConnected() {
        return sharedBattlenet != null;
    }

    /**
     * Creates the singleton only when none exists. A second call during a session ignores its host
     * and port; resetConnect is the way to move to another server.
     */
    public static void connect(EAGLView view, String serverName, int port) {
        if (Battlenet.sharedBattlenet == null) {
            new Battlenet(view, serverName, port);
        }
    }

    /**
     * Returns false only when ConnectHandler's constructor throws IOException while opening the
     * selector or channel. The connect itself runs on ConnectThread, so lookup and connection
     * failures show up later through run(). On success the connect layer is shown, which also
     * removes any close layer.
     */
    private boolean connectServer(String serverName, int port) {
        boolean success = false;
        try {
            this._connectHandler = new ConnectHandler(serverName, port);
        } catch (IOException e) {
            return success;
        }

        this.showConnectLayer();
        return true;
    }

    /**
     * Switches to another server as a fresh session. It sends the close request if connected and
     * tears the socket down. Then it zeroes the reconnect count, both sequence indexes, both
     * framed buffers and _userId before connecting. With the count at 0 the new socket goes
     * through sessionAccepted, and with a server set it shows the login layer.
     */
    public static void resetConnect(ServerInfo server) {
        if (sharedBattlenet != null) {
            sharedBattlenet.disconnect();
            sharedBattlenet._gameServer = server;
            sharedBattlenet._reconnectCount = 0;
            sharedBattlenet._inbuf.clear();
            sharedBattlenet._outbuf.clear();
            sharedBattlenet._sPacketIndex = 0;
            sharedBattlenet._rPacketIndex = 0;
            sharedBattlenet._userId = 0;
            sharedBattlenet.connectServer(server._host, server._port);
        }
    }

    /**
     * Sends opcode 2 only while CONNECTED, because sendPacket drops packets in other states. The
     * close packet is flushed before the handler closes the socket, so it leaves only as far as
     * the socket accepts it at once.
     */
    private void disconnect() {
        if (this._connectHandler != null) {
            if (Battlenet.sharedBattlenet._status == Network.Status.CONNECTED) {
                Battlenet.requestClose();
            }

            this._status = Network.Status.CLOSED;
            this._connectHandler.disconnect();
        }

        // Cleared even when there was no handler, so run() returns early until connectServer
        // builds the next one.
        this._connectHandler = null;
    }

    /**
     * Removes the network listener first, so a state change cannot schedule a reconnect on the
     * instance being closed. When the calling thread's id is 1 the teardown runs directly;
     * otherwise the same steps are posted through UIThread.executeInUIThread. Either way
     * sharedBattlenet ends up null, and every static method becomes a no-op.
     */
    public static void close() {
        NetworkManager.sharedManager().setOnChangeNetwrokAccessibilityListener(null);
        if (Battlenet.sharedBattlenet != null) {
            if (Thread.currentThread().getId() == 1) {
                if (sharedBattlenet != null) {
                    sharedBattlenet.disconnect();
                    sharedBattlenet._gameServer = null;
                }
                Battlenet.sharedBattlenet = null;
            } else {
                UIThread.executeInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Battlenet.sharedBattlenet != null) {
                            Battlenet.sharedBattlenet.disconnect();
                            Battlenet.sharedBattlenet._gameServer = null;
                        }
                        Battlenet.sharedBattlenet = null;
                    }
                });
            }
        }
    }

    public static void activate() {
        // Only the flag changes; nothing is sent to the server.
        Battlenet.paused = false;
    }

    public static void deactivate() {
        Battlenet.paused = true;
    }

    /**
     * Polls the socket once and must be called repeatedly for anything to happen. It returns
     * without polling when there is no instance, no handler (between a disconnect and the next
     * connectServer) or while paused. Otherwise it turns the handler's DisconnectReason into
     * recovery.
     */
    public static void run() {
        boolean assertFlag = false;
        if (sharedBattlenet != null) {
            if (sharedBattlenet._connectHandler == null) {
                return;
            }
            if (Battlenet.paused) {
                return;
            }

            DisconnectReason reason = Battlenet.sharedBattlenet._connectHandler.run();
            switch (reason) {
                case NONE:
                    break;
                // A failed name lookup shows a platform message unless a reconnect is already
                // running, and then is handled like an I/O error.
                case UNRESOLVED_ADDRESS:
                    if (sharedBattlenet._status != Network.Status.RECONNECTING) {
                        IEngine.activity.sendPlatformMessage(BaseData.sharedData.messages[3]);
                    }
                    // falls through to reconnect
                case INVALID_IO:
                // I/O errors and framing or sequence mismatches try an automatic reconnect.
                // reconnectReady itself shows the close layer when nobody is logged in or the
                // attempts are used up.
                case INVALID_PACKET_INDEX:
                case INVALID_PACKET_HEADER:
                    LogUtil.common(false, "Reconn", "reconnectReady start 2:" + reason);
                    sharedBattlenet.reconnectReady();
                    break;
                // A connect that did not finish within 15 seconds, or a peer that closed the
                // stream, ends the session with a close layer and no retry.
                case NO_RESPONSE:
                    sharedBattlenet.showCloseLayer(BaseData.sharedData.messages[2]);
                    break;
                case BY_PEER:
                    sharedBattlenet.showCloseLayer(BaseData.sharedData.messages[9]);
                    break;
                // The only reason not listed above is UNKNOWN, which ConnectThread sets for an
                // illegal address argument. It fails the assertion when IEngine.isDebuggable is
                // true and passes it otherwise.
                default:
                    assertFlag = IEngine.isDebuggable ? false : true;
                    Assert.assertTrue(assertFlag);
                    break;
            }
        }
    }

    /**
     * Drops every listener for every opcode. Later packets are still decoded and their state
     * updates still happen, but no callback runs until delegates are added again.
     */
    public void removeAllObservers() {
        this._observers.clear();
    }

    /**
     * Registers one listener under each given opcode. For each opcode the list is created on first
     * use, and existing entries are scanned to prune cleared references and to stop if this same
     * object is already there. Adding twice therefore has no effect; the comparison is by
     * identity.
     */
    public static void addDelegate(NetworkDelegate delegate, short... opCodes) {

        if (Battlenet.sharedBattlenet != null) {
            List<WeakReference<NetworkDelegate>> eachOpCode;
            NetworkDelegate d;
            // continue nextOpCode skips the add for the current opcode only and moves on to the
            // next one.
            nextOpCode:
            for (short opCode : opCodes) {
                WeakReference<NetworkDelegate> observer = new WeakReference<NetworkDelegate>(delegate);
                eachOpCode = Battlenet.sharedBattlenet._observers.get(opCode);
                if (eachOpCode == null) {
                    eachOpCode = new ArrayList<WeakReference<NetworkDelegate>>(24);
                    Battlenet.sharedBattlenet._observers.put(opCode, eachOpCode);
                }

                Iterator<WeakReference<NetworkDelegate>> iter = eachOpCode.iterator();
                while (iter.hasNext()) {
                    d = iter.next().get();
                    if (d != null) {
                        if (d == observer.get()) {
                            continue nextOpCode;
                        }
                    } else {
                        iter.remove();
                    }
                }

                eachOpCode.add(observer);
            }
        }
    }

    /**
     * Removes every entry for this listener under one opcode and prunes cleared references on the
     * way. An unknown opcode or a listener that was never added is ignored.
     */
    public static void removeDelegate(NetworkDelegate delegate, short opCode) {

        if (Battlenet.sharedBattlenet != null) {
            List<WeakReference<NetworkDelegate>> eachOpCode = Battlenet.sharedBattlenet._observers.get(opCode);
            if (eachOpCode != null) {
                Iterator<WeakReference<NetworkDelegate>> iter = eachOpCode.iterator();
                while (iter.hasNext()) {
                    NetworkDelegate d = iter.next().get();
                    if (d != null) {
                        if (d == delegate) {
                            iter.remove();
                        }
                    } else {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Applies the single-opcode removal to every key. The lists change but the map does not, so
     * iterating keySet here is not disturbed. Emptied lists stay in the map.
     */
    public static void removeDelegate(NetworkDelegate delegate) {
        if (Battlenet.sharedBattlenet != null) {
            for (short key : Battlenet.sharedBattlenet._observers.keySet()) {
                Battlenet.removeDelegate(delegate, key);
            }
        }
    }

    /**
     * Copies strong references out of the weak list and prunes cleared ones, so receive handlers
     * loop over a snapshot. A listener that adds or removes delegates inside its callback does not
     * disturb that loop. An opcode without a list gives an empty list, never null.
     */
    private List<NetworkDelegate> delegates(short opCode) {

        List<WeakReference<NetworkDelegate>> eachOpCode = this._observers.get(opCode);

        List<NetworkDelegate> list;

        if (eachOpCode != null) {
            list = new ArrayList<NetworkDelegate>(eachOpCode.size());
            Iterator<WeakReference<NetworkDelegate>> iter = eachOpCode.iterator();
            while (iter.hasNext()) {
                NetworkDelegate d = iter.next().get();
                if (d != null) {
                    list.add(d);
                } else {
                    iter.remove();
                }
            }
            return list;
        }

        list = new ArrayList<NetworkDelegate>(0);

        return list;
    }

    /**
     * Returns the existing target for this account if there is one and keeps its original name.
     * Otherwise it creates and stores a new target. Returns null when no instance exists.
     */
    public static MessageTarget addMessageTarget(int accountId, String name) {

        MessageTarget target;

        if (sharedBattlenet == null) {
            target = null;
        } else {
            target = sharedBattlenet._messageTargets.get(accountId);
            if (target == null) {
                target = new MessageTarget(accountId, name);
                sharedBattlenet._messageTargets.put(accountId, target);
            }
        }

        return target;
    }

    public static void removeMessageTarget(int accountId) {
        if (sharedBattlenet != null) {
            sharedBattlenet._messageTargets.remove(accountId);
        }
    }

    /**
     * Returns a live view of the map's values, not a copy, so later additions and removals show
     * through it. Returns null without an instance.
     */
    public static Collection<MessageTarget> messageTargets() {
        return sharedBattlenet == null ? null : sharedBattlenet._messageTargets.values();
    }

    public static String nextMessage() {
        return sharedBattlenet == null ? null : sharedBattlenet._msgQueue.nextMessage();
    }

    /**
     * Starts one automatic reconnect cycle. A cycle already running, or a session that has been
     * closed, returns at once, so the several error paths that call this do not stack timers. Only
     * a logged-in session whose pre-incremented _reconnectCount stays below RECONNECT_COUNT
     * retries; otherwise the close layer is shown.
     */
    private void reconnectReady() {

        if (this._status == Network.Status.RECONNECTING || this._status == Network.Status.CLOSED) {
            return;
        }

        // Counts 1, 2, 3 and 4 pass this test. On the fifth failure ++count equals 5 and the close
        // layer appears. receiveReconnect or resetConnect set the count back to 0.
        if (this._userId != 0 && ++this._reconnectCount < Battlenet.RECONNECT_COUNT) {
            LogUtil.common(false, "Reconn", "reconnectReady 1");
            // disconnect() leaves _status CLOSED, so RECONNECTING has to be set after it. Both
            // timers below check for RECONNECTING and stop if close() or a finished connect has
            // changed it in the meantime.
            this.disconnect();
            this._status = Network.Status.RECONNECTING;
            this.showConnectLayer();
            // Waits 2.5 seconds before checking the network. This pause comes before the
            // RECONNECT_INTERVAL delay below.
            UITimer.sharedTimer().startOneShot("ReconnectWaitTimer", 2.5f, new Runnable() {
                @Override
                public void run() {
                    if (Battlenet.this._status != Network.Status.RECONNECTING) {
                        return;
                    }
                    // When the accessibility check returns 1, the cycle gives up and shows the
                    // close layer. Any other result schedules the real attempt after
                    // RECONNECT_INTERVAL.
                    if (NetworkManager.sharedManager().checkNetworkAccessibility(false) == 1) {

                        NetworkManager.sharedManager().checkNetworkAccessibility(true);
                        showCloseLayer(BaseData.sharedData.messages[0]);
                        LogUtil.common(false, "Reconn", "reconnectReady 2");
                    } else {
                        UITimer.sharedTimer().startOneShot("ReconnectTimer", RECONNECT_INTERVAL, new Runnable() {
                            @Override
                            public void run() {
                                if (Battlenet.this._status == Network.Status.RECONNECTING) {
                                    String serverHost;
                                    int serverPort;
                                    // Reconnects to the chosen game server if there is one,
                                    // otherwise to the center server.
                                    if (Battlenet.this._gameServer != null) {
                                        serverHost = Battlenet.this._gameServer._host;
                                        serverPort = Battlenet.this._gameServer._port;
                                    } else {
                                        serverHost = Battlenet.this._centerHost;
                                        serverPort = Battlenet.this._centerPort;
                                    }

                                    // This nested call is not stopped by the RECONNECTING guard.
                                    // ConnectHandler's constructor sets CONNECTING before anything
                                    // in it can throw, so a failed socket open counts as one more
                                    // attempt and moves toward the limit.
                                    if (!Battlenet.this.connectServer(serverHost, serverPort)) {
                                        LogUtil.common(false, "Reconn", "reconnectReady 3");
                                        Battlenet.this.reconnectReady();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else {
            this.showCloseLayer(BaseData.sharedData.messages[0]);
        }
    }

    /**
     * Writes whatever is pending in _outbuf. ConnectHandler.run also calls this when the selector
     * reports the socket writable again after a partial write. It is synchronized with sendPacket
     * on this instance, so appending and flushing do not interleave.
     */
    private synchronized void flushPacket() {
        if (this._connectHandler != null) {
            this._connectHandler.write(this._outbuf);
        }
    }

    /**
     * Frames _outpkt into _outbuf and flushes it. Callers pass _sPacketIndex++, so the argument is
     * the index this packet carries. When the packet cannot be sent, the payload is discarded and
     * _sPacketIndex is set back to the argument, undoing the caller's increment. For example, with
     * _sPacketIndex at 7, a dropped call leaves it at 7 rather than 8.
     */
    public synchronized void sendPacket(int packetIndex) {

        // Sending is allowed while CONNECTED. While RECONNECTING, only the reconnect request,
        // which always uses index 0, may go out.
        if (!(this._status == Network.Status.CONNECTED || this._status == Network.Status.RECONNECTING && packetIndex == 0)) {
            this._outpkt.clear();
            this._sPacketIndex = packetIndex;
            return;
        }

        this._outbuf.writeByte((byte) 0x52); //R
        this._outbuf.writeByte((byte) 0x54); //T
        this._outbuf.writeByte((byte) 0x53); //S
        this._outbuf.writeByte((byte) 0x21); //!
        // After the four marker bytes come the sequence index and then the payload length.
        // ConnectHandler.run checks this same layout on incoming packets.
        this._outbuf.writeInt(packetIndex);
        // The length is cast to a short. The 30720-byte payload limit used by requestUploadContent
        // fits under the short maximum of 32767.
        this._outbuf.writeShort((short) this._outpkt.length());
        this._outbuf.writeBuffer(this._outpkt);
        this.flushPacket();
        // Cleared only after its bytes were copied into _outbuf, ready for the next request.
        this._outpkt.clear();
    }

    /**
     * Adds a full-screen 480x320 waiting layer named after the opcode, at most one per opcode. The
     * matching receive handler removes it by the same name, and receiveReconnect removes all of
     * them.
     */
    void showWaitingLayer(short opCode) {

        if (this._view.findLayer("WaitingFor" + opCode) == null) {
            WaitingLayer waitingLayer = new WaitingLayer();
            waitingLayer.setFrame(0, 0, 480, 320);
            waitingLayer.setName("WaitingFor" + opCode);
            this._view.addLayer(waitingLayer);
        }
    }

    /**
     * Removes by name, so the call is harmless when no such layer is shown.
     */
    void closeWaitingLayer(short opCode) {
        this._view.removeLayers("WaitingFor" + opCode, true);
    }

    /**
     * The connect and close layers exclude each other. Each show method first removes the other
     * layer and adds its own only if absent, so repeated calls leave exactly one.
     */
    synchronized void showConnectLayer() {

        this._view.removeLayers("CloseLayer", true);
        if (this._view.findLayer("ConnectLayer") == null) {
            ConnectLayer layer = new ConnectLayer();
            this._view.addLayer(layer);
        }
    }

    synchronized void showCloseLayer(String msg) {
        this._view.removeLayers("ConnectLayer", true);

        if (this._view.findLayer("CloseLayer") == null) {
            CloseLayer layer = new CloseLayer(msg);
            this._view.addLayer(layer);
        }
    }

    synchronized void closeConnectLayer() {
        this._view.removeLayers("ConnectLayer", true);
    }

    /**
     * Installs a listener for network state changes. It is called after each new session or
     * resume. State 0 is ignored and state 1 shows the close layer. Any other state removes this
     * listener, so it fires once, and schedules reconnectReady after RECONNECT_INTERVAL unless a
     * reconnect is already running.
     */
    private void startNetworkMonitor() {
        NetworkManager.sharedManager().setOnChangeNetwrokAccessibilityListener(
                new NetworkManager.OnChangeNetwrokAccessibilityListener() {
                    @Override
                    public void onStateChanged(int netstate) {
                        // Checks sharedBattlenet again when the timer fires, because close() may
                        // have run in between.
                        final Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                if (sharedBattlenet != null) {
                                    LogUtil.common(false, "Reconn", "reconnectReady start 1");
                                    sharedBattlenet.reconnectReady();
                                }
                            }

                        };

                        Log.v("Reconn", "Network state changed !" + netstate);
                        switch (netstate) {
                            case 0:
                                break;
                            case 1:
                                NetworkManager.sharedManager().checkNetworkAccessibility(true);
                                Battlenet.this.showCloseLayer(BaseData.sharedData.messages[0]);
                                break;
                            default:
                                NetworkManager.sharedManager().setOnChangeNetwrokAccessibilityListener(null);
                                if (sharedBattlenet._status != Network.Status.RECONNECTING) {
                                    UITimer.sharedTimer().startOneShot("ReconnectTimer", RECONNECT_INTERVAL, r);
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * ConnectHandler.run calls this when a fresh socket, not a resume, completes. Against a chosen
     * game server it saves that server in Option and shows the login layer. Against the center
     * server it sends the connect request, opcode 100, which is answered with a server list or a
     * patch notice.
     */
    public void sessionAccepted() {

        this.startNetworkMonitor();
        this.closeConnectLayer();
        if (this._gameServer != null) {
            Option.sharedOption.setGameServer(this._gameServer._host, this._gameServer._port);
            Option.sharedOption.save();
            _view.addLayer(new LoginLayer());
        } else {
            this.requestConnect();
        }
    }

    /**
     * Only expires the local license. Nothing is sent and the socket stays open.
     */
    public static void logout() {
        License.sharedLicense().expire();
    }

    /**
     * Sent right after a resume socket completes. The outgoing sequence and both buffers start
     * from empty. The payload carries the user id and _rPacketIndex, the next index this client
     * expects. The license password is included only for a game-server session; for the center
     * server a null string takes its place.
     */
    private void requestReconnect() {
        Log.v("Reconn", "Request reconnect");
        this._sPacketIndex = 0;
        this._outbuf.clear();
        this._outpkt.clear();
        if (this._gameServer != null) {
            this._outpkt.writeShort((short) 0);
            this._outpkt.writeInt(this._userId);
            this._outpkt.writeInt(this._rPacketIndex);
            this._outpkt.writeString(License.sharedLicense().password);
        } else {
            this._outpkt.writeShort((short) 0);
            this._outpkt.writeInt(this._userId);
            this._outpkt.writeInt(this._rPacketIndex);
            this._outpkt.writeString(null);
        }
        // Index 0 is the one index sendPacket lets through while RECONNECTING.
        this.sendPacket(0);
    }

    /**
     * Opcode 2 with an empty body. disconnect() sends it only while CONNECTED.
     */
    public static void requestClose() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 2);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Opcode 100 to the center server. It carries the machine id, a constant store string, the
     * client version as a short, any saved crash log and the language setting. receiveConnect
     * deletes the crash log once the server answers 0 or 1.
     */
    private void requestConnect() {
        this._outpkt.writeShort((short) 100);
        this._outpkt.writeString(RTSApplication.sharedApplication().getMachineId());
        this._outpkt.writeString("efStore");
        this._outpkt.writeShort((short) VersionData.sharedData.version);
        this._outpkt.writeString(ExceptionHandler.readCrashLog());
        Battlenet.sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
        this.sendPacket(this._sPacketIndex++);
    }

    /**
     * Starts downloading one patch file into a temp file. It is ignored while that file already
     * has an open stream or while a reconnect cycle is counting. The temp name swaps path
     * separators for '_' and adds .tmp, so with '/' as separator "data/a.bin" becomes
     * "data_a.bin.tmp".
     */
    public static void requestPatch(String file) {
        if (sharedBattlenet != null) {
            if (sharedBattlenet._updates.get(file) == null) {
                if (sharedBattlenet._reconnectCount == 0) {
                    OutputStream handle = null;
                    try {
                        handle = new FileOutputStream(FileSupport.fileResourcePath(String.format("%s.tmp", file.replace(
                                File.separatorChar, '_'))));
                    } catch (IOException e) {
                        Log.v("Network", e.toString());
                    }
                    // If the temp file could not be opened, opcode 101 listeners get size -1 and
                    // nothing is sent.
                    if (handle == null) {
                        for (NetworkDelegate d : sharedBattlenet.delegates((short) 101)) {
                            d.receivePatch(file, (-1), false);
                        }
                        return;
                    }
                    sharedBattlenet._updates.put(file, handle);
                    sharedBattlenet._outpkt.writeShort((short) 101);
                    sharedBattlenet._outpkt.writeString(file);
                    // The first request ends with byte 1. Follow-up requests sent from
                    // receivePatch end with byte 0.
                    sharedBattlenet._outpkt.writeByte((byte) 1);
                    sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
                }
            }
        }
    }

    /**
     * Remembers the email and password on the license, so receiveRegister can accept them when the
     * server returns 0. Then it sends email, resend email and password under opcode 200 with its
     * waiting layer shown.
     */
    public static void requestRegister(String email, String resendEmail, String password, String mdn) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 200);
            License.sharedLicense().tryingEmail = email;
            License.sharedLicense().tryingPassword = password;
            sharedBattlenet._outpkt.writeShort((short) 200);
            sharedBattlenet._outpkt.writeString(email);
            sharedBattlenet._outpkt.writeString(resendEmail);
            sharedBattlenet._outpkt.writeString(password);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Keeps the new password on the license, so receiveChangePassword can accept it on a 0 result.
     */
    public static void requestChangePassword(String oldPassword, String newPassword) {
        if (sharedBattlenet != null) {
            License.sharedLicense().tryingPassword = newPassword;
            sharedBattlenet._outpkt.writeShort((short) 201);
            sharedBattlenet._outpkt.writeString(oldPassword);
            sharedBattlenet._outpkt.writeString(newPassword);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Sends the login form plus device data and the saved campaign record files. The license keeps
     * password2, which is also written last; password goes earlier in the payload.
     * receiveUserLogin closes the opcode 202 waiting layer.
     */
    public static void requestUserLogin(String email, String password, String password2, String mdn) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 202);
            License.sharedLicense().tryingEmail = email;
            License.sharedLicense().tryingPassword = password2;
            sharedBattlenet._outpkt.writeShort((short) 202);
            sharedBattlenet._outpkt.writeString(email);
            sharedBattlenet._outpkt.writeString(password);
            sharedBattlenet._outpkt.writeString("efStore");
            sharedBattlenet._outpkt.writeString(mdn);
            sharedBattlenet._outpkt.writeString(android.os.Build.MODEL);
            sharedBattlenet._outpkt.writeString(RTSApplication.sharedApplication().getMachineId());
            // The push token is sent only when push notifications are enabled; otherwise a null
            // string takes its place.
            sharedBattlenet._outpkt.writeString(Option.sharedOption.pushNotiEnabled() ? Option.sharedOption.pushAuthToken : null);
            sharedBattlenet._outpkt.writeShort((short) VersionData.sharedData.version);
            sharedBattlenet._outpkt.writeString(password2);
            // Each record file under campaigns/records with extension xmf is written as a whole
            // buffer after a count of files. A file that cannot be read becomes a length of 0, so
            // the count still matches the number of entries.
            List<String> paths = FileSupport.resourcePaths("campaigns/records", "xmf");
            sharedBattlenet._outpkt.writeLength(paths.size());
            for (String path : paths) {
                try {
                    sharedBattlenet._outpkt.writeBuffer(new Buffer(path));
                } catch (IOException e) {
                    sharedBattlenet._outpkt.writeLength(0);
                }
            }
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * day is cast to one byte, so values above 127 wrap to negative numbers; for example, 200 goes
     * out as -56.
     */
    public static void requestBlock(int accountId, String message, int day) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 203);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet._outpkt.writeString(message);
            sharedBattlenet._outpkt.writeByte((byte) day);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Carries the language setting so the server can answer in that language. receiveNews passes
     * the reply text to opcode 204 listeners.
     */
    public static void requestNews() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 204);
            sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
            LogUtil.common(false, "ROBIN", "OP_NEWS11111111111111111111111111111111111111111111111111111:");
        }
    }

    /**
     * Asks whether a content item may be used. contentType goes out as one byte. The answer may
     * list shop products; see receiveContentPermission.
     */
    public static void requestContentPermission(int contentId, int contentType) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 300);
            sharedBattlenet._outpkt.writeShort((short) 300);
            sharedBattlenet._outpkt.writeInt(contentId);
            sharedBattlenet._outpkt.writeByte((byte) contentType);
            sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Opens a temp file named from content.hashCode() as eight hex digits, so hash 0x1A2B gives
     * 00001A2B.tmp, and asks for the first chunk with flag 1. If the same content is already
     * downloading, or a reconnect cycle is counting, opcode 301 listeners receive -1 straight
     * away.
     */
    public static void requestDownloadContent(Content content) {
        if (sharedBattlenet != null) {
            if (sharedBattlenet._downloads.get(content) == null && sharedBattlenet._reconnectCount == 0) {
                OutputStream handle;
                try {
                    handle = new FileOutputStream(FileSupport.fileResourcePath(String.format("%08X.tmp", content.hashCode())));
                } catch (IOException e) {
                    Log.e("Network", e.toString(), e);
                    throw new AssertionFailedError();
                }
                sharedBattlenet._downloads.put(content, handle);
                sharedBattlenet._outpkt.writeShort((short) 301);
                sharedBattlenet._outpkt.writeByte((byte) content._contentType);
                sharedBattlenet._outpkt.writeInt(content._contentId);
                sharedBattlenet._outpkt.writeByte((byte) 1);
                sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
                sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
            } else {
                for (NetworkDelegate delegate : sharedBattlenet.delegates((short) 301)) {
                    delegate.receiveDownloadContent(content, -1);
                }
            }
        }
    }

    /**
     * Sends one chunk of data starting at position and returns the position after it; callers
     * repeat until the result equals data.length. The chunk fills what is left of a 30720-byte
     * payload after the opcode and key: 30714 bytes with a 2-byte short and 4-byte int. For
     * example, 50000 bytes go out as 0 to 30714, then 30714 to 50000.
     */
    public static int requestUploadContent(int key, byte[] data, int position) {
        int result = 0;
        if (sharedBattlenet == null) { // Should never happen
            Log.e("Network", "Battlenet is null (should never happen)");
        } else {
            sharedBattlenet._outpkt.writeShort((short) 302);
            sharedBattlenet._outpkt.writeInt(key);
            int len = Math.min(data.length - position, 30720 - sharedBattlenet._outpkt.length());

            // A call with nothing left to send gives len 0 and fails the assertion.
            boolean resultContinue = (len > 0 ? true : false);
            Assert.assertTrue(resultContinue);
            sharedBattlenet._outpkt.write(data, position, len);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
            result = position + len;
        }
        return result;
    }

    /**
     * Follows the upload chunks and asks the server to store what was sent under key as this
     * content type. receiveSaveContent returns the new content id.
     */
    public static void requestSaveContent(int key, int contentType) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 303);
            sharedBattlenet._outpkt.writeInt(key);
            sharedBattlenet._outpkt.writeByte((byte) contentType);
            sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * contentType goes out as one byte, followed by the language setting. The reply reuses the
     * same type when reading the list.
     */
    public static void requestContents(int contentType) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 304);
            sharedBattlenet._outpkt.writeByte((byte) contentType);
            sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Writes the type once, then a count and each content id. The whole list goes in one packet.
     */
    public static void requestDeleteContents(List<Content> contents, int contentType) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 305);
            sharedBattlenet._outpkt.writeByte((byte) contentType);
            sharedBattlenet._outpkt.writeLength(contents.size());
            for (Content content : contents) {
                sharedBattlenet._outpkt.writeInt(content._contentId);
            }
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Empty body. receiveAccounts hands the returned list to opcode 400 listeners.
     */
    public static void requestAccounts() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 400);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * receiveAccountLogin stores the account id, name and present count from the reply and closes
     * this waiting layer.
     */
    public static void requestAccountLogin(int accountId) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 401);
            sharedBattlenet._outpkt.writeShort((short) 401);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet._outpkt.writeString("efStore");
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The next three requests show a waiting layer under their own opcode. The matching receive
     * handler closes it before passing on the result byte.
     */
    public static void requestCreateAccount(String name) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 402);
            sharedBattlenet._outpkt.writeShort((short) 402);
            sharedBattlenet._outpkt.writeString(name);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestChangeAccount(int accountId, String name) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 403);
            sharedBattlenet._outpkt.writeShort((short) 403);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet._outpkt.writeString(name);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestDeleteAccount(int accountId) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 404);
            sharedBattlenet._outpkt.writeShort((short) 404);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Channel requests below carry at most an id and a string. Their replies arrive under the same
     * opcode, except invitations and block notices, which have separate notify opcodes.
     */
    public static void requestChannels() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 500);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestChannel() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 501);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestExitChannel() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 502);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The reply carries no fields; receiveCreateChannel only notifies opcode 503 listeners.
     */
    public static void requestCreateChannel(String name, String password) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 503);
            sharedBattlenet._outpkt.writeString(name);
            sharedBattlenet._outpkt.writeString(password);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestMoveChannel(int channelId) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 504);
            sharedBattlenet._outpkt.writeInt(channelId);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestInviteChannel(int accountId, String name) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 507);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet._outpkt.writeString(name);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestBlockChannel(int accountId, String name) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 509);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet._outpkt.writeString(name);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The message comes back through receiveChannelChat together with a level byte.
     */
    public static void requestChannelChat(String message) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 511);
            sharedBattlenet._outpkt.writeString(message);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * itemId names the item spent on the broadcast. The reply gives a result byte and a reason
     * string.
     */
    public static void requestMegaphone(int itemId, String message) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 512);
            sharedBattlenet._outpkt.writeInt(itemId);
            sharedBattlenet._outpkt.writeString(message);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * mapType goes out as one byte, and the reply repeats it. receiveLadderMaps closes this
     * waiting layer.
     */
    public static void requestLadderMaps(int mapType) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 600);
            sharedBattlenet._outpkt.writeShort((short) 600);
            sharedBattlenet._outpkt.writeByte((byte) mapType);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The language comes first, then race and excluded map type as single bytes, then a count and
     * the ids of the excluded maps.
     */
    public static void requestLadderReady(int race, int excludedMapType, List<Integer> excludedMapIds) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 601);
            sharedBattlenet._outpkt.writeShort((short) 601);
            sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            sharedBattlenet._outpkt.writeByte((byte) race);
            sharedBattlenet._outpkt.writeByte((byte) excludedMapType);
            sharedBattlenet._outpkt.writeLength(excludedMapIds.size());
            for (Integer number : excludedMapIds) {
                sharedBattlenet._outpkt.writeInt(number);
            }
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * receiveLadderCancel closes this waiting layer and notifies listeners; the reply carries no
     * fields.
     */
    public static void requestLadderCancel() {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 602);
            sharedBattlenet._outpkt.writeShort((short) 602);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Sent by receiveLadderMatch as an acknowledgement before listeners are told.
     */
    public static void requestLadderMatch() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 603);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Sent by receiveLadderFail, including when receiveLadderStart cannot build the room locally.
     */
    public static void requestLadderFail() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 604);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestRooms() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 700);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The lock flag goes out as a boolean after the password. receiveCreateRoom builds the room
     * from the reply.
     */
    public static void requestCreateRoom(int mapId, String password, boolean locked) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 701);
            sharedBattlenet._outpkt.writeShort((short) 701);
            sharedBattlenet._outpkt.writeInt(mapId);
            sharedBattlenet._outpkt.writeString(password);
            sharedBattlenet._outpkt.writeBoolean(locked);
            sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestEnterRoom(int accountId) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 702);
            sharedBattlenet._outpkt.writeShort((short) 702);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The payload after the opcode is whatever GameStatistics.serializeTo writes.
     */
    public static void requestExitRoom(GameStatistics stats) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 703);
            stats.serializeTo(sharedBattlenet._outpkt);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Sends the statistics of a new GameStatistics. receiveEnterRoom uses this when a joined room
     * cannot be built locally.
     */
    public static void requestExitRoom() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 703);
            (new GameStatistics()).serializeTo(sharedBattlenet._outpkt);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestInviteRoom(int accountId, String name) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 707);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet._outpkt.writeString(name);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * slot and alliance are each cast to one byte. The reply echoes both with a result.
     */
    public static void requestChangeRace(int slot, int alliance) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 709);
            sharedBattlenet._outpkt.writeByte((byte) slot);
            sharedBattlenet._outpkt.writeByte((byte) alliance);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Both values go out as single bytes. receiveChangeSlot gets back the result, slot and index.
     */
    public static void requestChangeSlot(int slot, int index) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 710);
            sharedBattlenet._outpkt.writeByte((byte) slot);
            sharedBattlenet._outpkt.writeByte((byte) index);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestSwitchSlot(int slot) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 711);
            sharedBattlenet._outpkt.writeByte((byte) slot);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * start goes out as a boolean. The reply adds a completed flag.
     */
    public static void requestOpenRoom(boolean start) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 712);
            sharedBattlenet._outpkt.writeBoolean(start);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * allianceChat goes out after the text. Incoming room chat carries the sender's slot index and
     * name.
     */
    public static void requestRoomChat(String message, boolean allianceChat) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 713);
            sharedBattlenet._outpkt.writeString(message);
            sharedBattlenet._outpkt.writeBoolean(allianceChat);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestRoomReady() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 714);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The reply gives status, relation and an admin flag for that account.
     */
    public static void requestUserStatus(int accountId) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 800);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Shows the waiting layer that receiveProfile closes; a failed lookup shows a dialog instead
     * of calling listeners.
     */
    public static void requestProfile(int accountId) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 801);
            sharedBattlenet._outpkt.writeShort((short) 801);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestChangePicture(int contentId) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 802);
            sharedBattlenet._outpkt.writeInt(contentId);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Writes a count, then for each slot the slot number as one byte and the item id as an int.
     */
    public static void requestChangeEmblem(List<EmblemSlot> emblemSlots) {
        if (sharedBattlenet != null) {
            sharedBattlenet.showWaitingLayer((short) 803);
            sharedBattlenet._outpkt.writeShort((short) 803);
            sharedBattlenet._outpkt.writeLength(emblemSlots.size());
            for (EmblemSlot slot : emblemSlots) {
                sharedBattlenet._outpkt.writeByte((byte) slot._slot);
                sharedBattlenet._outpkt.writeInt(slot._itemId);
            }
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * isObtained goes out as a boolean and comes back in the reply with the achievement list.
     */
    public static void requestAchievements(int accountId, boolean isObtained) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 805);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet._outpkt.writeBoolean(isObtained);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestEmblems(int accountId) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 807);
            sharedBattlenet._outpkt.writeInt(accountId);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Only the language setting follows the opcode.
     */
    public static void requestBoards() {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 900);
            Battlenet.sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Fields go out in the order board, type, page. receiveArticles reads its reply as board,
     * page, type.
     */
    public static void requestArticles(int boardId, int type, int page) {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 901);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 901);
            Battlenet.sharedBattlenet._outpkt.writeInt(boardId);
            Battlenet.sharedBattlenet._outpkt.writeInt(type);
            Battlenet.sharedBattlenet._outpkt.writeInt(page);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestArticle(int articleId) {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 905);
            Battlenet.sharedBattlenet._outpkt.writeInt(articleId);
            Battlenet.sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Attached contents are sent as a count followed by their ids only.
     */
    public static void requestWriteArticle(int boardId, String subject, List<Content> contents) {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 902);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 902);
            Battlenet.sharedBattlenet._outpkt.writeInt(boardId);
            Battlenet.sharedBattlenet._outpkt.writeString(subject);
            Battlenet.sharedBattlenet._outpkt.writeLength(contents.size());
            for (Content content : contents) {
                Battlenet.sharedBattlenet._outpkt.writeInt(content._contentId);
            }
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }

    }

    /**
     * Same layout as the write request, but an article id replaces the board id.
     */
    public static void requestModifyArticle(int articleId, String subject, List<Content> contents) {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 903);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 903);
            Battlenet.sharedBattlenet._outpkt.writeInt(articleId);
            Battlenet.sharedBattlenet._outpkt.writeString(subject);
            Battlenet.sharedBattlenet._outpkt.writeLength(contents.size());
            for (Content content : contents) {
                Battlenet.sharedBattlenet._outpkt.writeInt(content._contentId);
            }
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }

    }

    public static void requestDeleteArticle(int articleId) {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 904);
            Battlenet.sharedBattlenet._outpkt.writeInt(articleId);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Shows the opcode 906 waiting layer; receiveWriteReply closes it.
     */
    public static void requestWriteReply(int articleId, String subject) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 906);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 906);
            Battlenet.sharedBattlenet._outpkt.writeInt(articleId);
            Battlenet.sharedBattlenet._outpkt.writeString(subject);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestDeleteReply(int articleId, int replyId) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 907);
            Battlenet.sharedBattlenet._outpkt.writeInt(articleId);
            Battlenet.sharedBattlenet._outpkt.writeInt(replyId);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestScrapArticle(int articleId) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 908);
            Battlenet.sharedBattlenet._outpkt.writeInt(articleId);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * relation goes out as one byte and is echoed first in the reply.
     */
    public static void requestFriends(int relation) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 1000);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1000);
            Battlenet.sharedBattlenet._outpkt.writeByte((byte) relation);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestAddFriend(int accountId, String name) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1001);
            Battlenet.sharedBattlenet._outpkt.writeInt(accountId);
            Battlenet.sharedBattlenet._outpkt.writeString(name);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestDeleteFriend(int accountId, String name) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1002);
            Battlenet.sharedBattlenet._outpkt.writeInt(accountId);
            Battlenet.sharedBattlenet._outpkt.writeString(name);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * type goes out as one byte and page as an int. The reply adds the maximum page count.
     */
    public static void requestRankings(int type, int page) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1100);
            Battlenet.sharedBattlenet._outpkt.writeByte((byte) type);
            Battlenet.sharedBattlenet._outpkt.writeInt(page);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The reply under opcode 1200 is formatted through BaseData messages before listeners see it;
     * see receiveMessage.
     */
    public static void requestMessage(int accountId, String message) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1200);
            Battlenet.sharedBattlenet._outpkt.writeInt(accountId);
            Battlenet.sharedBattlenet._outpkt.writeString(message);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Sends the constant store string and shows the waiting layer that receiveCashShop closes.
     */
    public static void requestCashShop() {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 1300);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1300);
            Battlenet.sharedBattlenet._outpkt.writeString("efStore");
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestCashProducts() {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 1302);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1302);
            Battlenet.sharedBattlenet._outpkt.writeString("efStore");
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * accountId goes out as a single byte, and receiveProducts reads it back the same way.
     */
    public static void requestProducts(int productCategoryId, int accountId, int sort) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 1303);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1303);
            Battlenet.sharedBattlenet._outpkt.writeInt(productCategoryId);
            Battlenet.sharedBattlenet._outpkt.writeByte((byte) accountId);
            Battlenet.sharedBattlenet._outpkt.writeInt(sort);
            Battlenet.sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * price and productId both go out as strings after the store string.
     */
    public static void requestPurchaseCash(String price, String productId) {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1304);
            Battlenet.sharedBattlenet._outpkt.writeString("efStore");
            Battlenet.sharedBattlenet._outpkt.writeString(price);
            Battlenet.sharedBattlenet._outpkt.writeString(productId);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestPurchaseProduct(int productId) {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 1305);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1305);
            Battlenet.sharedBattlenet._outpkt.writeInt(productId);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * The account id goes first on the wire, before the product id, although it is the second
     * parameter.
     */
    public static void requestPresentProduct(int productId, int accountId) {
        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1306);
            Battlenet.sharedBattlenet._outpkt.writeInt(accountId);
            Battlenet.sharedBattlenet._outpkt.writeInt(productId);
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Page and language. receiveInventory returns the total page count before the page.
     */
    public static void requestInventory(int page) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 1308);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1308);
            Battlenet.sharedBattlenet._outpkt.writeInt(page);
            Battlenet.sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * cuttingCode goes out as one byte and applied as a boolean. The reply's result decides the
     * element type of the returned list.
     */
    public static void requestItems(int cuttingCode, boolean applied) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 1400);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1400);
            Battlenet.sharedBattlenet._outpkt.writeByte((byte) cuttingCode);
            Battlenet.sharedBattlenet._outpkt.writeBoolean(applied);
            Battlenet.sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }

    }

    public static void requestChannelPermission(int accountId) {

        if (Battlenet.sharedBattlenet != null) {
            Battlenet.sharedBattlenet.showWaitingLayer((short) 1401);
            Battlenet.sharedBattlenet._outpkt.writeShort((short) 1401);
            Battlenet.sharedBattlenet._outpkt.writeInt(accountId);
            Battlenet.sharedBattlenet._outpkt.writeString(Option.sharedOption.getSupportLanguage());
            Battlenet.sharedBattlenet.sendPacket(Battlenet.sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Sends a count and then each reward id as an int.
     */
    public static void requestRewards(List<Integer> rewardIds) {
        if (Battlenet.sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 1402);
            sharedBattlenet._outpkt.writeLength(rewardIds.size());
            for (int rewardId : rewardIds) {
                sharedBattlenet._outpkt.writeInt(rewardId);
            }
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }


    public static void requestStart() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 2000);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * A null buf sends the opcode alone; otherwise buf's contents follow it.
     */
    public static void requestCommand(Buffer buf) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 2001);
            if (buf != null) {
                sharedBattlenet._outpkt.writeBuffer(buf);
            }
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * frame is cast to one byte, so for example frame 300 goes out as 44.
     */
    public static void requestLatency(int frame) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 2002);
            sharedBattlenet._outpkt.writeByte((byte) frame);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestPause() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 2005);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    public static void requestResume() {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 2006);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * result goes out as one byte.
     */
    public static void requestGameResult(int result) {
        if (sharedBattlenet != null) {
            sharedBattlenet._outpkt.writeShort((short) 2007);
            sharedBattlenet._outpkt.writeByte((byte) result);
            sharedBattlenet.sendPacket(sharedBattlenet._sPacketIndex++);
        }
    }

    /**
     * Shows server text everywhere at once. It is queued for nextMessage, passed to room chat
     * listeners as index -1 under the name from BaseData messages[22], passed to channel chat
     * listeners at level 2, and shown as a popup. Null or empty text does nothing.
     */
    public void handleNotification(String message) {

        if (message != null && message.length() != 0) {

            this._msgQueue.addMessage(message);

            String adminChatMessage = BaseData.sharedData.messages[22];
            for (NetworkDelegate d : this.delegates((short) 713)) {
                d.receiveRoomChat((-1), false, adminChatMessage, message);
            }

            for (NetworkDelegate d : this.delegates((short) 511)) {
                d.receiveChannelChat(2, message);
            }

            this._view.addLayerAsPopup(new DialogLayer(message, 1));
        }
    }

    /**
     * The server accepted the resume. This restarts the network monitor, which removed its
     * listener when it fired, and zeroes the attempt count. It sets CONNECTED so regular requests
     * pass sendPacket again and removes the connect layer and every waiting layer before notifying
     * opcode 0 listeners.
     */
    public void receiveReconnect() {
        this.startNetworkMonitor();
        LogUtil.common(false, "Reconn", "receiveReconnect");
        this._reconnectCount = 0;
        this.closeConnectLayer();

        for (Layer layer : this._view.layers()) {
            // Matches any layer whose name contains WaitingFor, whatever opcode it was opened for.
            if (layer.name().indexOf("WaitingFor") >= 0) {
                layer.removeFromParent(false);
            }
        }

        this._status = Network.Status.CONNECTED;
        for (NetworkDelegate d : this.delegates((short) 0)) {
            d.receiveReconnect();
        }
    }

    /**
     * Answers each ping with opcode 1 and an empty body. It uses the normal sequence, so a ping
     * answer takes the next index.
     */
    public void receivePing() {
        this._outpkt.writeShort((short) 1);
        this.sendPacket(this._sPacketIndex++);
    }

    /**
     * Result 3 uses messages[9], the same text run() shows when the peer closes the stream. Any
     * other value uses messages[0].
     */
    public void receiveClose() {
        int rtn = this._inbuf.readByte();
        switch (rtn) {
            case 3:
                this.showCloseLayer(BaseData.sharedData.messages[9]);
                break;
            default:
                this.showCloseLayer(BaseData.sharedData.messages[0]);
                break;
        }
    }

    /**
     * Answer to opcode 100. The result byte, user id and notification text come first in every
     * case. The notification is handled after the switch, whatever the result.
     */
    public void receiveConnect() {

        int rtn = this._inbuf.readByte();
        this._userId = this._inbuf.readInt();
        String notificationMessage = this._inbuf.readString();
        switch (rtn) {
            // Server list. A null list shows the close layer. Exactly one server is taken
            // automatically after AUTOCONNECT_INTERVAL seconds through autoConnect, which also
            // removes any open server list. Two or more go to opcode 100 listeners and to a
            // ServersLayer that is added only once.
            case 0: {
                ExceptionHandler.deleteCrashLog();

                ServerInfo[] servers = this._inbuf.readObject1D(ServerInfo.readServerInfo, null);

                if (servers == null) {
                    this.showCloseLayer(BaseData.sharedData.messages[1]);
                } else {
                    if (servers.length == 1) {
                        this._view.removeLayers("ServersLayer", true);
                        this._servers = servers;
                        UITimer.sharedTimer().startOneShot("AutoConnectTimer", AUTOCONNECT_INTERVAL, this.autoConnect);
                    } else {
                        for (NetworkDelegate d : this.delegates((short) 100)) {
                            d.receiveConnect(servers);
                        }
                        if (this._view.findLayer("ServersLayer") == null) {
                            ServersLayer layer = new ServersLayer(servers);
                            this._view.addLayer(layer);
                        }
                    }
                }
                break;
            }
            // Patch notice: newest version, binary URL, total size, then a count and pairs of
            // source and destination paths. They go to a PatchLayer added only once.
            // _currentPatchSize restarts at 0 so receivePatch reports progress for this patch
            // alone.
            case 1: {
                ExceptionHandler.deleteCrashLog();

                int latestVersion = this._inbuf.readShort();
                String latestBinaryUrl = this._inbuf.readString();
                int totalPatchSize = this._inbuf.readInt();
                this._currentPatchSize = 0;
                int len = this._inbuf.readLength();
                HashMap<String, String> patchPathes = new HashMap<>(61);
                for (int i = 0; i < len; i++) {
                    String source = this._inbuf.readString();
                    String dest = this._inbuf.readString();
                    patchPathes.put(source, dest);
                }

                if (this._view.findLayer("PatchLayer") == null) {
                    this._view.addLayerAsPopup(new PatchLayer(latestVersion, latestBinaryUrl, totalPatchSize, patchPathes));
                }
                break;
            }
            // Result 2 shows the close layer without reading more fields.
            case 2: {
                this.showCloseLayer(BaseData.sharedData.messages[0]);
                break;
            }
            default:
                break;
        }
        this.handleNotification(notificationMessage);
    }

    /**
     * Closes the waiting layer first and accepts the license on result 0, then passes the raw
     * result to listeners.
     */
    public void receiveRegister() {
        int rtn = this._inbuf.readByte();

        this.closeWaitingLayer((short) 200);

        if (rtn == 0) {
            License.sharedLicense().accepted();
        }

        for (NetworkDelegate d : this.delegates((short) 200)) {
            d.receiveRegister(rtn);
        }
    }

    /**
     * Accepts the new password kept by requestChangePassword when the result is 0.
     */
    public void receiveChangePassword() {
        int rtn = this._inbuf.readByte();

        if (rtn == 0) {
            License.sharedLicense().accepted();
        }

        for (NetworkDelegate d : this.delegates((short) 201)) {
            d.receiveChangePassword(rtn);
        }
    }

    /**
     * Closes both the connect layer and the opcode 202 waiting layer before looking at the result.
     */
    public void receiveUserLogin() {
        Content[] maps;
        Content[] campaigns;
        int rtn = this._inbuf.readByte();

        this.closeConnectLayer();
        this.closeWaitingLayer((short) 202);

        switch (rtn) {
            // On success the license is accepted and the user id, cash, reserved cash and content
            // id range are read, then the map list (read with 3) and the campaign list (read with
            // 4). The order has to match the server's, since all of them come from the same
            // _inbuf.
            case 0: {

                License.sharedLicense().accepted();
                this._userId = this._inbuf.readInt();
                this._userCash = this._inbuf.readInt();
                this._userCashReserved = this._inbuf.readInt();
                this._minContentId = this._inbuf.readInt();
                this._maxContentId = this._inbuf.readInt();
                maps = this._inbuf.readObject1D(Content.readSimlpleContent, 3);
                campaigns = this._inbuf.readObject1D(Content.readSimlpleContent, 4);

                for (NetworkDelegate d : this.delegates((short) 202)) {
                    d.receiveUserLogin(maps, campaigns);
                }
                break;
            }
            // Two strings are formatted into MenuData messages[106] and shown as a close layer
            // instead of calling listeners.
            case 1: {
                String msg = this._inbuf.readString();
                String expdt = this._inbuf.readString();

                this.showCloseLayer(String.format(MenuData.sharedData.messages[106], msg, expdt));
                break;
            }
            // Result 2 and any other value both expire the license and show a dialog; they differ
            // only in which MenuData message is shown.
            case 2: {

                License.sharedLicense().expire();
                this._view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[165], 1));
                break;
            }
            default: {

                License.sharedLicense().expire();
                this._view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[166], 1));
                break;
            }
        }
    }

    /**
     * The account id is read before the result byte, the reverse of most replies.
     */
    public void receiveBlock() {

        int accountId = this._inbuf.readInt();

        int rtn = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 203)) {
            d.receiveBlock(accountId, rtn);
        }
    }

    public void receiveNews() {

        String msg = this._inbuf.readString();

        for (NetworkDelegate d : this.delegates((short) 204)) {
            d.receiveNews(msg);
        }
    }

    /**
     * Pushed by the server. It replaces both balances, and listeners read them through the static
     * getters.
     */
    public void receiveUpdateCash() {
        this._userCash = this._inbuf.readInt();
        this._userCashReserved = this._inbuf.readInt();

        for (NetworkDelegate d : this.delegates((short) 206)) {
            d.receiveUpdateCash();
        }
    }

    /**
     * Shop products follow only when the result is 1; otherwise listeners get null. The result
     * itself is not passed on, only the content id and the products.
     */
    public void receiveContentPermission() {

        int rtn = this._inbuf.readByte();

        int contentId = this._inbuf.readInt();

        ShopProduct[] products = null;
        if (rtn == 1) {
            products = this._inbuf.readObject1D(ShopProduct.readShopProduct, null);
        }

        this.closeWaitingLayer((short) 300);

        for (NetworkDelegate d : this.delegates((short) 300)) {
            d.receiveContentPermission(contentId, products);
        }
    }

    /**
     * Handles one chunk of a content download. The stream is found with a newly built Content of
     * the same id and type, so the lookup relies on Content's equality matching the object stored
     * by requestDownloadContent.
     */
    public void receiveDownloadContent() {

        int contentType = this._inbuf.readByte();

        int contentId = this._inbuf.readInt();

        int rtn = this._inbuf.readByte();

        Content content = new Content(contentId, contentType);
        OutputStream handle = this._downloads.get(content);

        switch (rtn) {
            // Result 0 is the last chunk. The rest of the packet is written and the stream closed,
            // any existing destination file is deleted and the temp file renamed onto it. On
            // success the entry is removed, listeners get 0 and the view is redrawn.
            case 0: {

                byte[] remainedData = this._inbuf.remainedData();

                try {
                    handle.write(remainedData, 0, remainedData.length);
                    handle.flush();
                    handle.close();
                    handle = null;
                } catch (IOException e) {
                    Log.e("Network", e.toString(), e);
                    break;
                }

                String srcpath = FileSupport.fileResourcePath(String.format("%08X.tmp", content.hashCode()));
                String destpath = FileSupport.fileResourcePath(content.subpath());

                FileSupport.removeFile(destpath);
                if (new File(srcpath).renameTo(new File(destpath))) {

                    this._downloads.remove(content);

                    for (NetworkDelegate delegate : this.delegates((short) 301)) {
                        delegate.receiveDownloadContent(content, 0);
                    }

                    this._view.refresh();
                    return;
                }
                break;
            }
            // Result 1 is an intermediate chunk with a remaining-size int before the data. After
            // writing, the next chunk is requested with flag 0, and listeners receive remainSize
            // as progress.
            case 1: {

                int remainSize = this._inbuf.readInt();
                byte[] remainedData = this._inbuf.remainedData();

                try {
                    handle.write(remainedData, 0, remainedData.length);
                    handle.flush();
                } catch (IOException e) {
                    Log.v("Network", e.toString());
                    break;
                }

                this._outpkt.writeShort((short) 301);
                this._outpkt.writeByte((byte) contentType);
                this._outpkt.writeInt(contentId);
                this._outpkt.writeByte((byte) 0);
                this._outpkt.writeString(Option.sharedOption.getSupportLanguage());
                this.sendPacket(this._sPacketIndex++);

                for (NetworkDelegate d : this.delegates((short) 301)) {
                    d.receiveDownloadContent(content, remainSize);

                }
                return;
            }
            // Any other result, a write error or a failed rename ends here. The entry is dropped
            // and listeners get -1.
            default:
                break;
        }

        // handle is null after a successful close in the last-chunk path, so only a stream that is
        // still open is closed here and its temp file deleted.
        if (handle != null) {
            try {
                handle.close();

                String srcpath = FileSupport.fileResourcePath(String.format("%08X.tmp", content.hashCode()));
                FileSupport.removeFile(srcpath);
            } catch (IOException e) {
                Log.e("Network", e.toString(), e);
            }
        }

        this._downloads.remove(content);

        for (NetworkDelegate delegate : this.delegates((short) 301)) {
            delegate.receiveDownloadContent(content, -1);
        }
    }

    /**
     * The result byte comes before the key; listeners match the key against the upload they
     * started.
     */
    public void receiveUploadContent() {

        int rtn = this._inbuf.readByte();
        int key = this._inbuf.readInt();

        for (NetworkDelegate d : this.delegates((short) 302)) {
            d.receiveUploadContent(rtn, key);
        }
    }

    /**
     * On failure the server sends neither type nor id, so listeners get contentType -1 and
     * contentId 0.
     */
    public void receiveSaveContent() {
        int rtn = this._inbuf.readByte();

        int key = this._inbuf.readInt();

        int contentType = -1;
        int contentId = 0;
        if (rtn == 0) {
            contentType = this._inbuf.readByte();

            contentId = this._inbuf.readInt();
        }

        for (NetworkDelegate d : this.delegates((short) 303)) {
            d.receiveSaveContent(rtn, key, contentId, contentType);
        }
    }

    /**
     * The list is read only on result 0, with the content type passed to the reader. Otherwise
     * listeners get null.
     */
    public void receiveContents() {

        Content[] contents;

        int rtn = this._inbuf.readByte();

        int contentType = this._inbuf.readByte();

        contents = null;
        if (rtn == 0) {
            contents = this._inbuf.readObject1D(Content.readUploadedContent, contentType);
        }

        for (NetworkDelegate d : this.delegates((short) 304)) {
            d.receiveContents(rtn, contents, contentType);
        }
    }

    public void receiveDeleteContents() {

        int rtn = this._inbuf.readByte();
        int contentType = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 305)) {
            d.receiveDeleteContents(rtn, contentType);
        }
    }

    /**
     * The whole account list is read with Account.readAccount and handed over as one array.
     */
    public void receiveAccounts() {

        Account[] accounts = this._inbuf.readObject1D(Account.readAccount, null);

        for (NetworkDelegate d : this.delegates((short) 400)) {
            d.receiveAccounts(accounts);
        }
    }

    /**
     * A positive account id means the reply also carries the name and present count; zero or
     * negative clears them. Listeners receive only the result and read the values through
     * accountId(), accountName() and presentCount().
     */
    public void receiveAccountLogin() {

        int rtn;

        this.closeWaitingLayer((short) 401);

        rtn = this._inbuf.readByte();

        this._accountId = this._inbuf.readInt();
        if (this._accountId > 0) {
            this._accountName = this._inbuf.readString();
            this._presentCount = this._inbuf.readInt();
        } else {
            this._accountName = null;
            this._presentCount = 0;
        }

        for (NetworkDelegate d : this.delegates((short) 401)) {
            d.receiveAccountLogin(rtn);
        }
    }

    /**
     * Closes the waiting layer before reading the result, the same pattern as the change and
     * delete handlers below.
     */
    public void receiveCreateAccount() {

        int rtn;

        this.closeWaitingLayer((short) 402);

        rtn = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 402)) {
            d.receiveCreateAccount(rtn);
        }
    }

    public void receiveChangeAccount() {

        int rtn;

        this.closeWaitingLayer((short) 403);

        rtn = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 403)) {
            d.receiveChangeAccount(rtn);
        }
    }

    public void receiveDeleteAccount() {

        int rtn;

        this.closeWaitingLayer((short) 404);

        rtn = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 404)) {
            d.receiveDeleteAccount(rtn);
        }
    }

    /**
     * The channel list is read in one call and handed over as an array.
     */
    public void receiveChannels() {

        Channel[] channels = this._inbuf.readObject1D(Channel.readChannel, null);

        for (NetworkDelegate d : this.delegates((short) 500)) {
            d.receiveChannels(channels);
        }
    }

    /**
     * The reply gives the id and name of the channel joined and the users in it.
     */
    public void receiveChannel() {

        int channelId = this._inbuf.readInt();

        String name = this._inbuf.readString();

        User[] users = this._inbuf.readObject1D(User.readUser, null);

        for (NetworkDelegate d : this.delegates((short) 501)) {
            d.receiveChannel(channelId, name, users);
        }
    }

    /**
     * Reads nothing from the packet. Any payload is still skipped by the receive loop after the
     * handler returns.
     */
    public void receiveCreateChannel() {

        for (NetworkDelegate d : this.delegates((short) 503)) {
            d.receiveCreateChannel();
        }
    }

    public void receiveMoveChannel() {

        int rtn = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 504)) {
            d.receiveMoveChannel(rtn);
        }
    }

    /**
     * The User constructor reads the entering user's fields straight from _inbuf.
     */
    public void receiveNotifyEnterChannel() {

        User user = new User(this._inbuf);

        for (NetworkDelegate d : this.delegates((short) 505)) {
            d.receiveNotifyEnterChannel(user);
        }
    }

    public void receiveNotifyExitChannel() {

        int accountId = this._inbuf.readInt();
        for (NetworkDelegate d : this.delegates((short) 506)) {
            d.receiveNotifyExitChannel(accountId);
        }
    }

    /**
     * The account id is read only to reach the name that follows it.
     */
    public void receiveInviteChannel() {

        int rtn = this._inbuf.readByte();
        int accountId = this._inbuf.readInt();
        String name = this._inbuf.readString();

        for (NetworkDelegate d : this.delegates((short) 507)) {
            d.receiveInviteChannel(rtn, name);
        }
    }

    /**
     * An invitation also adds the inviter as a message target if unknown, so it appears in
     * messageTargets().
     */
    public void receiveNotifyInviteChannel() {

        int accountId = this._inbuf.readInt();
        String accountName = this._inbuf.readString();
        int channelId = this._inbuf.readInt();
        String channelName = this._inbuf.readString();
        if (this._messageTargets.get(accountId) == null) {
            this._messageTargets.put(accountId, new MessageTarget(accountId, accountName));
        }

        for (NetworkDelegate d : this.delegates((short) 508)) {
            d.receiveNotifyInviteChannel(accountId, accountName, channelId, channelName);
        }
    }

    public void receiveBlockChannel() {

        int rtn = this._inbuf.readByte();
        int accountId = this._inbuf.readInt();
        String name = this._inbuf.readString();

        for (NetworkDelegate d : this.delegates((short) 509)) {
            d.receiveBlockChannel(rtn, accountId, name);
        }
    }

    /**
     * Dispatched from opcode 5010 and notifies listeners registered under 5010. It reads no
     * fields.
     */
    public void receiveNotifyBlockChannel() {

        for (NetworkDelegate d : this.delegates((short) 5010)) {
            d.receiveNotifyBlockChannel();
        }
    }

    /**
     * Messages at level 1 or above also go to the message queue; every level goes to listeners.
     * handleNotification relays its text here at level 2.
     */
    public void receiveChannelChat() {

        int level = this._inbuf.readByte();
        String message = this._inbuf.readString();

        if (level >= 1) {
            this._msgQueue.addMessage(message);
        }

        for (NetworkDelegate d : this.delegates((short) 511)) {
            d.receiveChannelChat(level, message);
        }
    }

    public void receiveMegaphone() {

        int rtn = this._inbuf.readByte();

        String reason = this._inbuf.readString();
        for (NetworkDelegate d : this.delegates((short) 512)) {
            d.receiveMegaphone(rtn, reason);
        }
    }

    /**
     * Closes the waiting layer before reading. Maps are read with 3, as in the map list at login.
     */
    public void receiveLadderMaps() {
        this.closeWaitingLayer((short) 600);
        int mapType = this._inbuf.readByte();
        int message = this._inbuf.readByte();
        Content[] maps = this._inbuf.readObject1D(Content.readSimlpleContent, 3);
        for (NetworkDelegate d : this.delegates((short) 600)) {
            d.receiveLadderMaps(maps, mapType, message);
        }
    }

    /**
     * The result byte is read before the waiting layer is closed; nothing else follows it.
     */
    public void receiveLadderReady() {

        int rtn = this._inbuf.readByte();
        this.closeWaitingLayer((short) 601);

        for (NetworkDelegate d : this.delegates((short) 601)) {
            d.receiveLadderReady(rtn);
        }
    }

    public void receiveLadderCancel() {

        this.closeWaitingLayer((short) 602);

        for (NetworkDelegate d : this.delegates((short) 602)) {
            d.receiveLadderCancel();
        }
    }

    /**
     * Acknowledges the match with opcode 603 before telling listeners.
     */
    public void receiveLadderMatch() {

        Battlenet.requestLadderMatch();

        for (NetworkDelegate d : this.delegates((short) 603)) {
            d.receiveLadderMatch();
        }
    }

    /**
     * Acknowledges with opcode 604. receiveLadderStart also calls this when the room cannot be
     * built locally.
     */
    public void receiveLadderFail() {

        Battlenet.requestLadderFail();

        for (NetworkDelegate d : this.delegates((short) 604)) {
            d.receiveLadderFail();
        }
    }

    /**
     * Builds the room for the map id. If Room.create returns null, the failure path sends 604 and
     * notifies opcode 604 listeners instead of 605, and the status fields are not read.
     */
    public void receiveLadderStart() {

        int mapId = this._inbuf.readInt();

        Room room = Room.create(mapId);

        if (room == null) {
            this.receiveLadderFail();
        } else {
            room.setStatus(this._inbuf);
            for (NetworkDelegate d : this.delegates((short) 605)) {
                d.receiveLadderStart(room);
            }
        }
    }

    /**
     * The win flag and point value go to listeners unchanged.
     */
    public void receiveLadderResult() {

        boolean win = this._inbuf.readBoolean();
        int point = this._inbuf.readInt();

        for (NetworkDelegate d : this.delegates((short) 606)) {
            d.receiveLadderResult(win, point);
        }
    }

    public void receiveRooms() {

        RoomSummary[] rooms = this._inbuf.readObject1D(RoomSummary.readRoomSummary, null);

        for (NetworkDelegate d : this.delegates((short) 700)) {
            d.receiveRooms(rooms);
        }
    }

    /**
     * On result 0 the room is built locally. If that fails, the result becomes 2 so listeners see
     * a failure and room stays null.
     */
    public void receiveCreateRoom() {

        int rtn = this._inbuf.readByte();
        int mapId = this._inbuf.readInt();
        Room room = null;
        if (rtn == 0) {
            room = Room.create(mapId);
            if (room == null) {
                rtn = 2;
            } else {
                room.setStatus(this._inbuf);
            }
        }
        this.closeWaitingLayer((short) 701);

        for (NetworkDelegate d : this.delegates((short) 701)) {
            d.receiveCreateRoom(rtn, room);
        }
    }

    /**
     * If the room cannot be built locally, the result becomes 3 and an exit request with empty
     * statistics is sent at once, so the server also lets this client out of the room.
     */
    public void receiveEnterRoom() {

        int rtn = this._inbuf.readByte();
        Room room = null;
        if (rtn == 0) {
            room = Room.create(this._inbuf.readInt());
            if (room != null) {
                room.setStatus(this._inbuf);
            } else {
                rtn = 3;
                Battlenet.requestExitRoom();
            }
        }

        this.closeWaitingLayer((short) 702);

        for (NetworkDelegate d : this.delegates((short) 702)) {
            d.receiveEnterRoom(rtn, room);
        }
    }

    /**
     * OnlineSlotUser reads the new occupant directly from _inbuf.
     */
    public void receiveNotifyEnterRoom() {

        OnlineSlotUser user = new OnlineSlotUser(this._inbuf);

        for (NetworkDelegate d : this.delegates((short) 704)) {
            d.receiveNotifyEnterRoom(user);
        }
    }

    public void receiveExitRoom() {

        for (NetworkDelegate d : this.delegates((short) 703)) {
            d.receiveExitRoom();
        }
    }

    /**
     * The slot index is read as one byte, followed by the leaving user's name.
     */
    public void receiveNotifyExitRoom() {

        int idx = this._inbuf.readByte();
        String name = this._inbuf.readString();

        for (NetworkDelegate d : this.delegates((short) 705)) {
            d.receiveNotifyExitRoom(idx, name);
        }
    }

    /**
     * Only the new host's slot index is read.
     */
    public void receiveChangeHost() {

        int idx = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 706)) {
            d.receiveChangeHost(idx);
        }
    }

    public void receiveInviteRoom() {

        int rtn = this._inbuf.readByte();
        int accountId = this._inbuf.readInt();
        String name = this._inbuf.readString();

        for (NetworkDelegate d : this.delegates((short) 707)) {
            d.receiveInviteRoom(rtn, accountId, name);
        }
    }

    /**
     * Field order: inviter id and name, room id, map id and map version, then a password string
     * passed to listeners. The inviter becomes a message target if unknown.
     */
    public void receiveNotifyInviteRoom() {

        int accountId = this._inbuf.readInt();
        String accountName = this._inbuf.readString();
        int roomId = this._inbuf.readInt();
        int mapId = this._inbuf.readInt();
        int mapVersion = this._inbuf.readInt();
        String accountpassword = this._inbuf.readString();

        if (this._messageTargets.get(accountId) == null) {
            this._messageTargets.put(accountId, new MessageTarget(accountId, accountName));
        }

        for (NetworkDelegate d : this.delegates((short) 708)) {
            d.receiveNotifyInviteRoom(accountId, accountName, roomId, mapId, mapVersion, accountpassword);
        }
    }

    /**
     * Reads the result followed by slot and alliance, all single bytes, matching the request
     * layout.
     */
    public void receiveChangeRace() {

        int rtn = this._inbuf.readByte();
        int slot = this._inbuf.readByte();
        int alliance = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 709)) {
            d.receiveChangeRace(rtn, slot, alliance);
        }
    }

    public void receiveChangeSlot() {

        int rtn = this._inbuf.readByte();
        int slot = this._inbuf.readByte();
        int index = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 710)) {
            d.receiveChangeSlot(rtn, slot, index);
        }
    }

    /**
     * The slot touched comes before the slot moved to.
     */
    public void receiveSwitchSlot() {

        int rtn = this._inbuf.readByte();
        int touchedslot = this._inbuf.readByte();
        int slot = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 711)) {
            d.receiveSwitchSlot(rtn, touchedslot, slot);
        }
    }

    public void receiveOpenRoom() {

        int rtn = this._inbuf.readByte();

        boolean completed = this._inbuf.readBoolean();

        for (NetworkDelegate d : this.delegates((short) 712)) {
            d.receiveOpenRoom(rtn, completed);
        }
    }

    /**
     * The sender's slot index, the alliance flag, then name and text.
     */
    public void receiveRoomChat() {

        int index = this._inbuf.readByte();
        boolean allianceChat = this._inbuf.readBoolean();
        String name = this._inbuf.readString();
        String message = this._inbuf.readString();
        for (NetworkDelegate d : this.delegates((short) 713)) {
            d.receiveRoomChat(index, allianceChat, name, message);
        }
    }

    /**
     * The slot index and loaded flag say which player finished loading.
     */
    public void receiveRoomReady() {

        int index = this._inbuf.readByte();
        boolean loaded = this._inbuf.readBoolean();

        for (NetworkDelegate d : this.delegates((short) 714)) {
            d.receiveRoomReady(index, loaded);
        }
    }

    /**
     * No fields; it only signals listeners under opcode 715.
     */
    public void receiveRoomStart() {

        for (NetworkDelegate d : this.delegates((short) 715)) {
            d.receiveRoomStart();
        }
    }

    /**
     * Status and relation are single bytes; the admin flag is a boolean.
     */
    public void receiveUserStatus() {

        int accountId = this._inbuf.readInt();
        int status = this._inbuf.readByte();
        int relation = this._inbuf.readByte();
        boolean admin = this._inbuf.readBoolean();

        for (NetworkDelegate d : this.delegates((short) 800)) {
            d.receiveUserStatus(accountId, status, relation, admin);
        }
    }

    /**
     * On failure no listener is called. A dialog with MenuData messages[195] is added instead.
     */
    public void receiveProfile() {

        int rtn = this._inbuf.readByte();

        this.closeWaitingLayer((short) 801);

        if (rtn == 0) {
            Account profile = new Account(this._inbuf);
            for (NetworkDelegate d : this.delegates((short) 801)) {
                d.receiveProfile(profile);
            }
        } else {
            this._view.addLayer(new DialogLayer(MenuData.sharedData.messages[195], 1));
        }
    }

    /**
     * Listeners get true only when the result is 0.
     */
    public void receiveChangePicture() {

        int rtn = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 802)) {
            d.receiveChangePicture((rtn == 0));
        }
    }

    /**
     * The result byte is read before the waiting layer opened by requestChangeEmblem is closed.
     */
    public void receiveChangeEmblem() {

        int rtn = this._inbuf.readByte();

        this.closeWaitingLayer((short) 803);

        for (NetworkDelegate d : this.delegates((short) 803)) {
            d.receiveChangeEmblem(rtn);
        }
    }

    /**
     * The User constructor reads the changed profile from _inbuf.
     */
    public void receiveNotifyChangeProfile() {

        User user = new User(this._inbuf);

        for (NetworkDelegate d : this.delegates((short) 804)) {
            d.receiveNotifyChangeProfile(user);
        }
    }

    /**
     * The account id and obtained flag come back before the list, so listeners can match the reply
     * to their request.
     */
    public void receiveAchievements() {

        int accountId = this._inbuf.readInt();

        boolean isObtained = this._inbuf.readBoolean();

        Achievement[] achievements = this._inbuf.readObject1D(Achievement.readAchievement, null);

        for (NetworkDelegate d : this.delegates((short) 805)) {
            d.receiveAchievements(accountId, isObtained, achievements);
        }
    }

    /**
     * Pushed without a request; the list holds achievements just gained.
     */
    public void receiveObtainAchievements() {

        Achievement[] achievements = this._inbuf.readObject1D(Achievement.readAchievement, null);

        for (NetworkDelegate d : this.delegates((short) 806)) {
            d.receiveObtainAchievements(achievements);
        }
    }

    /**
     * Two lists in a row: owned emblems, then equipped ones, both read with the same reader.
     */
    public void receiveEmblems() {

        EmblemSlot[] ownnedEmblems;
        EmblemSlot[] equippedEmblems;

        int accountId = this._inbuf.readInt();

        ownnedEmblems = this._inbuf.readObject1D(EmblemSlot.readEmblemSlot, null);
        equippedEmblems = this._inbuf.readObject1D(EmblemSlot.readEmblemSlot, null);

        for (NetworkDelegate d : this.delegates((short) 807)) {
            d.receiveEmblems(accountId, ownnedEmblems, equippedEmblems);
        }
    }

    /**
     * The board list is read with Board.readBoard and handed over as one array.
     */
    public void receiveBoards() {

        Board[] boards = this._inbuf.readObject1D(Board.readBoard, null);

        for (NetworkDelegate d : this.delegates((short) 900)) {
            d.receiveBoards(boards);
        }
    }

    /**
     * Reads page before type, the reverse of requestArticles' order, and closes the waiting layer
     * before reading the summaries.
     */
    public void receiveArticles() {

        int boardId = this._inbuf.readInt();
        int page = this._inbuf.readInt();
        int type = this._inbuf.readInt();
        int accountId = this._inbuf.readInt();
        boolean writable = this._inbuf.readBoolean();

        this.closeWaitingLayer((short) 901);

        ArticleSummary[] articles = this._inbuf.readObject1D(ArticleSummary.readArticleSummary, null);

        for (NetworkDelegate d : this.delegates((short) 901)) {
            d.receiveArticles(boardId, page, type, accountId, writable, articles);
        }
    }

    /**
     * The article body is parsed only on result 0; otherwise listeners get null.
     */
    public void receiveArticle() {

        int rtn = this._inbuf.readByte();
        Article article = null;
        if (rtn == 0) {
            article = new Article(this._inbuf);
        }
        for (NetworkDelegate d : this.delegates((short) 905)) {
            d.receiveArticle(rtn, article);
        }
    }

    /**
     * Closes the waiting layer before reading the result, board id and new article id.
     */
    public void receiveWriteArticle() {

        this.closeWaitingLayer((short) 902);

        int rtn = this._inbuf.readByte();
        int boardId = this._inbuf.readInt();
        int articleId = this._inbuf.readInt();

        for (NetworkDelegate d : this.delegates((short) 902)) {
            d.receiveWriteArticle(rtn, boardId, articleId);
        }
    }

    /**
     * The result and article id are read before the waiting layer is closed.
     */
    public void receiveModifyArticle() {

        int rtn = this._inbuf.readByte();

        int articleId = this._inbuf.readInt();

        this.closeWaitingLayer((short) 903);

        for (NetworkDelegate d : this.delegates((short) 903)) {
            d.receiveModifyArticle(rtn, articleId);
        }
    }

    public void receiveDeleteArticle() {

        int rtn = this._inbuf.readByte();
        int articleId = this._inbuf.readInt();

        for (NetworkDelegate d : this.delegates((short) 904)) {
            d.receiveDeleteArticle(rtn, articleId);
        }
    }

    /**
     * Listeners get the article id so they can reload that article.
     */
    public void receiveWriteReply() {

        int rtn = this._inbuf.readByte();
        int articleId = this._inbuf.readInt();

        this.closeWaitingLayer((short) 906);

        for (NetworkDelegate d : this.delegates((short) 906)) {
            d.receiveWriteReply(rtn, articleId);
        }
    }

    /**
     * Carries both ids so listeners can drop the reply from the article they show.
     */
    public void receiveDeleteReply() {

        int rtn = this._inbuf.readByte();
        int articleId = this._inbuf.readInt();
        int replyId = this._inbuf.readInt();

        for (NetworkDelegate d : this.delegates((short) 907)) {
            d.receiveDeleteReply(rtn, articleId, replyId);
        }
    }

    /**
     * Only a result byte is read.
     */
    public void receiveScrapArticle() {

        int rtn = this._inbuf.readByte();

        for (NetworkDelegate d : this.delegates((short) 908)) {
            d.receiveScrapArticle(rtn);
        }
    }

    /**
     * relation comes back first, then the list of users.
     */
    public void receiveFriends() {

        int relation = this._inbuf.readByte();
        User[] friends = this._inbuf.readObject1D(User.readUser, null);

        this.closeWaitingLayer((short) 1000);

        for (NetworkDelegate d : this.delegates((short) 1000)) {
            d.receiveFriends(relation, friends);
        }
    }

    /**
     * The message string follows the account id and is passed on unchanged.
     */
    public void receiveAddFriend() {

        int rtn = this._inbuf.readByte();
        int accountId = this._inbuf.readInt();
        String message = this._inbuf.readString();

        for (NetworkDelegate d : this.delegates((short) 1001)) {
            d.receiveAddFriend(rtn, accountId, message);
        }
    }

    public void receiveDeleteFriend() {

        int rtn = this._inbuf.readByte();
        int accountId = this._inbuf.readInt();
        String message = this._inbuf.readString();

        for (NetworkDelegate d : this.delegates((short) 1002)) {
            d.receiveDeleteFriend(rtn, accountId, message);
        }
    }

    /**
     * type is one byte; page and maximum page count are ints, then the ranked accounts.
     */
    public void receiveRankings() {

        int type = this._inbuf.readByte();
        int page = this._inbuf.readInt();
        int maxPageCount = this._inbuf.readInt();
        Account[] rankers = this._inbuf.readObject1D(Account.readAccount, null);

        for (NetworkDelegate d : this.delegates((short) 1100)) {
            d.receiveRankings(type, page, maxPageCount, rankers);
        }
    }

    /**
     * A positive account id carries a flag, the other party's name and the text. These are
     * formatted through BaseData messages[17] when the flag is set and messages[16] otherwise, and
     * the account becomes a message target if unknown. Any other id gives listeners MenuData
     * messages[174].
     */
    public void receiveMessage() {

        int accountId = this._inbuf.readInt();

        String message;

        if (accountId > 0) {
            boolean me = this._inbuf.readBoolean();

            String name = this._inbuf.readString();

            message = this._inbuf.readString();

            if (this._messageTargets.get(accountId) == null) {
                this._messageTargets.put(accountId, new MessageTarget(accountId, name));
            }

            if (me) {
                message = String.format(BaseData.sharedData.messages[17], name, message);
            } else {
                message = String.format(BaseData.sharedData.messages[16], name, message);
            }
        } else {

            message = MenuData.sharedData.messages[174];
        }

        for (NetworkDelegate d : this.delegates((short) 1200)) {
            d.receiveMessage(message);
        }
    }

    /**
     * Same steps as handleNotification, except that channel chat listeners are not told.
     */
    public void receiveAdminMessage() {
        String message = this._inbuf.readString();

        if (message == null || message.length() == 0) {
            return;
        }

        this._msgQueue.addMessage(message);

        String adminChatMessage = BaseData.sharedData.messages[22];
        for (NetworkDelegate d : this.delegates((short) 713)) {
            d.receiveRoomChat((-1), false, adminChatMessage, message);
        }

        this._view.addLayerAsPopup(new DialogLayer(message, 1));
    }

    /**
     * Reads the category list, then closes the waiting layer and notifies listeners.
     */
    public void receiveCashShop() {

        ProductCategory[] categories = this._inbuf.readObject1D(ProductCategory.readProductCategory, null);

        this.closeWaitingLayer((short) 1300);

        for (NetworkDelegate d : this.delegates((short) 1300)) {
            d.receiveCashShop(categories);
        }
    }

    /**
     * Reads the cash product list, then closes the waiting layer opened by requestCashProducts.
     */
    public void receiveCashProducts() {

        CashProduct[] products = this._inbuf.readObject1D(CashProduct.readCashProduct, null);

        this.closeWaitingLayer((short) 1302);

        for (NetworkDelegate d : this.delegates((short) 1302)) {
            d.receiveCashProducts(products);
        }
    }

    /**
     * The page count comes before the page here, and accountId is read as a single byte, matching
     * requestProducts.
     */
    public void receiveProducts() {

        int productCategoryId = this._inbuf.readInt();
        int accountId = this._inbuf.readByte();
        int sort = this._inbuf.readInt();
        int maxPageCount = this._inbuf.readInt();
        int page = this._inbuf.readInt();
        ShopProduct[] products = this._inbuf.readObject1D(ShopProduct.readShopProduct, null);

        this.closeWaitingLayer((short) 1303);

        for (NetworkDelegate d : this.delegates((short) 1303)) {
            d.receiveProducts(productCategoryId, accountId, sort, maxPageCount, products, page);
        }
    }

    /**
     * On 0 the new balance and the amount bought are read, the view is redrawn, and a dialog shows
     * the amount through MenuData messages[227]. Listeners get amount 0 on failure.
     */
    public void receivePurchaseCash() {
        int rtn = this._inbuf.readByte();
        int cash = 0;
        if (rtn == 0) {
            this._userCash = this._inbuf.readInt();
            cash = this._inbuf.readInt();
            this._view.refresh();
        }

        switch (rtn) {
            case 0:
                this._view.addLayerAsPopup(new DialogLayer(String.format(MenuData.sharedData.messages[227], cash), 1));
                break;
            default:

                break;
        }

        for (NetworkDelegate d : this.delegates((short) 1304)) {
            d.receivePurchaseCash(rtn, cash);
        }
    }

    /**
     * On success the new balance and a list of contents to download follow; otherwise listeners
     * get null.
     */
    public void receivePurchaseProduct() {

        int rtn = this._inbuf.readByte();
        Content[] needDownloadContents = null;
        if (rtn == 0) {
            this._userCash = this._inbuf.readInt();
            needDownloadContents = this._inbuf.readObject1D(Content.readSimpleMultiTypeContent, null);
        }

        this.closeWaitingLayer((short) 1305);

        for (NetworkDelegate d : this.delegates((short) 1305)) {
            d.receivePurchaseProduct(rtn, needDownloadContents);
        }
    }

    /**
     * The new balance follows only on success.
     */
    public void receivePresentProduct() {
        int rtn = this._inbuf.readByte();
        if (rtn == 0) {
            this._userCash = this._inbuf.readInt();
        }
        for (NetworkDelegate d : this.delegates((short) 1306)) {
            d.receivePresentProduct(rtn);
        }
    }

    /**
     * Only shows a popup; no listener is told and _presentCount does not change.
     */
    public void receiveNotifyPresentProduct() {
        this._view.addLayerAsPopup(new DialogLayer(BaseData.sharedData.messages[32], 1));
    }

    /**
     * Total pages come before the page; items are read with 1.
     */
    public void receiveInventory() {

        int totalPageCount = this._inbuf.readInt();
        int page = this._inbuf.readInt();
        ProductItem[] items = this._inbuf.readObject1D(ProductItem.readProductItem, 1);

        this.closeWaitingLayer((short) 1308);

        for (NetworkDelegate d : this.delegates((short) 1308)) {
            d.receiveInventory(items, page, totalPageCount);
        }
    }

    /**
     * Result 1 brings owned items read with 3, result 2 shop products; other results leave items
     * null. Listeners must check the result to know the element type of the Object array.
     */
    public void receiveItems() {

        int cuttingCode = this._inbuf.readByte();
        int rtn = this._inbuf.readByte();
        Object[] items = null;
        if (rtn == 1) {
            items = this._inbuf.readObject1D(ProductItem.readProductItem, 3);
        }
        if (rtn == 2) {
            items = this._inbuf.readObject1D(ShopProduct.readShopProduct, null);
        }

        this.closeWaitingLayer((short) 1400);

        for (NetworkDelegate d : this.delegates((short) 1400)) {
            d.receiveItems(cuttingCode, rtn, items);
        }
    }

    /**
     * The result decides which single field is filled: 0 a remaining-time string, 3 a reason, 1
     * owned items, 2 shop products. Other values leave all of them null.
     */
    public void receiveChannelPermission() {
        this.closeWaitingLayer((short) 1401);

        int rtn = this._inbuf.readByte();

        String remaindt = null;
        String reason = null;
        Object[] items = null;

        switch (rtn) {
            case 0:
                remaindt = this._inbuf.readString();
                break;
            case 3:
                reason = this._inbuf.readString();
                break;
            case 1:
                items = this._inbuf.readObject1D(ProductItem.readProductItem, 3);
                break;
            case 2:
                items = this._inbuf.readObject1D(ShopProduct.readShopProduct, null);
                break;
        }

        for (NetworkDelegate d : this.delegates((short) 1401)) {
            d.receiveChannelPermission(rtn, remaindt, items, reason);
        }
    }

    /**
     * A positive cash value replaces the balance and redraws the view; 0 or less leaves the
     * balance as it was.
     */
    public void receiveRewards() {
        int rtn = this._inbuf.readByte();

        int cash = this._inbuf.readInt();
        if (cash > 0) {
            this._userCash = cash;
            this._view.refresh();
        }
        Reward[] rewards = this._inbuf.readObject1D(Reward.readReward, null);

        for (NetworkDelegate delegate : this.delegates((short) 1402)) {
            delegate.receiveReward(rtn, rewards);
        }
    }

    /**
     * No fields; listeners are told the game starts.
     */
    public void receiveStart() {
        for (NetworkDelegate delegate : this.delegates((short) 2000)) {
            delegate.receiveStart();
        }
    }

    /**
     * Listeners get _inbuf itself, positioned after the opcode, and read the command from it. With
     * more than one listener, each continues where the previous one stopped.
     */
    public void receiveCommand() {
        for (NetworkDelegate delegate : this.delegates((short) 2001)) {
            delegate.receiveCommand(this._inbuf);
        }
    }

    public void receiveLatency() {
        for (NetworkDelegate delegate : this.delegates((short) 2002)) {
            delegate.receiveLatency();
        }
    }

    /**
     * An array of player names, then the largest paused frame.
     */
    public void receiveWait() {
        String[] players = this._inbuf.readString1D();
        int maxPausedFrame = this._inbuf.readInt();
        for (NetworkDelegate delegate : this.delegates((short) 2003)) {
            delegate.receiveWait(players, maxPausedFrame);
        }
    }

    public void receiveWakeup() {
        for (NetworkDelegate delegate : this.delegates((short) 2004)) {
            delegate.receiveWakeup();
        }
    }

    /**
     * The player name follows only on result 0.
     */
    public void receivePause() {

        int rtn = this._inbuf.readByte();
        String playerName = null;
        if (rtn == 0) {
            playerName = this._inbuf.readString();
        }

        for (NetworkDelegate delegate : this.delegates((short) 2005)) {
            delegate.receivePause(rtn, playerName);
        }
    }

    public void receiveResume() {
        String playerName = this._inbuf.readString();
        for (NetworkDelegate delegate : this.delegates((short) 2006)) {
            delegate.receiveResume(playerName);
        }
    }

    /**
     * Handles one chunk of a patch file, mirroring receiveDownloadContent. remaining() is added to
     * _currentPatchSize before remainedData() takes the bytes, so the total counts each chunk's
     * data bytes.
     */
    public void receivePatch() {

        String srcPath = this._inbuf.readString();

        int rtn = this._inbuf.readByte();

        OutputStream handle = this._updates.get(srcPath);

        switch (rtn) {
            // Result 0 is the last chunk: write it, close the stream, drop the entry and report
            // the total with the done flag set.
            case 0: {

                this._currentPatchSize += this._inbuf.remaining();

                byte[] remainedData = this._inbuf.remainedData();
                try {
                    handle.write(remainedData, 0, remainedData.length);
                    handle.flush();
                    handle.close();
                    handle = null;
                } catch (IOException e) {
                    Log.v("Network", e.toString());
                    break;
                }

                this._updates.remove(srcPath);

                for (NetworkDelegate d : this.delegates((short) 101)) {
                    d.receivePatch(srcPath, this._currentPatchSize, true);
                }
                return;
            }
            // Result 1 writes the chunk, reports progress and asks for the next chunk with flag 0.
            // Listeners are told before the request goes out, the reverse of
            // receiveDownloadContent.
            case 1: {

                this._currentPatchSize += this._inbuf.remaining();

                byte[] remainedData = this._inbuf.remainedData();

                try {
                    handle.write(remainedData, 0, remainedData.length);
                    handle.flush();
                } catch (IOException e) {
                    Log.v("Network", e.toString());
                    break;
                }

                for (NetworkDelegate d : this.delegates((short) 101)) {
                    d.receivePatch(srcPath, this._currentPatchSize, false);
                }

                this._outpkt.writeShort((short) 101);
                this._outpkt.writeString(srcPath);
                this._outpkt.writeByte((byte) 0);
                this.sendPacket(this._sPacketIndex++);
                return;
            }
            // Other results and write errors close any stream still open, drop the entry and
            // report -1.
            default:
                break;
        }

        if (handle != null) {
            try {
                handle.close();
            } catch (IOException e) {
                Log.v("Network", e.toString());
            }
        }

        this._updates.remove(srcPath);

        for (NetworkDelegate delegate : this.delegates((short) 101)) {
            delegate.receivePatch(srcPath, (-1), false);
        }
    }

    /**
     * Maps an opcode to its handler. Each handler reads its fields from _inbuf in wire order.
     * Trailing bytes it leaves unread do no harm, because ConnectHandler.run moves to the end of
     * the payload afterwards, and unknown opcodes are skipped the same way.
     */
    public void processProtocol(short opCode) {
        switch (opCode) {
            case 0:
                this.receiveReconnect();
                break;
            case 1:
                this.receivePing();
                break;
            case 2:
                this.receiveClose();
                break;
            case 100:
                this.receiveConnect();
                break;
            case 101:
                this.receivePatch();
                break;
            case 200:
                this.receiveRegister();
                break;
            case 201:
                this.receiveChangePassword();
                break;
            case 202:
                this.receiveUserLogin();
                break;
            case 203:
                this.receiveBlock();
                break;
            case 204:
                this.receiveNews();
                break;
            case 206:
                this.receiveUpdateCash();
                break;
            case 300:
                this.receiveContentPermission();
                break;
            case 301:
                this.receiveDownloadContent();
                break;
            case 302:
                this.receiveUploadContent();
                break;
            case 303:
                this.receiveSaveContent();
                break;
            case 304:
                this.receiveContents();
                break;
            case 305:
                this.receiveDeleteContents();
                break;
            case 400:
                this.receiveAccounts();
                break;
            case 401:
                this.receiveAccountLogin();
                break;
            case 402:
                this.receiveCreateAccount();
                break;
            case 403:
                this.receiveChangeAccount();
                break;
            case 404:
                this.receiveDeleteAccount();
                break;
            case 500:
                this.receiveChannels();
                break;
            case 501:
                this.receiveChannel();
                break;
            case 503:
                this.receiveCreateChannel();
                break;
            case 504:
                this.receiveMoveChannel();
                break;
            case 505:
                this.receiveNotifyEnterChannel();
                break;
            case 506:
                this.receiveNotifyExitChannel();
                break;
            case 507:
                this.receiveInviteChannel();
                break;
            case 508:
                this.receiveNotifyInviteChannel();
                break;
            case 509:
                this.receiveBlockChannel();
                break;
            case 511:
                this.receiveChannelChat();
                break;
            case 512:
                this.receiveMegaphone();
                break;
            case 600:
                this.receiveLadderMaps();
                break;
            case 601:
                this.receiveLadderReady();
                break;
            case 602:
                this.receiveLadderCancel();
                break;
            case 603:
                this.receiveLadderMatch();
                break;
            case 604:
                this.receiveLadderFail();
                break;
            case 605:
                this.receiveLadderStart();
                break;
            case 606:
                this.receiveLadderResult();
                break;
            case 700:
                this.receiveRooms();
                break;
            case 701:
                this.receiveCreateRoom();
                break;
            case 702:
                this.receiveEnterRoom();
                break;
            case 703:
                this.receiveExitRoom();
                break;
            case 704:
                this.receiveNotifyEnterRoom();
                break;
            case 705:
                this.receiveNotifyExitRoom();
                break;
            case 706:
                this.receiveChangeHost();
                break;
            case 707:
                this.receiveInviteRoom();
                break;
            case 708:
                this.receiveNotifyInviteRoom();
                break;
            case 709:
                this.receiveChangeRace();
                break;
            case 710:
                this.receiveChangeSlot();
                break;
            case 711:
                this.receiveSwitchSlot();
                break;
            case 712:
                this.receiveOpenRoom();
                break;
            case 713:
                this.receiveRoomChat();
                break;
            case 714:
                this.receiveRoomReady();
                break;
            case 715:
                this.receiveRoomStart();
                break;
            case 800:
                this.receiveUserStatus();
                break;
            case 801:
                this.receiveProfile();
                break;
            case 802:
                this.receiveChangePicture();
                break;
            case 803:
                this.receiveChangeEmblem();
                break;
            case 804:
                this.receiveNotifyChangeProfile();
                break;
            case 805:
                this.receiveAchievements();
                break;
            case 806:
                this.receiveObtainAchievements();
                break;
            case 807:
                this.receiveEmblems();
                break;
            case 900:
                this.receiveBoards();
                break;
            case 901:
                this.receiveArticles();
                break;
            case 902:
                this.receiveWriteArticle();
                break;
            case 903:
                this.receiveModifyArticle();
                break;
            case 904:
                this.receiveDeleteArticle();
                break;
            case 905:
                this.receiveArticle();
                break;
            case 906:
                this.receiveWriteReply();
                break;
            case 907:
                this.receiveDeleteReply();
                break;
            case 908:
                this.receiveScrapArticle();
                break;
            case 1000:
                this.receiveFriends();
                break;
            case 1001:
                this.receiveAddFriend();
                break;
            case 1002:
                this.receiveDeleteFriend();
                break;
            case 1100:
                this.receiveRankings();
                break;
            case 1200:
                this.receiveMessage();
                break;
            case 1201:
                this.receiveAdminMessage();
                break;
            case 1300:
                this.receiveCashShop();
                break;
            case 1302:
                this.receiveCashProducts();
                break;
            case 1303:
                this.receiveProducts();
                break;
            case 1304:
                this.receivePurchaseCash();
                break;
            case 1305:
                this.receivePurchaseProduct();
                break;
            case 1306:
                this.receivePresentProduct();
                break;
            case 1307:
                this.receiveNotifyPresentProduct();
                break;
            case 1308:
                this.receiveInventory();
                break;
            case 1400:
                this.receiveItems();
                break;
            case 1401:
                this.receiveChannelPermission();
                break;
            case 1402:
                this.receiveRewards();
                break;
            case 2000:
                this.receiveStart();
                break;
            case 2001:
                this.receiveCommand();
                break;
            case 2002:
                this.receiveLatency();
                break;
            case 2003:
                this.receiveWait();
                break;
            case 2004:
                this.receiveWakeup();
                break;
            case 2005:
                this.receivePause();
                break;
            case 2006:
                this.receiveResume();
                break;
            case 5010:
                this.receiveNotifyBlockChannel();
                break;
            default:

                break;
        }
    }

    /**
     * Outcome of one ConnectHandler.run poll. NONE means keep going; Battlenet.run maps every
     * other value to a reconnect or a close layer. UNRESOLVED_ADDRESS and UNKNOWN are set only by
     * ConnectThread.
     */
    enum DisconnectReason {
        NONE,
        UNRESOLVED_ADDRESS,
        INVALID_IO,
        NO_RESPONSE,
        BY_PEER,
        INVALID_PACKET_INDEX,
        INVALID_PACKET_HEADER,
        UNKNOWN;
    }

    /**
     * Owns one non-blocking socket and its selector for a single connection attempt; every connect
     * or reconnect builds a new handler. The connect call runs on ConnectThread, while
     * Battlenet.run polls run() to finish the connect, read and frame packets, and resume blocked
     * writes.
     */
    private class ConnectHandler {
        private String serverIp;
        private int port;
        private Selector selector;
        private SocketChannel socketchannel;
        private ByteBuffer bytes;
        /**
         * Written by ConnectThread and returned by every run() that finds no other problem. It is
         * never reset, so a connect failure keeps being reported until the handler is replaced.
         */
        private DisconnectReason disconnectReason;
        private ConnectThread connectThread;
        /**
         * Start time in milliseconds. Staying CONNECTING more than 15000 ms after it gives
         * NO_RESPONSE.
         */
        private long connectTimeout;

        /**
         * Sets CONNECTING before opening anything, so even a throw from Selector.open leaves that
         * status for reconnectReady to see. The channel is registered for OP_CONNECT, and the
         * lookup and connect run on ConnectThread.
         */
        ConnectHandler(String serverIp, int port) throws IOException {
            Battlenet.this._status = Network.Status.CONNECTING;

            this.serverIp = serverIp;
            this.port = port;
            this.selector = Selector.open();
            this.socketchannel = SocketChannel.open();
            this.socketchannel.configureBlocking(false);
            this.socketchannel.register(this.selector, SelectionKey.OP_CONNECT);
            // 1024-byte scratch area for reads; each read moves whatever arrived into _inbuf.
            this.bytes = ByteBuffer.allocate(1024);
            this.disconnectReason = DisconnectReason.NONE;
            this.connectThread = new ConnectThread();

            this.connectTimeout = System.currentTimeMillis();
            this.connectThread.start();
        }

        /**
         * Closes the channel and selector, then drops the references and marks the session CLOSED.
         * An IOException while closing is only logged, and the fields are cleared regardless.
         */
        public void disconnect() {
            try {
                if (this.connectThread.isAlive() && this.socketchannel != null) {
                    this.socketchannel.close();
                }
                this.socketchannel.close();
                this.selector.close();
            } catch (IOException e) {
                Log.v("Network", e.toString());
            }

            this.connectThread = null;
            this.bytes = null;
            this.socketchannel = null;
            this.selector = null;
            Battlenet.this._status = Network.Status.CLOSED;
        }

        /**
         * Writes framed bytes as far as the socket accepts them. Nothing is written unless
         * CONNECTED or RECONNECTING. Registering the channel again with the same selector only
         * changes its interest set.
         */
        public void write(Buffer buff) {

            if (!(Battlenet.this._status == Network.Status.CONNECTED || Battlenet.this._status == Network.Status.RECONNECTING)) {
                return;
            }

            try {
                while (buff.remaining() > 0) {
                    int len = this.socketchannel.write(ByteBuffer.wrap(buff.data(), buff.position(), buff.remaining()));
                    // A write of 0 bytes leaves the rest in buff and adds OP_WRITE, so run() calls
                    // flushPacket when the socket can take more.
                    if (len > 0) {
                        buff.skip(len);
                    } else {
                        if (this.socketchannel.isConnected()) {
                            this.socketchannel.register(this.selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                        }
                        return;
                    }
                }

                // Everything went out, so buff is emptied and interest goes back to OP_READ only.
                buff.clear();
                if (this.socketchannel.isConnected()) {
                    this.socketchannel.register(this.selector, SelectionKey.OP_READ);
                }
            } catch (IOException e) {
                // An I/O error ends the write quietly; the unsent bytes stay in buff.
                return;
            }
        }

        /**
         * Polls once without blocking. With a live session it reads and frames packets or resumes
         * writing; while CONNECTING it finishes the connect or times out. It returns the first
         * problem found, else disconnectReason.
         */
        public DisconnectReason run() {
            try {
                if (this.selector.selectNow() > 0) {
                    for (Iterator<SelectionKey> keyIterator = this.selector.selectedKeys().iterator(); keyIterator.hasNext(); ) {
                        SelectionKey key = keyIterator.next();

                        // Handled keys must be removed, or the selector reports them again on the
                        // next poll.
                        keyIterator.remove();

                        if (Battlenet.this._status == Network.Status.CONNECTED || Battlenet.this._status == Network.Status.RECONNECTING) {

                            if (key.isReadable()) {

                                int readLen = this.socketchannel.read(this.bytes);

                                // read returns -1 at end of stream, 0 when nothing is available,
                                // or the number of bytes placed in the scratch buffer.
                                if (readLen > 0) {

                                    this.bytes.flip();
                                    Battlenet.this._inbuf.write(this.bytes);
                                    this.bytes.clear();

                                    // Keeps framing while more than a header's worth of bytes is
                                    // buffered. A full packet is 10 header bytes plus a payload
                                    // that holds at least the 2-byte opcode.
                                    while (Battlenet.this._inbuf.remaining() > IN_HEADER_SIZE) {

                                        int dataLen;
                                        // Marks the header start, so an incomplete packet can be
                                        // rewound and read again after more bytes arrive.
                                        Battlenet.this._inbuf.mark();

                                        // Every packet must open with the four marker bytes 'R',
                                        // 'T', 'S', '!' that sendPacket writes; anything else
                                        // means the stream is out of step.
                                        if (Battlenet.this._inbuf.readByte() != 'R' || Battlenet.this._inbuf.readByte() != 'T' || Battlenet.this._inbuf.readByte() != 'S' || Battlenet.this._inbuf.readByte() != '!') {
                                            return DisconnectReason.INVALID_PACKET_HEADER;
                                        }

                                        int index = Battlenet.this._inbuf.readInt();

                                        // Packets must arrive with consecutive indexes starting
                                        // from _rPacketIndex. A gap or repeat leads to a
                                        // reconnect, which reports the index still expected.
                                        if (index != Battlenet.this._rPacketIndex) {
                                            Log.v("Network", String.format("rPacketIndex mismatch %d,%d", index, Battlenet.this._rPacketIndex));
                                            return DisconnectReason.INVALID_PACKET_INDEX;
                                        }

                                        dataLen = Battlenet.this._inbuf.readShort();
                                        // The payload has not fully arrived: rewind to the header
                                        // mark and wait for more bytes. shrink() then runs on what
                                        // is left.
                                        if (Battlenet.this._inbuf.remaining() < dataLen) {
                                            Battlenet.this._inbuf.rewind();
                                            break;
                                        }

                                        // Marks the payload start and limits the length to this
                                        // payload while its handler reads it. Rewinding and
                                        // skipping dataLen afterwards lands on the next header,
                                        // however much the handler consumed.
                                        Battlenet.this._inbuf.mark();
                                        Battlenet.this._inbuf.length(Battlenet.this._inbuf.position() + dataLen);
                                        Battlenet.sharedBattlenet.processProtocol(Battlenet.this._inbuf.readShort());
                                        // Advanced only after the handler returns, so a packet
                                        // counts as received once it has been dispatched.
                                        Battlenet.this._rPacketIndex++;
                                        Battlenet.this._inbuf.rewind();
                                        Battlenet.this._inbuf.skip(dataLen);
                                    }

                                    Battlenet.this._inbuf.shrink();
                                } else if (readLen != 0) {
                                    return DisconnectReason.BY_PEER;
                                } else {
                                    // Nothing was read, so the remaining selected keys are left
                                    // for this poll.
                                    break;
                                }
                            } else if (key.isWritable()) {
                                // The socket can take more after an earlier partial write, so
                                // pending bytes in _outbuf go out now.
                                Battlenet.this.flushPacket();
                            }

                            continue;
                        }

                        // finishConnect completes the non-blocking connect, and the channel then
                        // listens for reads. A non-zero reconnect count marks this socket as a
                        // resume, so it sends the reconnect request instead of starting a new
                        // session.
                        if (Battlenet.this._status == Network.Status.CONNECTING && key.isConnectable()) {
                            if (this.socketchannel.isConnectionPending() && this.socketchannel.finishConnect()) {
                                this.socketchannel.register(selector, SelectionKey.OP_READ);
                                if (Battlenet.this._reconnectCount > 0) {
                                    Battlenet.sharedBattlenet._status = Network.Status.RECONNECTING;
                                    Battlenet.this.requestReconnect();
                                } else {
                                    Battlenet.sharedBattlenet._status = Network.Status.CONNECTED;
                                    Battlenet.this.sessionAccepted();
                                }
                            } else if ((connectTimeout + 1000 * 15) < (System.currentTimeMillis())) {
                                return DisconnectReason.NO_RESPONSE;
                            }
                        }
                    }
                }
                // The same timeout is also checked when no key was ready, so a connect that never
                // signals still ends. For example, started at time t ms, the first poll after t +
                // 15000 returns NO_RESPONSE.
                if (Battlenet.this._status == Network.Status.CONNECTING && (connectTimeout + 1000 * 15) < (System.currentTimeMillis())) {
                    return DisconnectReason.NO_RESPONSE;
                }
            } catch (IOException e) {
                return DisconnectReason.INVALID_IO;
            }

            return this.disconnectReason;
        }

        /**
         * Runs the connect call away from the polling thread, because building an
         * InetSocketAddress from a host name performs a blocking name lookup. Failures are stored
         * in disconnectReason for run() to return.
         */
        private class ConnectThread extends Thread {
            public ConnectThread() {
                super("ConnectThread");
            }

            @Override
            public void run() {
                try {
                    // disconnect() may already have nulled the channel by the time this thread
                    // starts.
                    if (ConnectHandler.this.socketchannel != null) {
                        LogUtil.common(false, "ROBIN", "Server:::" + ConnectHandler.this.serverIp + "  port::" + ConnectHandler.this.port);
                        ConnectHandler.this.socketchannel.connect(new InetSocketAddress(ConnectHandler.this.serverIp, ConnectHandler.this.port));
                    }
                } catch (UnresolvedAddressException e) {
                    // The lookup failed, so connect was given an unresolved address.
                    ConnectHandler.this.disconnectReason = DisconnectReason.UNRESOLVED_ADDRESS;
                } catch (IllegalArgumentException e) {
                    // InetSocketAddress rejects a port outside 0 to 65535 with
                    // IllegalArgumentException.
                    ConnectHandler.this.disconnectReason = DisconnectReason.UNKNOWN;
                } catch (IOException e) {
                    ConnectHandler.this.disconnectReason = DisconnectReason.INVALID_IO;
                }
            }
        }
    }
}
