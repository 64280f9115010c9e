/*
 * Shows the list of game rooms reported by the Battlenet and Bluetooth networks and handles
 * entering, creating and refreshing them. The constructor registers an anonymous NetworkDelegate
 * whose callbacks rebuild the list box and react to enter-room and content-permission replies.
 * onStateChanged attaches the toolbar buttons to a parent layer and requests rooms. Entering a
 * room goes through enter, which stores the chosen RoomSummary in this layer's tag.
 * receiveContentPermission and downloadsCompleted read it back from there, so the tag must be set
 * before those replies arrive. Missing content is fetched through DownloadsLayer, and its
 * completion requests permission again, which leads back to receiveContentPermission.
 */
package com.zalrivio.android.client.Interface.Room;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Connect.DownloadsLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Interface.Shop.MiniShopLayer;
import com.zalrivio.android.client.Interface.Shop.NoCashLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.RoomSummary;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DownloadsLayer.Delegate so it can be handed to DownloadsLayer when a room's content
 * must be fetched before entering.
 */
public class RoomsLayer extends Layer implements DownloadsLayer.Delegate {

   //network
   private NetworkDelegate networkDelegate = new NetworkDelegate() {
      public void receiveRooms(RoomSummary[] rooms) {
         // Each reply clears the existing rows, so the latest reply replaces whatever was shown
         // before.
         _roomListBox.clearLayers(false);
         if (rooms != null) {
            // Resetting the selection and installing onSelectRoom again undoes the null listener
            // set by the failure branch below.
            _roomListBox.setSelectedItem(null);
            _roomListBox.setSelectListener(onSelectRoom);
            for (RoomSummary room : rooms) {
               Layer layer = new Layer();
               layer.setTag(room);
               // Every row starts collapsed at exactly 40 px high; onSelectRoom and onDrawRoom
               // both test against this height.
               layer.setFrame(0, 0, _roomListBox.width(), 40);
               layer.setDrawListener(onDrawRoom);
               _roomListBox.addLayer(layer);
            }
            //no found room
            if (_roomListBox.layers().size() <= 0) {
               TextBox _descTextBox = new TextBox();
               _descTextBox.setFrame(5, 20, _roomListBox.width() - 20, 32);
               _descTextBox.setTextColor(Color.Yellow);
               if (Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de")) {
                  _descTextBox.setText("Nach der Online-Registrierung kostenlose Maps aus" +
                        " dem Store runterladen, um Spiel zu starten.");
               }
               else {
                  _descTextBox.setText("To start a game, please download free game maps you " +
                        "can find in shop after registration to online mode.");
               }
               _roomListBox.addLayer(_descTextBox);
            }
         }
         else {
            // A null array is treated as a failure: selection is disabled and a single full-size
            // row draws message 184 through onDrawMessage.
            _roomListBox.setSelectListener(null);
            Layer msgLayer = new Layer();
            msgLayer.setFrame(_roomListBox.bounds());
            msgLayer.setDrawListener(onDrawMessage);
            _roomListBox.addLayer(msgLayer);
         }
      }
      // rtn 0 opens the room, 1 shows the no-cash popup, 3 and 4 have their own messages and every
      // other value shows message 118; nothing happens once the layer has left its view.
      public void receiveEnterRoom(int rtn, Room room) {
         EAGLView view = view();
         if (view != null) {
            if (rtn == 0) {
               view.remainLayers("BackgroundLayer", true);
               view.addLayer(new RoomLayer(room));
            }
            else if (rtn == 1) {
               view.addLayerAsPopup(new NoCashLayer());
            }
            else {
               String msg;
               if (rtn == 3) {
                  msg = MenuData.sharedData.messages[182];
               }
               else if (rtn == 4) {
                  msg = MenuData.sharedData.messages[191];
               }
               else {
                  msg = MenuData.sharedData.messages[118];
               }
               view.addLayerAsPopup(new DialogLayer(msg, 1));
            }
         }
      }
      // A null products array leads to entering the room; a non-null one opens the mini shop with
      // those products instead.
      public void receiveContentPermission(int contentId, ShopProduct[] products) {
         EAGLView view = view();
         if (view != null) {
            if (products == null) {
               // Type code 3 is used with map content ids throughout this class; if the content is
               // not local and remoteContents returns entries, the download popup takes over and
               // entering waits for downloadsCompleted.
               if (!Content.isLocal(contentId, 3)) {
                  List<Content> contents = new ArrayList<>();
                  contents.add(new Content(contentId, 3));
                  List<Content> remotes = Content.remoteContents(contents);
                  if (remotes != null && remotes.size() > 0) {
                     view.addLayerAsPopup(new DownloadsLayer(remotes, RoomsLayer.this));
                     return;
                  }
               }
               // The room was stored in the tag by enter; when the content is local, or no remote
               // entry is found, the room is entered directly by id.
               RoomSummary room = (RoomSummary)tag();
               if (room != null) {
                  Battlenet.requestEnterRoom(room._roomId);
               }
            }
            else { //mini shop
               view.addLayerAsPopup(new MiniShopLayer(products));
            }
         }
      }
      public void receiveDownloadContent(Content content, int remain) {
         // Refreshes only after the last queued download (remain 0) and only for type 3 content.
         if (remain == 0 && content._contentType == 3) { //downloaded content
            refresh();
         }
      }
   };

