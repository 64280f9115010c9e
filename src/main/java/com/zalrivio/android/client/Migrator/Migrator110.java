/*
 * Runs the base step, then deletes the language subfolder of seven content folders and four
 * save-slot files under a "Genesis" folder on external storage when it is mounted, or under the
 * internal files directory otherwise. A notice for message() is kept when anything was cleared; an
 * exception ends the run silently, leaving the notice null if it was not yet set.
 */
package com.zalrivio.android.client.Migrator;

import android.os.Environment;

import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.view.IEngine;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Migrator110 extends Migrator {
	private String message = null;

	public Migrator110(int bundleVersion, int fileVersion) {
		super(bundleVersion, fileVersion);
	}

	@Override
	public void execute() {
		super.execute();
		try {
			boolean needClearCaches = false;
			String filesDirectory;
			// Requires exactly MEDIA_MOUNTED, so a read-only mount falls back to internal storage.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				filesDirectory = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + File.separator + "Genesis" + File.separator;
			} else {
				filesDirectory = IEngine.application.getFilesDir() + File.separator;
			}

			List<String> dirpaths = Arrays.asList("thumbnails", "pictures",
					"replays", "maps", "campaigns", "emblems", "datas");
			for (String it : dirpaths) {
				File emblemFileDirectory = new File(filesDirectory + it);
				// The flag is set whenever the parent folder exists, even when its language
				// subfolder does not.
				if (emblemFileDirectory.exists()) {
					FileSupport.removeFile(emblemFileDirectory
							.getAbsolutePath()
							+ File.separator
							+ Option.sharedOption.getSupportLanguage());
					needClearCaches = true;
				}
			}

			for (int i = 0; i < 4; ++i) {
				String slotFile = filesDirectory
						+ String.format("save[%d].xmf", i);
				long length = FileSupport.removeFile(slotFile);
				if (length > 0) {
					needClearCaches = true;
				}
			}
			if (needClearCaches) {
				message = "For versions compatibility, some of the data has been cleanup or deleted.";
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String message() {
		return message;
	}

}
