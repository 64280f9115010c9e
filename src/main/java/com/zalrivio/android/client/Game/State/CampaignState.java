/*
 * Loads a campaign from content: a header with version, name, objectives and a stage table, then
 * stage payloads placed after that table. It restores per-stage scores from a record file kept per
 * language. Stage offsets count from _basePosition, so mapImage and mapBuffer add it before asking
 * Content for bytes. Each stage's block holds its image first, then its map data. nextStage keeps
 * the best score for the current stage, rewrites the record when anything grew, then moves _stage
 * forward; _clearedStage is -1 while no stage is cleared.
 */
package com.zalrivio.android.client.Game.State;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.RootImage;

import java.io.File;
import java.io.IOException;

public class CampaignState implements GameState {
    
    /**
     * One stage table entry; _point is not read from content but filled from the record file or by
     * nextStage.
     */
    static public class Stage {
        public String _name;
        public String _objectives;
        public int _offset;
        public int _imageLength;
        public int _dataLength;
        public int _point;
        
        /**
         * Fields are read in a fixed order that must match the content layout.
         */
        public Stage(Buffer buffer) {
            _name = buffer.readString();
            _objectives = buffer.readString();
            _offset = buffer.readInt();
            _imageLength = buffer.readInt();
            _dataLength = buffer.readInt();
        }
    }
    
    public int _contentId;
    public int _version;
    public String _name;
    public String _objectives;
    public Stage _stages[];
    public int _basePosition;
    public int _stage;
    public int _clearedStage;
    
    public static Buffer.ReadArrayEntry<Stage> readStage = new Buffer.ReadArrayEntry<Stage>() {
        @Override
        public Stage read(Buffer buffer, Object object, int[] indices) {
            return new Stage(buffer);
        }
    };
	
    private CampaignState(int contentId, Buffer buffer) throws IOException {
        _contentId = contentId;
        
        _version = buffer.readInt();
        _name = buffer.readString();
        _objectives = buffer.readString();
        _stages = buffer.readObject1D(readStage, null);
        // Position just past the stage table; every Stage._offset is relative to this.
        _basePosition = buffer.position();
        
        String recordPath = recordPath();
        if (FileSupport.resourceExists(recordPath)) {
            Buffer recordBuffer = new Buffer(recordPath);
            // A record whose leading int is another content id is ignored, and the campaign counts
            // as having nothing cleared.
            if (_contentId != recordBuffer.readInt()) {
                _clearedStage = -1;
                return;
            }
            
            // The record stores how many stages have scores, e.g. a length of 3 means stages 0 to
            // 2 are cleared, giving 2.
            _clearedStage = recordBuffer.readLength() - 1;
            
            for(int i = 0; i <= _clearedStage; i++) {
                _stages[i]._point = recordBuffer.readByte();
            }
        }
        else {
            _clearedStage = -1;
        }
    }
    
    /**
     * Returns null when Content gives no buffer or reading throws IOException.
     */
    public static CampaignState create(int contentId) {
        try {
            Buffer buffer = Content.buffer(contentId, 4, 0, 1600 * 1024);
            if (buffer != null) return new CampaignState(contentId, buffer);
        } catch (IOException te) {}
        
        return null;
    }
    
    /**
     * The file name is the content id as eight hex digits, e.g. id 255 becomes 000000FF.xmf, under
     * a folder for the supported language.
     */
    public String recordPath() {
        return FileSupport.fileResourcePath("campaigns/records/" + Option.sharedOption.getSupportLanguage() + File.separator + String.format("%08X.xmf", _contentId));
    }
    
    @Override
    public int contentId() {
        return _contentId;
    }
    
    @Override
    public int stage() {
        return _stage;
    }
    
    @Override
    public boolean nextStage(int point) {
        boolean changed = false;
        Stage stage = stageData(_stage);
        
        // Only a higher score replaces the stored one.
        if (point > stage._point) {
            stage._point = point;
            changed = true;
        }
        if (_stage > _clearedStage) {
            _clearedStage = _stage;
            changed = true;
        }
        
        if (changed) {
            // Record layout is the content id, the cleared count, then one byte per stage score;
            // the cast keeps only the low 8 bits of each point value.
            Buffer buffer = new Buffer(_clearedStage + 4 + 4);

            {
                buffer.writeInt(_contentId);
                buffer.writeLength(_clearedStage + 1);

                for(int i = 0; i <= _clearedStage ; i++) {
                    buffer.writeByte((byte)stageData(i)._point);
                }
            }
            
            buffer.writeFile(recordPath());
        }

        // On the last stage the score is still saved, but _stage stays put and false is returned.
        if (_stage < _stages.length - 1) {
            _stage++;
            return true;
        }
        return false;
    }
    
    @Override
    public Buffer mapBuffer() throws IOException {
        // Map data starts right after the stage's image inside its block.
        Stage stage = stageData(_stage);
        return Content.buffer(_contentId, 4, _basePosition + stage._offset + stage._imageLength, stage._dataLength);
    }

    @Override
    public Buffer mapBuffer(int offset, int length) throws IOException {
        Stage stage = stageData(_stage);
        // offset counts from the start of the current stage's map data.
        return Content.buffer(_contentId, 4, _basePosition + stage._offset + stage._imageLength + offset, length);
    }
    
    public Image mapImage(int stage) {
        Stage data = _stages[stage];
        Buffer buffer;
        
        // A stage with no image, or one whose read throws IOException, yields null.
        if (data._imageLength != 0) {
            try {
                buffer = Content.buffer(_contentId, 4, _basePosition + data._offset, data._imageLength);

                return new RootImage(buffer.data(), buffer.position(), buffer.remaining(), 1);
            } catch (IOException ioe) {
            }
        }
        
        return null;
    }
	
    public Stage stageData(int stage) {
        return _stages[stage];
    }

    /**
     * Next stage after the last cleared one, capped at the final stage, e.g. 5 stages with
     * _clearedStage 4 gives 4, and -1 gives 0.
     */
    public int openedStage() {
        return Math.min(_clearedStage + 1, _stages.length - 1);
    }
}
