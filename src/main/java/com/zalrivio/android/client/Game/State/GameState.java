/*
 * Shared interface that lets game code read map bytes and step through stages for both campaigns
 * and custom maps.
 */
package com.zalrivio.android.client.Game.State;

import com.zalrivio.android.igame.IO.Buffer;

import java.io.IOException;

public interface GameState {
    public int contentId();
    public int stage();
    public boolean nextStage(int point);
    public Buffer mapBuffer() throws IOException;
    public Buffer mapBuffer(int offset, int length) throws IOException;
}
