/*
 * Runs the lobby screen of a multiplayer room: a list of slots grouped under team headers, a chat
 * box with an input field, a ready/start control, a map preview button and a back button. Each
 * user action becomes a request sent to both Battlenet and Bluetooth, and the room changes only
 * when the matching event comes back through networkDelegate. Those handlers update the Room and
 * Slot model and rebuild the affected slot rows with resetSlotLayer. _status and _seq drive the
 * start control's animation, which onTimeout steps each tick, moving from the intro to the ready
 * loop and, after receiveRoomStart, through the countdown into GameStartLayer.
 */
package com.zalrivio.android.client.Interface.Room;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Common.ToggleLayer;
import com.zalrivio.android.client.Interface.Content.ContentPreviewLayer;
import com.zalrivio.android.client.Interface.Game.GameStartLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.Slot;
import com.zalrivio.android.client.Room.SlotUser;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

/**
 * The layer's tag holds the Room for its whole life, and every handler and listener reads it back
 * with (Room) tag(), so the tag must not be replaced.
 */
public class RoomLayer extends Layer implements TextField.Delegate {
    /**
     * One delegate is registered with both transports in the constructor, so these handlers cannot
     * tell which network an event came from. They change the model first and then rebuild only the
     * slot rows that changed.
     */
    private NetworkDelegate networkDelegate = new NetworkDelegate() {
        @Override
        public void receiveNotifyEnterRoom(SlotUser user) {
            // place the new user into the first free slot
            Room room = (Room) tag();

            // Picks the first slot whose control is 0 and that has no user. If no slot matches,
            // the user is not placed anywhere, but the join line is still written to the chat.
            for (Slot slot : room._slots) {
                if (slot._control == 0 && slot._user == null) {
                    slot.setUser(user);

                    // There is no break in this loop, so every row tagged with this slot is
                    // rebuilt. resetSlot, by contrast, stops at the first match.
                    for (Layer slotLayer : _slotScrollPane.layers())
                        if (slotLayer.tag() == slot)
                            resetSlotLayer(slotLayer);

                    break;
                }
            }

            // Uses the format string at messages[15] with the fixed arguments shown. The chat,
            // join and leave notices all share it and differ only in the last text.
            String msg = String.format(
                BaseData.sharedData.messages[15], -16129, user.name(), -1,
                BaseData.sharedData.messages[4]
            );
            _chatTextBox.appendText(msg + '\n');
        }

        @Override
        public void receiveExitRoom() {
            EAGLView view = view();

            if (view != null) {
                // Keeps only the layers named BackgroundLayer, which removes this room layer
                // before the next screen is added.
                view.remainLayers("BackgroundLayer", true);

                // Where the player lands depends on whether Battlenet is connected: a new
                // BattlenetMenuLayer, or a RoomsLayer placed inside the existing background layer.
                if (Battlenet.isConnected()) {
                    view.addLayer(
                        new BattlenetMenuLayer(6)
                    );
                } else {
                    Layer backgroundLayer = view.findLayer("BackgroundLayer");
                    backgroundLayer.addLayer(new RoomsLayer());
                }
            }
        }

        @Override
        public void receiveNotifyExitRoom(int index, String name) {
            // remove the user from the slot
            Room room = (Room) tag();
            // The index comes from the network, so it is checked before the array is read. An
            // out-of-range index drops the event without any chat line.
            if (!isSlotIndex(room, index))
                return;
            Slot slot = room._slots[index];
            String msg = String.format(
                BaseData.sharedData.messages[15], -16129, name, -1,
                BaseData.sharedData.messages[5]
            );
            _chatTextBox.appendText(msg + '\n');

            // Clearing the user before the rebuild lets resetSlotLayer see an empty slot, so the
            // row shrinks to 26 px and gets its toggle back.
            room._slots[index].setUser(null);
            resetSlot(slot);
        }

        @Override
        public void receiveInviteRoom(int type, int account, String name) {
            EAGLView view = view();

            if (view != null) {
                // The text is chosen by offset from the invite type. For example, type 0 reads
                // messages[148] and type 2 reads messages[150], and the inviter's name fills the
                // format.
                String message = String.format(
                    MenuData.sharedData.messages[
                        type + 148
                    ], name
                );
                view.addLayerAsPopup(new DialogLayer(
                    message, 1
                ));
            }
        }

        @Override
        public void receiveChangeHost(int index) {
            Room room = (Room) tag();

            // Only the model changes here. No slot row is rebuilt by this handler.
            room.setHostIndex(index);
        }

        @Override
        public void receiveChangeRace(int error, int index, int race) {
            if (error == 0) {
                Room room = (Room) tag();
                if (!isSlotIndex(room, index))
                    return;
                Slot slot = room._slots[index];

                // The race icon is read from slot._race on every draw, so setting it is enough and
                // no row rebuild is needed.
                slot.setRace(race);
            } else {
                EAGLView view = view();

                if (view != null) {
                    view.addLayerAsPopup(new DialogLayer(
                        MenuData.sharedData.messages[102], 1
                    ));
                }
            }
        }

        @Override
        public void receiveChangeSlot(int error, int index, int control) {
            if (error == 0) {
                Room room = (Room) tag();

                // If the changed slot is the local player's own, the player has been moved out of
                // the room. The screen returns to the menu the same way receiveExitRoom does and
                // then shows messages[213]. Bluetooth.resetForClient runs only on the
                // non-Battlenet path.
                if (room._playerIndex == index) {
                    EAGLView view = view();

                    if (view != null) {
                        view.remainLayers("BackgroundLayer", true);

                        if (Battlenet.isConnected()) {
                            view.addLayer(
                                new BattlenetMenuLayer(6));
                        } else {
                            Bluetooth.resetForClient();
                            Layer backgroundLayer = view.findLayer("BackgroundLayer");
                            backgroundLayer.addLayer(new RoomsLayer());
                        }

                        view.addLayerAsPopup(new DialogLayer(
                            MenuData.sharedData.messages[213],
                            1
                        ));
                    }
                } else if (isSlotIndex(room, index)) {
                    // For any other valid slot, the occupant is cleared, the new control value is
                    // applied, and the row is rebuilt so it shows the right buttons for that
                    // control.
                    Slot slot = room._slots[index];

                    slot.setUser(null);
                    slot.setControl(control);

                    resetSlot(slot);
                }
            } else {
                EAGLView view = view();

                if (view != null) {
                    view.addLayerAsPopup(new DialogLayer(
                        MenuData.sharedData.messages[103], 1
                    ));
                }
            }
        }

        @Override
        public void receiveSwitchSlot(int error, int index1, int index2) {
            if (error == 0) {
                Room room = (Room) tag();
                if (!isSlotIndex(room, index1) || !isSlotIndex(room, index2))
                    return;
                Slot slot1 = room._slots[index1];
                Slot slot2 = room._slots[index2];

                // Moves the occupant from index1 into index2. Anyone already in slot2 is
                // overwritten, and slot1 is left empty. The race is copied only when slot2 allows
                // race choice.
                slot2.setUser(slot1._user);
                if (slot2._raceEnabled)
                    slot2.setRace(slot1._race);

                // After emptying slot1, the player and host indexes follow the moved user. If
                // either pointed at index1 it now points at index2, and the other way round.
                slot1.setUser(null);

                // update player index
                if (room._playerIndex == index1)
                    room.setPlayerIndex(index2);
                else if (room._playerIndex == index2)
                    room.setPlayerIndex(index1);

                // update host index
                if (room._hostIndex == index1)
                    room.setHostIndex(index2);
                else if (room._hostIndex == index2)
                    room.setHostIndex(index1);

                // Both rows are rebuilt because the occupancy of both has changed.
                resetSlot(slot1);
                resetSlot(slot2);
            } else {
                EAGLView view = view();

                if (view != null) {
                    view.addLayerAsPopup(new DialogLayer(
                        MenuData.sharedData.messages[104], 1
                    ));
                }
            }
        }

        @Override
        public void receiveOpenRoom(int error, boolean open) {
            if (error == 0) {
                Room room = (Room) tag();

                // On success only the open flag changes. Any nonzero error shows messages[185]
                // instead.
                room.setOpen(open);
            } else {
                EAGLView view = view();

                if (view != null) {
                    view.addLayerAsPopup(new DialogLayer(
                        MenuData.sharedData.messages[185], 1
                    ));
                }
            }
        }

        @Override
        public void receiveRoomChat(int source, boolean allience, String name, String message) {
            // The source and alliance arguments are not used here. The sender's name and the text
            // fill the shared messages[15] format.
            String msg = String.format(
                BaseData.sharedData.messages[15], -16129, name, -1, message
            );
            _chatTextBox.appendText(msg + '\n');
        }

        @Override
        public void receiveRoomReady(int index, boolean ready) {
            // Ready changes are applied only while _status is at most ROOM_STATUS_READY. Once the
            // countdown has started they are ignored. refresh() redraws the ready mark.
            if (_status <= ROOM_STATUS_READY) {
                Room room = (Room) tag();
                if (!isSlotIndex(room, index))
                    return;
                Slot slot = room._slots[index];
                if (slot._user == null)
                    return;

                slot._user.setReady(ready);
                refresh();
            }
        }

        @Override
        public void receiveRoomStart() {
            Room room = (Room) tag();

            // The room is closed and _seq is reset to 0, so the countdown transition animation
            // starts from its first frame. onTimeout takes over from here.
            room.setOpen(false);

            _status = ROOM_STATUS_COUNTDOWN_TRANSITION;
            _seq = 0;

            refresh();
        }

        @Override
        public void receiveMessage(String message) {
            // Appended as given, with no name formatting.
            _chatTextBox.appendText(message + '\n');
        }
    };