   public RoomsLayer() {
      super();
      // Button frames are relative to the parent they are later attached to: back at the left
      // edge, refresh at x 381 and create at x 432 along the same 47 px row.
      _prevButton.setFrame(1, 1, 47, 47);
      _prevButton.setTransition(32);
      _prevButton.setDrawListener(onDrawPrev);
      _prevButton.setTouchesEndedListener(onTouchesEndedPrev);
      //_createButton
      _createButton = new Button();
      _createButton.setFrame(432, 1, 47, 47);
      _createButton.setTransition(32);
      _createButton.setDrawListener(onDrawCreate);
      _createButton.setTouchesEndedListener(onTouchesEndedCreate);
      //refreshButton
      _refreshButton = new Button();
      _refreshButton.setFrame(381, 1, 47, 47);
      _refreshButton.setTransition(32);
      _refreshButton.setTransitionLatency(0.25f);
      _refreshButton.setDrawListener(onDrawRefresh);
      _refreshButton.setTouchesEndedListener(onTouchesEndedRefresh);
      //rooms
      setFrame(0, 50, 480, 238);
      setTransition(32);
      setTransitionDuration(0.25f);
      _roomListBox = new ListBox();
      _roomListBox.setFrame(12, 22, width() - 4 - 10 - 10, height() - 4 - 15 - 5 - 15 - 5);
      _roomListBox.setScrollColor(Color.a(0.5f));
      _roomListBox.setPadding(4);
      addLayer(_roomListBox);
      // Subscribes the delegate to the numeric codes 700 and 702 on Bluetooth and to 700, 301, 702
      // and 300 on Battlenet.
      Bluetooth.addDelegate(networkDelegate, (short) 700, (short) 702);
      Battlenet.addDelegate(networkDelegate, 
            (short) 700, (short) 301, 
            (short) 702, (short) 300);
   }

   /**
    * State 4 attaches the toolbar buttons and asks both networks for rooms; states 1 and 3 detach
    * all three buttons; any other state only runs the superclass handler.
    */
   public void onStateChanged() {
      super.onStateChanged();
      switch (this.state()) {
         case 4:
         {
            Layer backgroundLayer;
            // With Battlenet connected the buttons go onto BattlenetMenuLayer and the back button
            // is left out; otherwise they go onto BackgroundLayer together with the back button.
            if (Battlenet.isConnected()) {
               backgroundLayer = view().findLayer("BattlenetMenuLayer");
            }
            else {
               backgroundLayer = view().findLayer("BackgroundLayer");
               backgroundLayer.addLayer(_prevButton);
            }
            //buttons
            backgroundLayer.addLayer(_createButton);
            backgroundLayer.addLayer(_refreshButton);
            //request rooms
            Battlenet.requestRooms();
            // Both networks are asked, and each reply rebuilds the list through receiveRooms.
            Bluetooth.requestRooms();
            break;
         }
         case 1:
         case 3:
         {
            _createButton.removeFromParent(true);
            _refreshButton.removeFromParent(true);
            _prevButton.removeFromParent(true);
            break;
         }
      }
   }

