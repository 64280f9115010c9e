/*
 * Full board article read from a Buffer: fixed fields first, then an array of attached contents,
 * then an array of replies.
 */
package com.zalrivio.android.client.Board;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.igame.IO.Buffer;

public class Article {
    public int _accountId;
    public int _articleId;
    public Content[] _contents;
    public String _msg;
    public String _name;
    public boolean _permission;
    public int _pictureId;
    public String _regdt;
    public Reply[] _replies;
    public boolean _scrap;

    public Article(Buffer stream) {
        this._articleId = stream.readInt();
        this._accountId = stream.readInt();
        this._pictureId = stream.readInt();
        this._name = stream.readString();
        this._msg = stream.readString();
        this._scrap = stream.readBoolean();
        this._permission = stream.readBoolean();
        this._regdt = stream.readString();
        // Each content entry carries its own type byte, and the article id is passed as context so
        // that every Reply records which article it belongs to.
        this._contents = stream.readObject1D(Content.readRemoteMultiTypeContent, null);
        this._replies = stream.readObject1D(Reply.readReply, Integer.valueOf(this._articleId));
    }
}
