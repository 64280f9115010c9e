/*
 * List entry for a board article, read field by field from a Buffer through readArticleSummary,
 * which ignores its context object.
 */
package com.zalrivio.android.client.Board;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.Buffer.ReadArrayEntry;

public class ArticleSummary {
    public static ReadArrayEntry<ArticleSummary> readArticleSummary = new ReadArrayEntry<ArticleSummary>() {

        @Override
        public ArticleSummary read(Buffer stream, Object obj, int[] error) {
            return new ArticleSummary(stream);
        }
    };
    public int _accountId;
    public int _articleId;
    public byte _contentCount;
    public int _contentId;
    public String _msg;
    public String _name;
    public int _replyCount;
    public String _regdt;
    public boolean _scrap;

    /**
     * The read order must match the sender exactly; _contentCount is a single byte, while
     * _replyCount is a full int.
     */
    public ArticleSummary(Buffer stream) {
        this._articleId = stream.readInt();
        this._accountId = stream.readInt();
        this._contentId = stream.readInt();
        this._name = stream.readString();
        this._msg = stream.readString();
        this._scrap = stream.readBoolean();
        this._contentCount = stream.readByte();
        this._replyCount = stream.readInt();
        this._regdt = stream.readString();
    }

    /**
     * Identity is the article id alone, so two summaries of the same article with different reply
     * counts are equal and hash the same.
     */
    public int hashCode() {
        return this._articleId;
    }

    public boolean equals(Object object) {
        return (object instanceof ArticleSummary) && this._articleId == ((ArticleSummary) object)._articleId;
    }
}