   /**
    * The scroll box at (7, 17), sized width - 14 by height - 34, is 5 px larger on every side than
    * the list box at (12, 22), so it frames the list.
    */
   public void onDraw(Graphics graphics) {
      //fill in background
      graphics.setColor(Color.f(0, 0, 0, 0.5f));
      graphics.drawRect(bounds(), true);
      //draw outer border box 
      CommonInterface.drawOuterBox(graphics, 2, 2, width() - 4, height() - 4);
      //roomListBox
      CommonInterface.drawScrollBoxV(graphics, 7, 17, width() - 4 - 10, 
            height() - 4 - 15 - 15, _roomListBox.scrollDirection());
   }

   //room list listener
   private Layer.OnDrawListener onDrawRoom = new Layer.OnDrawListener() {
      // Draws one room row: item box, thumbnail, a name line and a map info line, plus objectives
      // and host details only when the row is fully expanded.
      public void onDraw(Layer layer, Graphics graphics) {
         boolean selected = (_roomListBox.selectedItem() == layer);
         CommonInterface.drawItemBox(graphics, layer.bounds(), selected);
         RoomSummary room = (RoomSummary)layer.tag();
         //thumbnail
         Image thumbnail = Content.thumbnail(room.mapContentId());
         // Falls back to image 117 when no thumbnail exists for the room's map content.
         if (thumbnail == null) {
            thumbnail = MenuData.sharedData.images[117];
         }
         // The thumbnail is the row height minus 8, capped at 64. A collapsed 40 px row gives 32,
         // so text starts at x 40, and the rightmost 90 px stay free for the enter button.
         float size = Math.min(layer.height() - 8, 64);
         graphics.drawImage(thumbnail, 4, 4, size, size);
         //text
         String s;
         graphics.setColor(selected ? Color.Black : Color.White);
         // A room without its own name shows the map name instead.
         if (room._name != null) {
            s = room._name;
         }
         else {
            s = room.mapName();
         }
         graphics.drawTruncateString(s, 4 + size + 4, 4, layer.width() - (4 + size + 4) - 90);
         // Version digits come from one integer: mapVersion 123 gives 123/100+1 = 2, 123/10%10 = 2
         // and 123%10 = 3.
         s = String.format(MenuData.sharedData.messages[172], 
               room.mapPlayerCount(), room.mapName(),
               room.mapVersion() / 100 + 1, room.mapVersion() / 10 % 10, room.mapVersion() % 10);
         graphics.setColor(selected ? Color.DarkGrey : Color.ui(0xFFE075FF));
         graphics.drawTruncateString(s, 4 + size + 4, 20, layer.width() - (4 + size + 4) - 90);
         //check if max height
         float height = Graphics.formatStringSize(room.mapObjectives(), 
               Graphics.DEFAULT_FONT, layer.width() - 72 - 90).height;
         // onSelectRoom expands a row to objectives height + 60, and 40 - 4 + height + 4 + 16 + 4
         // equals the same value, so details appear only at exactly that height. Both places
         // measure with width - 72 - 90 and must stay in step.
         if (layer.height() == 40 - 4 + height + 4 + 16 + 4) {
            graphics.drawFormatString(room.mapObjectives(), 4 + size + 4, 20 + 16, 
                  layer.width() - (4 + size + 4) - 90, height);
            float y = 20 + 16 + height + 4 + 8;
            graphics.setColor(Color.Black); //host info
            graphics.drawTruncateString(room._host._name, 4 + size + 4, y, 
                  layer.width() - (4 + size + 4) - 90, 4);
            // The host line is laid out right to left from width - 90: the rank string goes first,
            // then x moves left by its width plus 4, and the level icon is drawn 16 px further
            // left.
            float x = layer.width() - 90;
            if (room._host._rank != 0) {
               s = String.format(MenuData.sharedData.messages[6], 
                     room._host._rank);
               graphics.drawString(s, x, y, 6);
               x = x - graphics.font().stringSize(s).width - 4;
            }
            if (room._host._level != 0) { //draw level
               graphics.setColor(Color.White);
               // Level icons are consecutive images starting at 227, so level 1 uses 227 and level
               // 3 uses 229.
               graphics.drawImage(MenuData.sharedData.images[
                     227 + room._host._level - 1], 
                     x - 16, y, 5);
            }
         }
      }
   };
   /**
    * Works like an accordion: the previous selection collapses and loses its enter button, and the
    * tapped row toggles between collapsed and expanded. Tapping the selected row again skips the
    * first block and rolls it up.
    */
   private ListBox.OnSelectListener onSelectRoom = new ListBox.OnSelectListener() {
      public void onSelect(ListBox listBox, Layer next) {
         Layer prev = listBox.selectedItem();
         if (prev != null && prev != next) {
            prev.setFrame(0, 0, _roomListBox.width(), 40, 0.2f);
            // clearLayers(true) removes the enter button that was added on expansion.
            prev.clearLayers(true);
         }
         if (next != null) {
            // Only a row exactly 40 px high expands; a row of any other height, including one
            // still animating, is collapsed.
            if (next.height() == 40.f) { //roll down
               RoomSummary room = (RoomSummary)next.tag();
               //calc height: objectives plus name, version and host lines
               float height = Graphics.formatStringSize(room.mapObjectives(), 
                     Graphics.DEFAULT_FONT, next.width() - 72 - 90).height + 60;
               next.setFrame(0, 0, _roomListBox.width(), height, 0.2f);
               Button button = new Button();
               button.setTag(room);
               // The 82 px enter button sits 4 px from the right edge, inside the 90 px strip that
               // onDrawRoom leaves free.
               button.setFrame(next.width() - 4 - 82, 4, 82, 32);
               button.setTransition(32);
               button.setDrawListener(onDrawEnter);
               button.setTouchesEndedListener(onTouchesEndedEnter);
               next.addLayer(button);
            }
            else 
            { //roll up
               next.setFrame(0, 0, _roomListBox.width(), 40, 0.2f);
               next.clearLayers(true);
            }
         }
      }
   };
   private Layer.OnDrawListener onDrawMessage = new Layer.OnDrawListener() {
      public void onDraw(Layer layer, Graphics graphics) {
         String s = MenuData.sharedData.messages[184];
         graphics.setFont(BaseData.sharedData.largeFont);
         graphics.drawString(s, layer.center(), 5);
      }
   };
   /**
    * Image 0 when idle and 1 while touched; the create, refresh and enter buttons use the same +1
    * offset for their pressed images.
    */
   private Layer.OnDrawListener onDrawPrev = new Layer.OnDrawListener() {
      public void onDraw(Layer layer, Graphics graphics) {
         graphics.drawImage(MenuData.sharedData.images[layer.touching() ? 1 : 0],
               layer.center(), 5);
      }
   };
   private Layer.OnTouchesListener onTouchesEndedPrev = new Layer.OnTouchesListener() {
      public void onTouches(Layer layer) {
         Sound.sharedSound.playEffect(2, 1);
         //disconnect bluetooth 
         Bluetooth.close();
         BackgroundLayer backgroundLayer = (BackgroundLayer)layer.view().findLayer("BackgroundLayer");
         backgroundLayer.swap(IMath.randomWithRange(0, 2));
         layer.view().addLayer(new MenuLayer(false));
         // The listener is not a layer, so removeFromParent resolves to this RoomsLayer, which
         // leaves its parent after the menu is added.
         removeFromParent(true);
      }
   };
   private Layer.OnDrawListener onDrawCreate = new Layer.OnDrawListener() {
      public void onDraw(Layer layer, Graphics graphics) {
         graphics.drawImage(MenuData.sharedData.images[20 + (layer.touching() ? 1 : 0)], 
               layer.center(), 5);
      }
   };
   private Layer.OnTouchesListener onTouchesEndedCreate = new Layer.OnTouchesListener() {
      public void onTouches(Layer layer) {
         Sound.sharedSound.playEffect(2, 1);
         layer.view().addLayerAsPopup(new CreateRoomLayer());
      }
   };
   private Layer.OnDrawListener onDrawRefresh = new Layer.OnDrawListener() {
      public void onDraw(Layer layer, Graphics graphics) {
         graphics.drawImage(MenuData.sharedData.images[6 + (layer.touching() ? 1 : 0)], 
               layer.center(), 5);
      }
   };
   private Layer.OnTouchesListener onTouchesEndedRefresh = new Layer.OnTouchesListener() {
      public void onTouches(Layer layer) {
         Sound.sharedSound.playEffect(2, 1);
         // Sends the same requests as entering state 4.
         Battlenet.requestRooms();
         Bluetooth.requestRooms();
      }
   };
   private Layer.OnDrawListener onDrawEnter = new Layer.OnDrawListener() {
      public void onDraw(Layer layer, Graphics graphics) {
         Point point = layer.center();
         graphics.drawImage(MenuData.sharedData.images[30 + (layer.touching() ? 1 : 0)],
               point, 5);
         graphics.setColor(Color.Black);
         graphics.setFont(BaseData.sharedData.largeFont);
         String s = MenuData.sharedData.messages[48];
         graphics.drawString(s, point, 5);
      }
   };
   private Layer.OnTouchesListener onTouchesEndedEnter = new Layer.OnTouchesListener() {
      public void onTouches(Layer layer) {
         // The button's tag holds the room it was created for in onSelectRoom.
         enter((RoomSummary)layer.tag());
      }
   };
   //gui
   ListBox _roomListBox;
   Button _prevButton = new Button();
   Button _createButton;
   Button _refreshButton;

