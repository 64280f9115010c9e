package com.zalrivio.android.client.Data;

import android.util.Log;

import com.zalrivio.android.client.RTS.Utilities;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.ImageFinalyzer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Font;

import java.io.IOException;

import android.test.AssertionFailedError;

/**
 * The common data every screen shares: images, strings, links, races, player colours, fonts, the
 * central server's address and the key of the reward file. All of it is read from
 * datas/base_de.xmf or datas/base_en.xmf, in the order of the reads in the constructor.
 */
public class BaseData {
	
	/**
	 * Null until load() runs, and null again after destroy().
	 */
	public static BaseData sharedData = null;
	
	public Image[] images;
	public String[] messages;
	public String[] urls;
	/**
	 * Index 0 is the random race, so race id r is at r + 1.
	 */
	public String[] races;
	public Color[] colors;
	public Font smallFont;
	public Font largeFont;
	public Font largestFont;
	/**
	 * The live server, or the test server when Option.testEnabled was set at load time.
	 */
	public String serverName;
	public int serverPort;
	public String secretkey;
	
	private BaseData() {
		
		Buffer buf = null;
		
		try {
			// Only "de" gets its own file. Every other language falls back to the English file.
			if (Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de")) {
				buf = new Buffer(FileSupport.existingResourcePath("datas/base_de.xmf"));
			}
			else {
				buf = new Buffer(FileSupport.existingResourcePath("datas/base_en.xmf"));
			}
		} catch (IOException e) {
			throw new AssertionFailedError();
		}
		
		// The read order must match the order of the sections in the file.
		Image rootImg = buf.readRootImage();
		images = buf.readDerivedImage1D(rootImg);
		messages = Utilities.stringsFromIPhoneResource(buf.readString1D());
		urls = buf.readString1D();
		races = buf.readString1D();
		colors = buf.readObject1D(Color.readColor, null);
		smallFont = new Font(buf.readShort());
		largeFont = new Font(buf.readShort());
		largestFont = new Font(buf.readShort());
		
		// The file holds the live server and then the test server.
		String liveName = buf.readString();
		int livePort = buf.readInt();
		String testName = buf.readString();
		int testPort = buf.readInt();
		if (Option.sharedOption.testEnabled) {
			serverName = testName;
			serverPort = testPort;
		}
		else {
			serverName = liveName;
			serverPort = livePort;
		}
		
		secretkey = buf.readString();
	}
	
	/**
	 * Does nothing while the data is loaded.
	 */
	public static void load() {
		if (sharedData == null) {
			Log.v("Data", "BaseData load");
			sharedData = new BaseData();
		}
	}
	
	public static void destroy() {
		Log.v("Data", "BaseData destroy");
		sharedData = null;
		System.gc();
		System.runFinalization();
		ImageFinalyzer.submit();
	}
}
