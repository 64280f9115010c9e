/*
 * Board identified by the pair of board id and account id, built either directly or from a Buffer
 * through readBoard.
 */
package com.zalrivio.android.client.Board;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.Buffer.ReadArrayEntry;

public class Board {
    public static ReadArrayEntry<Board> readBoard = new ReadArrayEntry<Board>() {

        @Override
        public Board read(Buffer stream, Object obj, int[] error) {
            return new Board(stream);
        }
    };

    public int _boardId;
    public int _accountId;
    public String _name;

    public Board(int boardId, int accountId, String name) {
        this._boardId = boardId;
        this._accountId = accountId;
        this._name = name;
    }

    public Board(Buffer stream) {
        this._boardId = stream.readInt();
        this._accountId = stream.readInt();
        this._name = stream.readString();
    }

    /**
     * Combines both ids, e.g. account 2 and board 5 give 2 * 31 + 5 = 67; equals needs both to
     * match, so the same board id under another account is a different board.
     */
    public int hashCode() {
        return (this._accountId * 31) + this._boardId;
    }

    public boolean equals(Object object) {
        return (object instanceof Board) && this._boardId == ((Board) object)._boardId && this._accountId == ((Board) object)._accountId;
    }
}
