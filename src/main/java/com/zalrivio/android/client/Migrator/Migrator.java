/*
 * Base migration step: when the bundle version is at least the stored file version, it removes the
 * "datas" resource path and then calls Content.open(); message() has no notice and returns null.
 */
package com.zalrivio.android.client.Migrator;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.igame.IO.FileSupport;

public class Migrator {
	protected int bundleVersion;
	protected int fileVersion;

	public Migrator(int bundleVersion, int fileVersion) {
		this.bundleVersion = bundleVersion;
		this.fileVersion = fileVersion;
	}

	public void execute() {
		if (bundleVersion >= fileVersion) {
			String contentPath = FileSupport.fileResourcePath("datas");
			FileSupport.removeFile(contentPath);
			
			Content.open();
		}
	}
	
	public String message() {
		return null;
	}
}
