/*
 * Keeps the player's settings in one shared instance, created through sharedOption and stored in a
 * private app file. The constructor first fills defaults with init, then reads the file. It keeps
 * the values only if the leading number equals VERSION and the whole read succeeds; otherwise init
 * runs again. Most setters change memory only, and setMigrated saves at once, so callers must call
 * save for other changes to last. Loading and saving both pass touchSensitivity to IEngine, so the
 * engine matches the stored value.
 */
package com.zalrivio.android.client.Data;

import android.content.Context;
import android.os.Build;

import com.zalrivio.android.client.RTS.RTSApplication;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.view.IEngine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Option {
  final public static int VERSION = 100;
  
  public static Option     sharedOption = new Option();
  
  public boolean           testEnabled;
  public int               bgmVolume;
  public int               effectVolume;
  public int               touchSensitivity;
  public boolean           vibrationEnabled;
  public int               migrated;
  /**
   * The constructor gives indexes 0 to 2 an empty list each, and the load and save loops both
   * assume exactly three.
   */
  public List<Integer>     ladderExcludedMaps[] = new ArrayList[3];
  public int               ladderRace;
  public int               ladderMode;
  public String            peerName;
  public byte              c2dmStatus;
  public String            pushAuthToken;
  public String            gameServerHost;
  public int               gameServerPort;
  public int               lastServerNewsId;
  public boolean           campaignChecked;
  public String            supportLanguage;
  
  final public static int  C2DM_STATUS_INIT = -1;
  final public static int  C2DM_STATUS_NEED_GOOGLE_LOGIN = 0;
  final public static int  C2DM_STATUS_DONT_REGISTER = 1;
  final public static int  C2DM_STATUS_REGISTERED = 2;
  
  final private static String FILE_NAME = "option.xmf";
  
  private Option() {
    int i;
    for (i = 0; i < 3; i++) {
      ladderExcludedMaps[i] = new ArrayList<Integer>(31);
    }
    
    init();
    
    boolean success = false;
    
    InputStream is = null;
    try {
      is = RTSApplication.sharedApplication().openFileInput(Option.FILE_NAME);
      ObjectInputStream ois = new ObjectInputStream(is);
      // Reads must follow the exact order and types that save writes. Changing one side without
      // the other, and without VERSION, shifts every later value.
      if (ois.readInt() == VERSION) {
        // Byte-sized fields are written with writeByte and read back as signed bytes, so only 0 to
        // 127 round-trip: 200 would come back as -56.
        bgmVolume = (int)ois.readByte();
        effectVolume = (int)ois.readByte();
        touchSensitivity = (int)ois.readByte();
        vibrationEnabled = ois.readBoolean();
        ladderRace = ois.readInt();
        ladderMode = ois.readInt();
        for (i = 0; i < 3; i++) {
          @SuppressWarnings("unchecked")
          List<Integer> excludedMaps = (List<Integer>)ois.readObject();
          // A null or empty stored list keeps the fresh empty one, so the loader never puts null
          // into the array.
          if (excludedMaps != null && excludedMaps.size() > 0) {
            ladderExcludedMaps[i] = excludedMaps;
          }
        }
        peerName = (String)ois.readObject();
        c2dmStatus = ois.readByte();
        pushAuthToken = (String)ois.readObject();
        migrated = (int)ois.readByte();
        gameServerHost = (String)ois.readObject();
        gameServerPort = ois.readInt();
        lastServerNewsId = ois.readInt();
        campaignChecked = ois.readBoolean();
        supportLanguage = (String)ois.readObject();
        ois.close();
        
        success = true;
      }
    }
    catch (FileNotFoundException e) {
    }
    catch (ClassNotFoundException e) {
    }
    catch (IOException e) {
    }
    finally {
      if (is != null) {
        try { is.close(); } catch (IOException e) { }
      }
    }
    
    // A failed or mismatched read runs init again, over any fields it covers that were partly
    // read. On success IEngine gets the loaded sensitivity, which init would otherwise have sent
    // through resetTouchSensitivity.
    if (!success) init();
    
    else IEngine.setTouchSensitivity(touchSensitivity);
  }
  
  /**
   * Leaves migrated, lastServerNewsId, campaignChecked, testEnabled and the exclusion lists
   * untouched.
   */
  private void init() {
    bgmVolume = 50;
    effectVolume = 50;
    vibrationEnabled = true;
    resetTouchSensitivity();
    ladderRace = -1;
    ladderMode = 0;
    peerName = "";
    c2dmStatus = C2DM_STATUS_INIT;
    pushAuthToken = "";
    gameServerHost = null;
    gameServerPort = 0;
    supportLanguage = "en";
    
    Sound.sharedSound.bgmVolumeChanged();
  }
  
  /**
   * Saves at once, unlike the other setters, so the recorded migration lasts.
   */
  public void setMigrated(int version) {
    migrated = version;
    save();
  }
  
  /**
   * Not written by save. If game data is already loaded, it is destroyed and reloaded to pick up
   * the flag.
   */
  public void setTestEnabled(boolean testEnabled) {
    this.testEnabled = testEnabled;
    if (BaseData.sharedData != null) {
      BaseData.destroy();
      BaseData.load();
    }
  }
  
  public void setBGMVolume(int volume) {
    bgmVolume = volume;
    Sound.sharedSound.bgmVolumeChanged();
  }
  
  public void setEffectVolume(int volume) {
    effectVolume = volume;
  }
  
  public void setTouchSensitivity(int touchSensitivity) {
    this.touchSensitivity = touchSensitivity;
  }
  
  public void setVibrationEnabled(boolean vibrationEnabled) {
    this.vibrationEnabled = vibrationEnabled;
  }
  
  public void setPushNotiEnbled(boolean pushNotiEnabled) {
    // Only REGISTERED or DONT_REGISTER can result here.
    c2dmStatus = (byte)(pushNotiEnabled ? C2DM_STATUS_REGISTERED : C2DM_STATUS_DONT_REGISTER);
  }

  public void setPushAuthToken(String pushAuthToken) {
    this.pushAuthToken = pushAuthToken;
  }
  public boolean pushNotiEnabled() {
    return (c2dmStatus == C2DM_STATUS_REGISTERED);
  }
  
  public void setGameServer(String host, int port) {
    gameServerHost = host;
    gameServerPort = port;
  }
  
  /**
   * Starts at 30 and uses 60 when Build.MODEL contains any listed string anywhere, so extra
   * characters before or after it still match. The value goes to IEngine immediately.
   */
  public void resetTouchSensitivity() {
    String[] highSensitiveModels = new String[] {
        "IM-A",
        "LG-LU",
        "LG-SU",
        "LG-KU",
        "A9191",
        "SHW-M290",
        "Nexus S",
        "Desire HD"
    };
    
    touchSensitivity = 30;
    for (String model : highSensitiveModels) {
      if (android.os.Build.MODEL.indexOf(model) >= 0) {
        touchSensitivity = 60;
        break;
      }
    }
    IEngine.setTouchSensitivity(touchSensitivity);
  }
  
  public boolean migrated(int version) {
    return migrated == version;
  }
  
  public void save() {
    OutputStream os = null;
    try {
      // The whole file is rewritten on each save.
      os = RTSApplication.sharedApplication().openFileOutput(Option.FILE_NAME, Context.MODE_PRIVATE);
      ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeInt(Option.VERSION);
      oos.writeByte(bgmVolume);
      oos.writeByte(effectVolume);
      oos.writeByte(touchSensitivity);
      oos.writeBoolean(vibrationEnabled);
      oos.writeInt(ladderRace);
      oos.writeInt(ladderMode);
      for (int i = 0; i < 3; i++) {
        oos.writeObject(ladderExcludedMaps[i]);
      }
      oos.writeObject(peerName);
      oos.writeByte(c2dmStatus);
      oos.writeObject(pushAuthToken);
      oos.writeByte(migrated);
      oos.writeObject(gameServerHost);
      oos.writeInt(gameServerPort);
      oos.writeInt(lastServerNewsId);
      oos.writeBoolean(campaignChecked);
      oos.writeObject(supportLanguage);
      oos.close();
    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e) {
    }
    finally {
      if (os != null) {
        try { os.close(); } catch (IOException e) { }
      }
    }
    // Runs even when writing failed, keeping the engine matched to the value in memory.
    IEngine.setTouchSensitivity(touchSensitivity);
  }
  
  /**
   * Deleting, resetting and saving leaves a file with init's defaults plus the fields init doesn't
   * reset.
   */
  public void clear() {
    RTSApplication.sharedApplication().deleteFile(Option.FILE_NAME);
    init();
    save();
  }
  
  public void setSupportLanguage(String language) {
    supportLanguage = language;
  }
  
  public String getSupportLanguage() {
    return supportLanguage;
  }
}
