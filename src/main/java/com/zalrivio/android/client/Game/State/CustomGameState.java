/*
 * Game state for a single custom map: it has no stages, so stage() reports -1 and nextStage never
 * advances. Its map bytes come straight from Content, with no base position or stage offsets
 * added.
 */
package com.zalrivio.android.client.Game.State;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.igame.IO.Buffer;

import java.io.IOException;

public class CustomGameState implements GameState {
    private int _contentId;
    
    public CustomGameState(int contentId) {
        _contentId = contentId;
    }
    
    @Override
    public int contentId() {
        return _contentId;
    }

    @Override
    public int stage() {
        return -1;
    }

    @Override
    public boolean nextStage(int point) {
        return false;
    }

    @Override
    public Buffer mapBuffer() throws IOException {
        return Content.buffer(_contentId, 3);
    }

    @Override
    public Buffer mapBuffer(int offset, int length) throws IOException {
        return Content.buffer(_contentId, 3, offset, length);
    }
}
