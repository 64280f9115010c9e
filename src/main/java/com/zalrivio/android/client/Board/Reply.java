/*
 * Reply to an article, read from a Buffer; the article id is not in the stream and is supplied by
 * the caller instead.
 */
package com.zalrivio.android.client.Board;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.Buffer.ReadArrayEntry;

public class Reply {
    public static ReadArrayEntry<Reply> readReply = new ReadArrayEntry<Reply>() {

        @Override
        public Reply read(Buffer stream, Object obj, int[] error) {
            // The context object must be the Integer article id, as Article passes it; anything
            // else fails the cast.
            return new Reply(stream, ((Integer) obj).intValue());
        }
    };
    public int _accountId;
    public int _articleId;
    public String _msg;
    public String _name;
    public int _pictureId;
    public String _regdt;

    public int _replyId;

    public Reply(Buffer stream, int articleId) {
        this._articleId = articleId;
        this._replyId = stream.readInt();
        this._accountId = stream.readInt();
        this._pictureId = stream.readInt();
        this._name = stream.readString();
        this._msg = stream.readString();
        this._regdt = stream.readString();
    }
}
