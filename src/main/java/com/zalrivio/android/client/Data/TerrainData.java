/*
 * Loads the terrain graphics for one tileset from a packed resource file into a single shared
 * instance. The file is read in a fixed order: a pattern image, then an array of pattern frame
 * rectangles, then a tile image, and the constructor must keep that order. load does nothing while
 * an instance exists, so switching tileset requires destroy first.
 */
package com.zalrivio.android.client.Data;

import android.test.AssertionFailedError;
import android.util.Log;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.ImageFinalyzer;

import java.io.IOException;

public class TerrainData {
  final public static int TILE_IMAGE_COLUMN_COUNT = 32;
  final public static int TERRAIN_SIZE = TILE_IMAGE_COLUMN_COUNT;

  public Image              patternImage;
  public PatternFrame       patternImageFrames[];
  public Image              tileImage;
  
  public static TerrainData sharedData = null;
  
  public class PatternFrame {
    public int x;
    public int y;
    public int width;
    public int height;
  }
  
  Buffer.ReadArrayEntry<PatternFrame> readPatternFrame = new Buffer.ReadArrayEntry<PatternFrame>() {
    // Each frame is four consecutive shorts: x, y, width, height.
    public PatternFrame read(Buffer buffer, Object param, int[] indices) {
      PatternFrame frame = new PatternFrame();
      frame.x = buffer.readShort();
      frame.y = buffer.readShort();
      frame.width = buffer.readShort();
      frame.height = buffer.readShort();
      return frame;
    }
  };
  
  public static TerrainData sharedData() {
    return sharedData;
  }
  
  public static void load(int tileset) {
    if (sharedData == null) {
      Log.v("Data", "TerrainData load");
      sharedData = new TerrainData(tileset);
    }
  }
  
  public static void destroy() {
    Log.v("Data", "TerrainData destroy");
    sharedData = null;
    // Garbage collection and finalization run after the last reference is dropped and before
    // ImageFinalyzer.submit.
    System.gc();
    System.runFinalization();
    ImageFinalyzer.submit();
  }
  
  public TerrainData(int tileset) {
    Buffer buffer;
    try {
      // Tileset 5 resolves to "exdatas/terrain[005].xmf". An unreadable file throws
      // AssertionFailedError rather than leaving a partial object.
      buffer = new Buffer(FileSupport.existingResourcePath(String.format("exdatas/terrain[%03d].xmf", tileset)));
    }
    catch (IOException e) {
      throw new AssertionFailedError();
    }
    
    patternImage = buffer.readRootImage();
    patternImageFrames = buffer.readObject1D(readPatternFrame, null);
    tileImage = buffer.readRootImage();
  }
}