   /**
    * Plays the tap sound, then refuses entry with a dialog while the enclosing BattlenetMenuLayer
    * reports ladder processing.
    */
   private void enter(RoomSummary room) {
      Sound.sharedSound.playEffect(2, 1);
      EAGLView view = view();
      if (view != null) {
         BattlenetMenuLayer networkMenuLayer = (BattlenetMenuLayer)view.findParent("BattlenetMenuLayer");
         if (networkMenuLayer != null && networkMenuLayer.ladderProcessing()) { //in processing ladder
            view.addLayerAsPopup(new DialogLayer(String.format(MenuData.sharedData.messages[248], 
                  MenuData.sharedData.messages[237],
                  MenuData.sharedData.messages[238]), 
                  1));
         }
         else {
            // Stores the room so receiveContentPermission and downloadsCompleted can read it back
            // when the asynchronous replies arrive.
            setTag(room);
            switch (Network.networkType())   
            {
               case BATTLENET:
                  // Battlenet entry takes two steps: permission is requested here, and the room id
                  // is sent later from receiveContentPermission.
                  Battlenet.requestContentPermission(room.mapContentId(), 3);
                  break;
               case BLUETOOTH:
                  // Bluetooth needs no permission: a room whose content id is 0 or less, or whose
                  // content is local, is entered by name; otherwise a dialog shows message 119 and
                  // nothing is requested.
                  if (room.mapContentId() <= 0 || Content.isLocal(room.mapContentId(), 3)) { 
                     Bluetooth.requestEnterRoom(room._name); //bluetooth use room name
                  }
                  else { //prompt need
                     view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[119], 1)); 
                  }
                  break;
               // Any other network type does nothing beyond setting the tag.
               default:
                  break;
            }
         }
      }
   }
   
   /**
    * Picks the row with the smallest _pointVariation among rows tagged with a RoomSummary. The
    * comparison is strict, so on a tie the earliest row wins, and a value of Integer.MAX_VALUE is
    * never chosen. With no such row, as when the hint or failure message is shown, it opens
    * CreateRoomLayer instead.
    */
   public void quickStart() {
      Layer best = null;
      int point = Integer.MAX_VALUE;
      for (Layer layer : _roomListBox.layers()) {
         if (layer.tag() instanceof RoomSummary) {
            RoomSummary room = (RoomSummary)layer.tag();
            if (room._pointVariation < point) {
               point = room._pointVariation;
               best = layer;
            }
         }
      }
      if (best != null) {
         _roomListBox.setSelectedItem(best);
         enter((RoomSummary)best.tag()); //enter room
      }
      else {
         Sound.sharedSound.playEffect(2, 1);
         EAGLView view = view();
         if (view != null) {
            view.addLayerAsPopup(new CreateRoomLayer());
         }
      }
   }

   //from DownloadsLayer.Delegate
   public void downloadsCompleted(DownloadsLayer layer, List<Content> downloads) {
      // Requests permission again once downloads finish, so receiveContentPermission runs again
      // and, now that the content is local, sends the enter request. The tag may hold an Integer
      // content id or the RoomSummary set by enter.
      int contentId;
      if (tag() instanceof Integer) {
         contentId = tagAsInt();
      }
      else { //RoomSummary
         RoomSummary room = (RoomSummary)tag();
         contentId = room.mapContentId();
      }
      Battlenet.requestContentPermission(contentId, 3);
   }
   /**
    * Cancelling does nothing, so the room is not entered.
    */
   public void downloadsCancelled(DownloadsLayer layer, List<Content> downloads) {
   }
}
