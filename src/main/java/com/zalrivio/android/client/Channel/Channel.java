/*
 * Channel entry read from a Buffer: id, name, password, then current and maximum user counts read
 * as shorts and widened to int.
 */
package com.zalrivio.android.client.Channel;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.Buffer.ReadArrayEntry;

public class Channel {
    public static ReadArrayEntry<Channel> readChannel = new ReadArrayEntry<Channel>() {

        @Override
        public Channel read(Buffer stream, Object obj, int[] error) {
            return new Channel(stream);
        }
    };

    public int _channelId;
    public int _currentUserCount;
    public int _maxUserCount;
    public String _name;
    public String _password;

    public Channel(Buffer stream) {
        this._channelId = stream.readInt();
        this._name = stream.readString();
        this._password = stream.readString();
        this._currentUserCount = stream.readShort();
        this._maxUserCount = stream.readShort();
    }

    /**
     * Lock state depends only on whether readString produced null for the password, not on its
     * content.
     */
    public boolean isLocked() {
        return this._password != null;
    }
}