    /**
     * Holds one of the ROOM_STATUS constants. It picks the animation set animations[_status + 2]
     * and gates input: touch handlers act only while _status <= ROOM_STATUS_READY.
     */
    int _status;
    /**
     * The frame index inside the current animation set. onTimeout advances it and wraps it.
     */
    int _seq;

    TextBox _chatTextBox;
    TextField _textField;
    ScrollPane _slotScrollPane;

    private Layer.OnDrawListener onDrawChat = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            g.setColor(Color.Black);
            g.drawRoundRect(layer.bounds(), 6.0f, true);
        }
    };

    private Layer.OnDrawListener onDrawPrev = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            // Image 0 is drawn normally and image 1 while touched. The map, race base and exit
            // buttons follow the same pattern with their own pairs (14/15, 242/243, 206/207).
            int index = 0 + (layer.touching() ? 1 : 0);

            g.drawImage(
                MenuData.sharedData.images[index], layer.center(),
                5
            );
        }
    };

    private Layer.OnTouchesListener onTouchesEndedPrev = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            // Only works before the countdown. This only sends the exit request to both
            // transports; the layer is actually left when receiveExitRoom arrives.
            if (_status <= ROOM_STATUS_READY) {
                // play sound
                Sound.sharedSound.playEffect(2, 1.0f);

                Battlenet.requestExitRoom();
                Bluetooth.requestExitRoom();
            }
        }
    };

    private Layer.OnDrawListener onDrawMap = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            int index = 14 + (layer.touching() ? 1 : 0);

            g.drawImage(
                MenuData.sharedData.images[index], layer.center(),
                5
            );
        }
    };

    private Layer.OnTouchesListener onTouchesEndedMap = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            // play sound
            Sound.sharedSound.playEffect(2, 1.0f);

            // show map preview
            Room room = (Room) tag();
            // Opens the preview as a popup over the room, showing the room's map content.
            layer.view().addLayerAsPopup(new ContentPreviewLayer(room._mapContent));
        }
    };

    private Layer.OnDrawListener onDrawGameStart = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            // Reads the frame at _seq from animation set _status + 2. For example,
            // ROOM_STATUS_READY (3) reads animations[5]. onTimeout keeps _seq below that set's
            // length.
            byte[] frame = MenuData.sharedData.animations[_status + 2][_seq];

            g.drawAnimation(frame, MenuData.sharedData.images, layer.center());
        }
    };

    private Layer.OnTouchesListener onTouchesEndedGameStart = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            if (_status <= ROOM_STATUS_READY) {
                // play sound
                Sound.sharedSound.playEffect(0, 1.0f);

                // Sends the ready request only. The ready mark appears on the slot when
                // receiveRoomReady comes back.
                Battlenet.requestRoomReady();
                Bluetooth.requestRoomReady();
            }
        }
    };

    private Layer.OnDrawListener onDrawTextField = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            CommonInterface.drawTextField(g, layer.bounds());
        }
    };

    private Layer.OnDrawListener onDrawTeam = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            // The tag is the alliance Integer set in the constructor. A negative alliance draws
            // image 110 alone. Otherwise image 109 is drawn plus image 111 + alliance at x 37, so
            // alliance 1 uses image 112.
            int index = layer.tagAsInt();

            if (index >= 0) {
                g.drawImage(
                    MenuData.sharedData.images[109],
                    0.0f, layer.height() / 2.0f,
                    4
                );
                g.drawImage(
                    MenuData.sharedData.images[111 + index],
                    37.0f, layer.height() / 2.0f,
                    4
                );
            } else {
                g.drawImage(
                    MenuData.sharedData.images[110],
                    0.0f, layer.height() / 2.0f,
                    4
                );
            }
        }
    };

    private Layer.OnDrawListener onDrawSlot = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            // Slot rows carry their Slot as tag. The team header rows are separate layers with
            // their own listener.
            Slot slot = (Slot) layer.tag();

            CommonInterface.drawItemBox(g, layer.bounds(), false);

            g.setColor(Color.White);
            if (slot._user != null) {
                // The name width is the row width minus 142 px reserved for the race button, the
                // ready mark, the exit button and margins. With the 256 px scroll pane that leaves
                // 114 px.
                g.drawTruncateString(
                    slot._user.name(),
                    40.0f, 4.0f, layer.width() - 40 - 4 - 40 - 4 - 50 - 4
                );

                if (slot._user.level() != 0) {
                    // The level icon index is 226 + level, so level 1 draws image 227. Level 0
                    // draws no icon.
                    g.drawImage(
                        MenuData.sharedData.images[
                            227 - 1 + slot._user.level()
                        ], 48.0f, 28.0f,
                        5
                    );
                }
                if (slot._user.rank() != 0) {
                    g.drawString(
                        String.format(
                            MenuData.sharedData.messages[6], slot._user.rank()
                        ), 60.0f, 20.0f
                    );
                }
                if (slot._user.ready()) {
                    // The ready mark sits at x = width − 98, which is 158 for a 256 px row, just
                    // left of the exit button's area.
                    g.drawImage(
                        MenuData.sharedData.images[205],
                        layer.width() - 4 - 40 - 4 - 50, 4.0f
                    );
                }
            } else if (slot._control == 1 || slot._control == 2) {
                // An empty slot whose control is 1 or 2 shows the messages[7] label where a name
                // would go.
                g.drawString(
                    BaseData.sharedData.messages[7], 40.0f, layer.height() / 2.0f,
                    4
                );
            }
        }
    };

    private Layer.OnDrawListener onDrawSlotRace = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            Point point = layer.center();

            Room room = (Room) tag();
            Slot slot = (Slot) layer.tag();

            // draw base if editable
            if ((room.playerSlot() == slot || (room.host() && slot._control == 1)) &&
                slot._raceEnabled) {
                int index = 242 + (layer.touching() ? 1 : 0);

                g.drawImage(MenuData.sharedData.images[index], 0, 0);
            }

            // draw race image
            g.drawImage(
                MenuData.sharedData.images[209 + slot._race], point,
                5
            );
        }
    };

    private Layer.OnTouchesListener onTouchesEndedSlotRace = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            // Opens the race picker only before the countdown and only for a slot that passes the
            // same editable test used when drawing.
            if (_status <= ROOM_STATUS_READY) {
                Room room = (Room) tag();
                Slot slot = (Slot) layer.tag();

                // if editable
                if ((room.playerSlot() == slot || (room.host() && slot._control == 1)) &&
                    slot._raceEnabled) {
                    // create background layer
                    Layer backgroundLayer = new Layer();
                    // Tagging the background with the slot lets onTouchesEndedChangeSlotRace find
                    // the slot through the button's parent. The full 480×320 frame means a tap
                    // outside the buttons lands on the background and closes the picker.
                    backgroundLayer.setTag(slot);
                    backgroundLayer.setFrame(0.0f, 0.0f, 480.0f, 320.0f);
                    backgroundLayer.setTransition(32);
                    backgroundLayer.setTransitionDuration(0.2f);
                    backgroundLayer.setDrawListener(onDrawChangeSlotRaceBackground);
                    backgroundLayer.setTouchesEndedListener(onTouchesEndedChangeSlotRaceBackground);

                    Point point = new Point();
                    // Converting a new (origin) Point into view space gives the race button's
                    // on-screen position, which is where the picker column starts.
                    layer.convertToViewSpace(point);
                    {
                        float y = point.y;
                        int count = BaseData.sharedData.races.length;

                        // create race button
                        for (int i = 0; i < count; i++) {
                            Button button = new Button();
                            // The tag cycles through races starting from the current one. With
                            // count 3 and race 0 the buttons get 0, 1, −1. Values run from −1 to
                            // count − 2, which matches the 209 + race icon lookup.
                            button.setTagAsInt((i + slot._race + 1) % count - 1);
                            button.setFrame(point.x, y, 32.0f, 32.0f);
                            button.setDrawListener(onDrawChangeSlotRace);
                            button.setTouchesEndedListener(onTouchesEndedChangeSlotRace);

                            // Each next button goes 36 px down when the slot is in the upper half
                            // of the 320 px screen (y < 160) and 36 px up otherwise, so the column
                            // stays on screen.
                            backgroundLayer.addLayer(button);

                            // check if at bottom or top
                            if (point.y < 160)
                                y += 36;
                            else
                                y -= 36;
                        }
                    }

                    // Added to the view rather than to this layer, so the picker draws above the
                    // whole room screen.
                    layer.view().addLayer(backgroundLayer);
                }
            }
        }
    };

    private Layer.OnDrawListener onDrawChangeSlotRaceBackground = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            g.setColor(Color.f(0, 0, 0, 0.5f));
            // Fills this room layer's bounds, which are the same full 480×320 area as the picker
            // background.
            g.drawRect(bounds(), true);
        }
    };

    private Layer.OnTouchesListener onTouchesEndedChangeSlotRaceBackground = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            // A tap outside the race buttons closes the picker without sending any request.
            layer.removeFromParent(true);
        }
    };

    private Layer.OnDrawListener onDrawChangeSlotRace = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            Point point = layer.center();
            int race = layer.tagAsInt();

            // draw base
            int index = 242 + (layer.touching() ? 1 : 0);

            g.drawImage(
                MenuData.sharedData.images[index], point,
                5
            );

            // draw race icon
            g.drawImage(
                MenuData.sharedData.images[209 + race], point,
                5
            );
        }
    };

    private Layer.OnTouchesListener onTouchesEndedChangeSlotRace = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            // The request is sent only before the countdown, but the picker below is removed in
            // every case.
            if (_status <= ROOM_STATUS_READY) {
                Layer parent = (Layer) layer.parent();

                // The parent is the picker background, whose tag is the slot it was opened for.
                Slot slot = (Slot) parent.tag();
                int index = slot._index;
                int race = layer.tagAsInt();

                Battlenet.requestChangeRace(index, race);
                Bluetooth.requestChangeRace(index, race);
            }

            // remove background layer
            ((Layer) layer.parent()).removeFromParent(true);
        }
    };

    private Layer.OnDrawListener onDrawSlotExit = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            int index = 206 + (layer.touching() ? 1 : 0);

            // Drawn with anchor 2 at the row's right edge (x = width, y = −1). The button frame
            // also sits at the row's right edge.
            g.drawImage(
                MenuData.sharedData.images[index], layer.width(), -1.0f,
                2
            );
        }
    };

    private Layer.OnTouchesListener onTouchesEndedSlotExit = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            if (_status <= ROOM_STATUS_READY) {
                Slot slot = (Slot) layer.tag();
                int index = slot._index;

                // Asks for control 0 on that slot. The row changes only when receiveChangeSlot
                // confirms it.
                Battlenet.requestChangeSlot(index, 0);
                Bluetooth.requestChangeSlot(index, 0);
            }
        }
    };

    private Layer.OnDrawListener onDrawSlotSwitch = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            // While touched, the colour is set to Color.l(0.5f) before the icon is drawn, giving
            // the pressed look. The invite button does the same.
            if (layer.touching())
                g.setColor(Color.l(0.5f));

            g.drawImage(
                MenuData.sharedData.images[245], layer.center(),
                5
            );
        }
    };

    private Layer.OnTouchesListener onTouchesEndedSlotSwitch = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            if (_status <= ROOM_STATUS_READY) {
                Slot slot = (Slot) layer.tag();
                int index = slot._index;

                // change slot
                Battlenet.requestSwitchSlot(index);
                // The result arrives in receiveSwitchSlot, which moves the player and rebuilds
                // both rows.
                Bluetooth.requestSwitchSlot(index);
            }
        }
    };

    private Layer.OnDrawListener onDrawSlotInvite = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            if (layer.touching())
                g.setColor(Color.l(0.5f));

            g.drawImage(
                MenuData.sharedData.images[244], layer.center(),
                5
            );
        }
    };

    private Layer.OnTouchesListener onTouchesEndedSlotInvite = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            // show invite layer
            layer.view().addLayerAsPopup(new RoomInviteLayer());
        }
    };

    /**
     * Installed as the toggle's touches-began listener in resetSlotLayer. A non-host gets the same
     * messages[103] popup as a failed slot change.
     */
    private Layer.OnTouchesListener onTouchesEndedSlotOpen = new Layer.OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            if (_status <= ROOM_STATUS_READY) {
                Room room = (Room) tag();

                if (room.host()) {
                    Slot slot = (Slot) layer.tag();
                    int index = slot._index;

                    // Requests control 3 while the toggle reports on, and control 0 otherwise.
                    // resetSlotLayer sets the toggle on whenever the control is not 3.
                    if (((ToggleLayer) layer).on()) {
                        Battlenet.requestChangeSlot(index, 3);
                        Bluetooth.requestChangeSlot(index, 3);
                    } else {
                        Battlenet.requestChangeSlot(index, 0);
                        Bluetooth.requestChangeSlot(index, 0);
                    }
                } else {
                    layer.view().addLayerAsPopup(new DialogLayer(
                        MenuData.sharedData.messages[103], 1
                    ));
                }
            }
        }
    };

    /**
     * Rebuilds the child controls of one slot row from its Slot and the Room. The constructor
     * calls it for every row, and the handlers call it after each slot change. The row's height
     * shows which form it has: 40 px when occupied, 26 px when empty.
     */
    private void resetSlotLayer(Layer layer) {
        Room room = (Room) tag();
        Slot slot = (Slot) layer.tag();

        // Occupied slots and slots with control 1 or 2 get the full 40 px row with name, race and
        // exit. Every other slot gets the short row with a toggle.
        if (slot._user != null ||
            slot._control == 1 || slot._control == 2) {
            // remove normal layers
            layer.clearLayers(true);

            // set frame
            layer.setFrame(0.0f, 0.0f, _slotScrollPane.width(), 40.0f, 0.2f);

            // create race button
            if (slot._allience >= 0) {
                Button raceButton = new Button();
                raceButton.setTag(slot);
                raceButton.setFrame(4.0f, 4.0f, 32.0f, 32.0f);
                raceButton.setTransition(32);
                raceButton.setDrawListener(onDrawSlotRace);
                raceButton.setTouchesEndedListener(onTouchesEndedSlotRace);

                layer.addLayer(raceButton);
            }

            // create exit button
            if (slot != room.playerSlot() && room.host() && slot._control != 2) {
                Button exitButton = new Button();
                exitButton.setTag(slot);
                exitButton.setFrame(
                    layer.width() - 40, -3.0f,
                    40.0f, 38.0f
                );
                exitButton.setTransition(32);
                exitButton.setDrawListener(onDrawSlotExit);
                exitButton.setTouchesEndedListener(onTouchesEndedSlotExit);

                layer.addLayer(exitButton);
            }
        } else {
            // remove all layers but the toggle
            layer.remainLayers("ToggleLayer", true);

            // set frame
            layer.setFrame(0.0f, 0.0f, _slotScrollPane.width(), 26.0f, 0.2f);

            // reuse the existing toggle unless it is in state 1
            ToggleLayer toggle = (ToggleLayer) layer.findLayer("ToggleLayer");
            // An existing toggle is reused and just set on or off, unless its state() is 1, in
            // which case a new one is created and added.
            if (toggle != null && toggle.state() != 1)
                toggle.setOn(slot._control != 3);
            else {
                // create toggle layer
                toggle = new ToggleLayer(
                    Point.make(layer.width() - 32 - 2, 13.0f), slot._control != 3
                );
                toggle.setTag(slot);
                toggle.setTransition(32);
                toggle.setTouchesBeganListener(onTouchesEndedSlotOpen);

                layer.addLayer(toggle);
            }

            // Only control-0 slots get the switch button. The invite button is added as well only
            // while Battlenet is connected.
            if (slot._control == 0) {
                // create switch button
                Button switchButton = new Button();
                switchButton.setTag(slot);
                switchButton.setFrame(4.0f, 3.0f, 28.0f, 21.0f);
                switchButton.setTransition(32);
                switchButton.setDrawListener(onDrawSlotSwitch);
                switchButton.setTouchesEndedListener(onTouchesEndedSlotSwitch);

                layer.addLayer(switchButton);

                if (Battlenet.isConnected()) {
                    // create invite button
                    Button inviteButton = new Button();
                    inviteButton.setTag(slot);
                    // x = width − 95 places the invite button left of the toggle at width − 34.
                    // For a 256 px row that is x 161.
                    inviteButton.setFrame(layer.width() - 63 - 4 - 28, 3.0f, 28.0f, 21.0f);
                    inviteButton.setTransition(32);
                    inviteButton.setDrawListener(onDrawSlotInvite);
                    inviteButton.setTouchesEndedListener(onTouchesEndedSlotInvite);

                    layer.addLayer(inviteButton);
                }
            }
        }
    }

    /**
     * Guards every network-supplied index. A null slots array counts as invalid, so callers never
     * index it.
     */
    private static boolean isSlotIndex(Room room, int index) {
        return room._slots != null && index >= 0 && index < room._slots.length;
    }

    /**
     * Rebuilds only the first row tagged with this exact Slot instance.
     */
    private void resetSlot(Slot slot) {
        for (Layer layer : _slotScrollPane.layers())
            if (layer.tag() == slot) {
                resetSlotLayer(layer);

                break;
            }
    }

    /**
     * Input is allowed while _status <= ROOM_STATUS_READY, which covers both the intro (2) and
     * ready (3) states. Adding 2 gives the animation sets used: 4, 5, 6 and 9.
     */
    public static final int ROOM_STATUS_READY_TRANSITION = 2;
    public static final int ROOM_STATUS_READY = 3;
    public static final int ROOM_STATUS_COUNTDOWN_TRANSITION = 4;
    public static final int ROOM_STATUS_COUNTDOWN = 7;

    public RoomLayer(Room room) {
        // set frame
        setFrame(0.0f, 0.0f, 480.0f, 320.0f);
        setTransition(32);
        // The 0.05 s timeout paces onTimeout, which steps _seq through the current animation.
        setTimeoutDuration(0.05f);
        // Must be set before the slot rows are built, because resetSlotLayer reads the room
        // through tag().
        setTag(room);

        {
            // create prev button
            Button prevButton = new Button();
            prevButton.setFrame(1.0f, 1.0f, 47.0f, 47.0f);
            prevButton.setDrawListener(onDrawPrev);
            prevButton.setTouchesEndedListener(onTouchesEndedPrev);

            addLayer(prevButton);
        }

        {
            // create game start layer
            Layer gameStartLayer = new Layer();
            gameStartLayer.setFrame(157.0f, 0.0f, 165.0f, 48.0f);
            gameStartLayer.setDrawListener(onDrawGameStart);
            gameStartLayer.setTouchesEndedListener(onTouchesEndedGameStart);

            addLayer(gameStartLayer);
        }

        {
            // create map button
            Button mapButton = new Button();
            mapButton.setFrame(432.0f, 1.0f, 47.0f, 47.0f);
            mapButton.setDrawListener(onDrawMap);
            mapButton.setTouchesEndedListener(onTouchesEndedMap);

            addLayer(mapButton);
        }

        {
            // create slot scroll pane
            _slotScrollPane = new ScrollPane();
            _slotScrollPane.setLayout(2);
            _slotScrollPane.setFrame(204.0f, 77.0f, 256.0f, 220.0f);
            _slotScrollPane.setPadding(4.0f);
            _slotScrollPane.setScrollColor(Color.a(0.5f));

            addLayer(_slotScrollPane);

            // create team headers and slot layers
            int allience = -2;

            for (Slot slot : room._slots) {
                // check allience
                if (slot._allience != allience) {
                    allience = slot._allience;

                    // create allience layer
                    Layer layer = new Layer();
                    layer.setTag(new Integer(allience));
                    layer.setFrame(0.0f, 0.0f, _slotScrollPane.width(), 12.0f);
                    layer.setDrawListener(onDrawTeam);

                    _slotScrollPane.addLayer(layer);
                }

                // create slot layer
                Layer layer = new Layer();
                layer.setTag(slot);
                layer.setFrame(0.0f, 0.0f, _slotScrollPane.width(), 24.0f);
                layer.setDrawListener(onDrawSlot);

                // The 24 px height is temporary: resetSlotLayer, called right after, resizes the
                // row to 40 or 26 px and adds its controls.
                _slotScrollPane.addLayer(layer);

                // create slot controls
                resetSlotLayer(layer);
            }
        }

        {
            // create chat box
            _chatTextBox = new TextBox();
            _chatTextBox.setFrame(5.0f, 57.0f, 170.0f, 233.0f);
            _chatTextBox.setDrawListener(onDrawChat);

            addLayer(_chatTextBox);
        }

        {
            // create message
            _textField = new TextField();
            _textField.setFrame(10.0f, 295.0f, 160.0f, 20.0f);
            _textField.setTextColor(-16777216);
            _textField.setDelegate(this);
            _textField.setReturnKeyType(6);
            _textField.setDrawListener(onDrawTextField);
            _textField.setAutoClose(true);
            // Input is limited to 48 characters. This layer receives the done and back events as
            // the field's delegate.
            _textField.setMaxCharacters(48);

            addLayer(_textField);
        }

        // set status
        _status = ROOM_STATUS_READY_TRANSITION;

        // add as delegate
        Bluetooth.addDelegate(
            networkDelegate,
            (short) 704, (short) 703, (short) 705, (short) 706, (short) 709,
            (short) 710, (short) 711, (short) 712, (short) 713, (short) 714, (short) 715
        );
        // Registers the same delegate as with Bluetooth, but Battlenet also subscribes to codes
        // 707 and 1200. Bluetooth never delivers those codes to these handlers.
        Battlenet.addDelegate(
            networkDelegate,
            (short) 704, (short) 703, (short) 705, (short) 706, (short) 709,
            (short) 710, (short) 711, (short) 712, (short) 713, (short) 707, (short) 714, (short) 715,
            (short) 1200
        );
    }

    @Override
    public void onTimeout() {
        // The animation set for the current status, the same one onDrawGameStart reads.
        byte[][] frames = MenuData.sharedData.animations[2 + _status];

        if (++_seq >= frames.length) {
            _seq = 0;

            // The switch runs only when the current set has just played through. READY_TRANSITION
            // moves to READY, and READY then loops through the default case. COUNTDOWN_TRANSITION
            // moves to COUNTDOWN starting mid-set, so with a 20-frame set _seq starts at 10.
            switch (_status) {
            // countdown
            case ROOM_STATUS_COUNTDOWN_TRANSITION:
                // change status
                _status = ROOM_STATUS_COUNTDOWN;

                // set sequence
                _seq = MenuData.sharedData.animations[2 + _status].length / 2;

                break;

            case ROOM_STATUS_COUNTDOWN:
                {
                    // When the countdown set ends, every layer except BackgroundLayer is removed
                    // (false this time), the background is swapped to 4, and GameStartLayer takes
                    // over with the same Room.
                    EAGLView view = view();

                    view.remainLayers("BackgroundLayer", false);

                    ((BackgroundLayer) view.findLayer("BackgroundLayer")).swap(
                        4
                    );

                    view.addLayer(new GameStartLayer((Room) tag()));
                    break;
                }

            case ROOM_STATUS_READY_TRANSITION:
                // change status
                _status = ROOM_STATUS_READY;

                break;

            default:
                break;
            }
        }

        // Runs every tick, so the start control redraws each new frame.
        refresh();
    }

    @Override
    public void onDraw(Graphics g) {
        // draw background
        g.setColor(Color.f(0, 0, 0, 0.5f));
        // Dims the whole 480×320 screen behind the room controls.
        g.drawRect(bounds(), true);

        // draw slot scroll pane background
        Rect frame = _slotScrollPane.frame();
        // The boxes are built from the scroll pane frame (204, 77, 256×220). The outer box is at
        // (184, 52) and 296×270, and the scroll box at (194, 67) and 276×240.
        CommonInterface.drawOuterBox(
            g, frame.x - 10 - 10, frame.y - 15 - 10,
            frame.width + 20 + 20, frame.height + 30 + 20
        );
        CommonInterface.drawScrollBoxV(
            g, frame.x - 10, frame.y - 10,
            frame.width + 20, frame.height + 20, _slotScrollPane.scrollDirection()
        );

        // draw chat box background
        frame = _chatTextBox.frame();
        // The chat frame is (5, 57, 170×233), so the outer box spans (0, 52) at 180×268 and
        // reaches y 320. That also encloses the text field at y 295–315.
        CommonInterface.drawOuterBox(
            g, frame.x - 5, frame.y - 5,
            frame.width + 10, frame.height + 5 + 5 + 20 + 5
        );
    }

    @Override
    public void done(TextField textField) {
        // Trimmed input that is empty closes the keyboard instead of sending anything.
        String text = textField.text().trim();

        if (text.length() != 0) {
            // request battlenet, bluetooth chat message
            Battlenet.requestRoomChat(text, false /*allies*/);
            // The text is sent to both transports with the allies flag false. Nothing is appended
            // locally here; the chat box gains lines only from the delegate handlers.
            Bluetooth.requestRoomChat(text, false /*allies*/);

            // clear the input
            textField.setText(null);
        } else
            _textField.resignFirstResponder();
    }

    @Override
    public void keyboardDidShow() {}

    @Override
    public void keyboardDidHide() {}

    @Override
    public void changed(TextField textField) {}

    @Override
    public void backPressed(TextField textField) {
        // The back key is passed straight to the engine while the text field is active.
        IEngine.backPressed();
    }
}
