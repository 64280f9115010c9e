/*
 * Campaign content reads its version, name, objectives and stage value in one fixed field order.
 * It reads them either from its local file through create or inline from a network buffer.
 */
package com.zalrivio.android.client.Content;

import android.util.Log;

import com.zalrivio.android.igame.IO.Buffer;

import java.io.File;
import java.io.IOException;

public class CampaignContent extends Content {
    public String _name;
    public String _objectives;
    public int _stage;
    public int _version;

    /**
     * Opening or reading the local file may raise IOException, which create swallows and turns
     * into null.
     */
    private CampaignContent(int contentId, String path) throws IOException {
        super(contentId, 4);
        Buffer stream = new Buffer(path);
        this._version = stream.readInt();
        this._name = stream.readString();
        this._objectives = stream.readString();
        this._stage = stream.readLength();
        Log.v("TRACE", "1._version      ::::::::" + this._version);
        Log.v("TRACE", "2._name      \t::::::::" + this._name);
        Log.v("TRACE", "3._objectives   ::::::::" + this._objectives);
        Log.v("TRACE", "4._stage      \t::::::::" + this._stage);
    }

    /**
     * Returns null when the campaign file is not present locally or cannot be read; unlike the
     * image types in Content, no download is requested here.
     */
    public static CampaignContent create(int contentId) {
        String path = Content.path(contentId, 4);
        Log.v("TRACE", "21.contentId ::::::::" + contentId);
        Log.v("TRACE", "22.path      ::::::::" + path);
        if (path != null) {
            try {
                return new CampaignContent(contentId, path);
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Parses the same fields from a shared stream right after the content id, leaving the stream
     * positioned past them for the next entry.
     */
    public CampaignContent(int contentId, Buffer stream) {
        super(contentId, 4);
        this._version = stream.readInt();
        this._name = stream.readString();
        this._objectives = stream.readString();
        this._stage = stream.readLength();
    }

    public boolean editable() {
        return new File(path()).isFile();
    }

    @Override
    public String name() {
        return this._name;
    }

    @Override
    public String description() {
        return this._objectives;
    }
}
