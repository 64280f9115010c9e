/*
 * Finds the data version at startup and runs data migration when the bundled version differs from
 * the one Option last recorded. A migrator is built from the bundled version, the stored-files
 * version and the previous migrated value; it is run, its message is kept, and the bundled version
 * is recorded. Version and revision are then read from the resource file, and version is passed to
 * ExceptionHandler.
 */
package com.zalrivio.android.client.Data;

import android.util.Log;

import com.zalrivio.android.client.Migrator.DataMigrator;
import com.zalrivio.android.client.Migrator.Migrator;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.utils.ExceptionHandler;
import com.zalrivio.android.igame.view.IEngine;

import java.io.IOException;

import junit.framework.Assert;

public class VersionData {
  public static VersionData sharedData;
  
  public int    version;
  public int    revision;
  public String migrationMessage;
  
  private VersionData() {
    // version is still 0 during construction, so this block always runs.
    if (version == 0) {
      // NOTE: 번들의 datas/version.xmf에서 버전을 얻음
      int bver = -1;
      String bpath = FileSupport.bundleResourcePath("datas/version.xmf");
      if (FileSupport.resourceExists(bpath)) {
        Buffer buffer;
        try {
          buffer = new Buffer(bpath);
          bver = buffer.readShort();
        }
        catch (IOException e) {
          Assert.assertTrue(false);
        }
      }
      
      // Debug builds force 110 as the bundled version, so migration is decided against that value.
      if (IEngine.isDebuggable) bver = 110;
      
      if (!Option.sharedOption.migrated(bver)) {
        // 파일 저장소의 datas/version.xmf에서 버전을 얻음
        int fver = -1;
        String fpath = FileSupport.fileResourcePath("datas/version.xmf");
        if (FileSupport.resourceExists(fpath)) {
          Buffer buffer;
          try {
            buffer = new Buffer(fpath);
            fver = buffer.readShort();
          }
          catch (IOException e) {
            Assert.assertTrue(false);
          }
        }

        // -1 for either version means that file was absent.
        Migrator migrator = DataMigrator.getMigrator(bver, fver, Option.sharedOption.migrated);
        migrator.execute();
        migrationMessage = migrator.message();
        
        Option.sharedOption.setMigrated(bver);
      }
      else {
        migrationMessage = null;
      }
      
      Buffer buffer;
      try {
        buffer = new Buffer(FileSupport.existingResourcePath("datas/version.xmf"));
        version = buffer.readShort();
        revision = buffer.readShort();
      }
      catch (IOException e) {
        Assert.assertTrue(false);
      }

      // Debug builds report 110 whatever the file says, matching the value used for migration.
      if (IEngine.isDebuggable) version = 110;

      ExceptionHandler.setVersion(version);
    }
  }
  
  public static VersionData sharedData() {
    return sharedData;
  }
  
  public static void load() {
    if (sharedData == null) {
      Log.v("Data", "VersionData load");
      sharedData = new VersionData();
    }
  }
  
  public static void destroy() {
    Log.v("Data", "VersionData destroy");
    sharedData = null;
  }
}
