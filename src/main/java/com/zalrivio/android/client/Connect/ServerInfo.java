/*
 * Server list entry read from a Buffer through readServerInfo: name, host, port, user count, then
 * a one-byte congestion rate widened to int, in that fixed order.
 */
package com.zalrivio.android.client.Connect;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.Buffer.ReadArrayEntry;

public class ServerInfo {
    public static ReadArrayEntry<ServerInfo> readServerInfo = new ReadArrayEntry<ServerInfo>() {

        @Override
        public ServerInfo read(Buffer stream, Object obj, int[] error) {
            return new ServerInfo(stream);
        }
    };
    public int _congestionRate;
    public String _host;
    public String _name;
    public int _port;
    public int _userCount;

    public ServerInfo(Buffer stream) {
        this._name = stream.readString();
        this._host = stream.readString();
        this._port = stream.readInt();
        this._userCount = stream.readInt();
        this._congestionRate = stream.readByte();
    }
}
