/*
 * Shows an invitation to join another player's room and, once accepted, runs a chain of steps that
 * ends in an enter-room request. Accepting stores the current view in _view and opens a
 * ContentPermissionLayer for the room's map. Its answer returns through contentPermissionChecked,
 * which either downloads map content missing from the device or calls Battlenet.requestEnterRoom.
 * A finished download re-runs the permission check. The enter-room reply clears _view and opens
 * the room, the no-cash popup or an error dialog.
 */
package com.zalrivio.android.client.Interface.Popup;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Connect.DownloadsLayer;
import com.zalrivio.android.client.Interface.Content.ContentPermissionLayer;
import com.zalrivio.android.client.Interface.Room.RoomLayer;
import com.zalrivio.android.client.Interface.Shop.MiniShopLayer;
import com.zalrivio.android.client.Interface.Shop.NoCashLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.List;

public class RoomInvitedLayer extends DialogLayer implements DownloadsLayer.Delegate, ContentPermissionLayer.Delegate {

    public RoomInvitedLayer(int accountId, String name, int roomId, int mapId, int mapVersion, String mapName) {
        // The map version packs three digits. For mapVersion 123 the arguments are 123 / 100 + 1 =
        // 2, (123 / 10) % 10 = 2 and 123 % 10 = 3, so the leading part is offset by one.
        super(String.format(MenuData.sharedData.messages[214], name, mapName, mapVersion / 100 + 1, (mapVersion / 10) % 10, mapVersion % 10), 2);

        _roomId = roomId;
        _mapId = mapId;

        // This delegate is registered for the enter-room reply (702) alone; the content-permission
        // reply reaches the ContentPermissionLayer, which answers contentPermissionChecked below.
        // Every path to joining the room ends in receiveEnterRoom.
        Battlenet.addDelegate(networkDelegate, (short) 702);
    }

    @Override
    protected void onSelect() {
        // Selection 0 accepts and any other choice closes the dialog. Accepting needs the
        // BattlenetMenuLayer: without it nothing happens, and while it reports a ladder in
        // progress a notice dialog is shown instead of joining.
        if(selection() == 0) {
            BattlenetMenuLayer networkMenuLayer = (BattlenetMenuLayer) view().findLayer("BattlenetMenuLayer");
            if(networkMenuLayer != null) {
                if(networkMenuLayer.ladderProcessing())
                    view().addLayerAsPopup(new DialogLayer(String.format(MenuData.sharedData.messages[248], MenuData.sharedData.messages[237], MenuData.sharedData.messages[239]), 1));
                else {
                    _view = view();	// the dialog closes now; joining goes on in this view
                    view().addLayer(new ContentPermissionLayer(_mapId, 3, this));
                }
            }
        } else removeFromParent(true);
    }

    /**
     * Runs the permission check again once the map content has arrived, so
     * contentPermissionChecked can find the map local and go on to the enter-room request. It
     * depends on _view having been set on acceptance.
     */
    public void downloadsCompleted(DownloadsLayer downloads, List<Content> contents) {
        _view.addLayer(new ContentPermissionLayer(_mapId, 3, this));
    }
    public void downloadsCancelled(DownloadsLayer downloads, List<Content> contents) { 
        removeFromParent(true);
    }

    /**
     * Only a purchased result continues; otherwise the invitation ends. The stored _mapId is
     * used, not the mapId argument.
     */
    public void contentPermissionChecked(int mapId, int type, boolean purchased) {
        if(purchased) {
            EAGLView v = _view;
            if(v != null) {
                // Content.remoteContents reports what in the one-item list still has to be
                // fetched. Only a non-empty answer opens a DownloadsLayer, whose completion comes
                // back here by way of downloadsCompleted; otherwise the room is entered directly.
                if(!Content.isLocal(_mapId, 3)) {
                    List<Content> contents = new ArrayList<Content>();
                    contents.add(new Content(_mapId, 3));

                    List<Content> remoteContents = null;
                    if(contents.size() > 0) {
                        remoteContents = Content.remoteContents(contents);
                    }
                    if(remoteContents != null && remoteContents.size() > 0) {
                        v.addLayerAsPopup(new DownloadsLayer(remoteContents, this));
                        return;
                    }
                }
                Battlenet.requestEnterRoom(_roomId);
            }
        } else _view = null;	// the map is offered in the shop; this invitation ends here
    }

    private NetworkDelegate networkDelegate = new NetworkDelegate() {
        public void receiveEnterRoom(int status, Room room) {
            EAGLView v = _view;
            _view = null;	// one reply ends this invitation
            if(v != null) {
                // Status 0 strips the view down to BackgroundLayer before showing the room, and
                // status 1 means not enough cash. Any other status closes the invitation and shows
                // messages[118].
                if(status == 0) {
                    v.remainLayers("BackgroundLayer", true);
                    v.addLayer(new RoomLayer(room));
                } else if(status == 1) {
                    v.addLayerAsPopup(new NoCashLayer());
                } else {
                    RoomInvitedLayer.this.removeFromParent(true);
                    v.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[118], 1));
                }
            }
        }
        public void receiveContentPermission(int mapId, ShopProduct[] products) { 
            // Unlike receiveEnterRoom, this uses the layer's own view() and not _view. A null
            // products array follows the same download-or-enter path as contentPermissionChecked;
            // a non-null one opens a MiniShopLayer with those products.
            EAGLView v = view();
            if(v != null) {
                if(products == null) {
                    if(!Content.isLocal(_mapId, 3)) {
                        List<Content> contents = new ArrayList<Content>();
                        contents.add(new Content(_mapId, 3));

                        List<Content> remoteContents = null;
                        if(contents.size() > 0) {
                            remoteContents = Content.remoteContents(contents);
                        }
                        if(remoteContents != null && remoteContents.size() > 0) {
                            v.addLayerAsPopup(new DownloadsLayer(remoteContents, RoomInvitedLayer.this));
                            return;
                        }
                    }
                    Battlenet.requestEnterRoom(_roomId);
                } else v.addLayerAsPopup(new MiniShopLayer(products));
            }
        }
     };

    int _roomId, _mapId;
    /**
     * Non-null only between acceptance and either the enter-room reply or a permission result that
     * is not purchased; receiveEnterRoom does nothing while it is null.
     */
    EAGLView _view;
}
