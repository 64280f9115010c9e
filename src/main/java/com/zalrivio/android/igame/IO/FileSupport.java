/*
 * Resolves resource paths to the app's files directory or, when a path starts with ASSETS_DOMAIN,
 * to the Android asset manager, and opens, lists, reads, writes and deletes them. Lookups prefer a
 * file on disk and fall back to the packaged asset with the same subpath. Opening retries once
 * after forcing garbage collection, finalization and ImageFinalyzer.submit. The writeFile helpers
 * delete the target when an IOException occurs and report success as a boolean.
 */
package com.zalrivio.android.igame.IO;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.igame.image.ImageFinalyzer;
import com.zalrivio.android.igame.view.IEngine;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class FileSupport {

	/**
	 * Marks a path as an asset; the prefix is stripped before the asset manager is called.
	 */
	public static final String ASSETS_DOMAIN = "assets://";
	
	public static String fileResourcePath(String subpath) {
		// Plain concatenation with no separator inserted.
		return IEngine.applicationFilesDir + subpath;
	}

	public static String bundleResourcePath(String subpath) {
		return ASSETS_DOMAIN + subpath;
	}
	
	public static void createDirectory(String fullpath) {
		File dirpath = new File(fullpath);
		if (!dirpath.exists()) {
			dirpath.mkdirs();
		}
		// Missing parent directories are created too; if the result is not writable, the assertion
		// throws.
		Assert.assertTrue(dirpath.canWrite());
	}

	public static void createSubDirectory(String fullPath, String subFile) {
		File dirpath = new File(fullPath+File.separator+subFile);
		if (!dirpath.exists()) {
			dirpath.mkdirs();
		}
		Assert.assertTrue(dirpath.canWrite());
	}

	public static boolean resourceExists(String fullpath) {
		boolean exists = false;
		// An asset counts only if openFd succeeds and reports a positive length; a disk path must
		// be a regular file.
		if (fullpath.startsWith(ASSETS_DOMAIN)) {
			Context context = IEngine.application.getApplicationContext();
			try {
				AssetFileDescriptor afd = context.getAssets().openFd(
						fullpath.substring(ASSETS_DOMAIN.length()));
				exists = afd.getLength() > 0;
				afd.close();

			} catch (IOException ignored) {
			}
		} else {
			exists = new File(fullpath).isFile();
		}
		return exists;
	}
	
	public static String existingResourcePath(String subpath) {
		// Files directory first, then assets; null when neither exists.
		String path = fileResourcePath(subpath);
		if (!resourceExists(path)) {
			path = bundleResourcePath(subpath);
			if (!resourceExists(path)) {
				path = null;
			}
		}
		return path;
	}
    
	public static InputStream resourceInputStream(String fullpath) throws IOException {
		InputStream input = null;
		int attempt = 0;
		while (attempt < 2) {
			try {
				if (fullpath.startsWith(ASSETS_DOMAIN)) {
					Context context = IEngine.application.getApplicationContext();
					input = context.getAssets().open(
							fullpath.substring(ASSETS_DOMAIN.length()));
				} else {
					input = new FileInputStream(fullpath);
				}
				return input;
			} catch (IOException e) {
				// Only one retry: a second IOException is rethrown.
				if (attempt != 0)
					throw e;
				// Frees memory and runs pending finalizers before the second attempt.
				System.gc();
				System.runFinalization();
				ImageFinalyzer.submit();
				++attempt;
			}
		}
		throw new IOException();		
	}
	

	/**
	 * Collects matching files from the language subfolder of the files directory, then adds assets
	 * from the same asset subfolder whose names were not found on disk, so disk copies take
	 * precedence. Matching is a plain suffix test on the full path. Disk entries come back as
	 * absolute paths and assets with the ASSETS_DOMAIN prefix.
	 */
	public static List<String> resourcePaths(String dirpath, String extension) {
		List<String> paths = new ArrayList<String>();
		
		List<String> names = new ArrayList<String>();
		File dir = new File(fileResourcePath(dirpath)+File.separator+Option.sharedOption.getSupportLanguage());
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				if (!file.isDirectory()) {
					String path = dir.getAbsolutePath()+File.separator+file.getName();
					if (path.endsWith(extension)) {
						paths.add(path);
						names.add(file.getName());
					}
				}
			}
		}
		
		Context context = IEngine.application.getApplicationContext();
		try {
			String[] assets = context.getAssets().list(dirpath+File.separator+Option.sharedOption.getSupportLanguage());
			if (assets != null) {
				for (String asset : assets) {
					if (!names.contains(asset)) {
						AssetFileDescriptor afd = null;
						try {
							// Only assets that openFd can open are listed; a FileNotFoundException
							// skips that entry.
							afd = context.getAssets().openFd(dirpath+File.separator+Option.sharedOption.getSupportLanguage()+File.separator+asset);	
							if (afd != null) {
								String path = ASSETS_DOMAIN+dirpath+File.separator+Option.sharedOption.getSupportLanguage()+File.separator+asset;
								if (path.endsWith(extension)) {
									paths.add(path);
								}
							}
						}
						catch (FileNotFoundException ignored) {
						}
						finally {
							if (afd != null) {
								try {
									afd.close();
								} catch (IOException ignored) {
								}
							}
						}
					}
				}
			}
		} catch (IOException ignored) {
		}

		return paths;
	}
	
	public static byte[] readResourceAsBytes(String fullpath) throws IOException {
		InputStream is = resourceInputStream(fullpath);
		// The array is sized from available() and filled by a single read call.
		byte[] data = new byte[is.available()];
		is.read(data);
		is.close();
		return data;
	}
	
	public static byte[] readResourceAsBytes(String fullpath, int offset, int _length) throws IOException {
		InputStream is = resourceInputStream(fullpath);
		is.skip(offset);
		// A _length of Integer.MAX_VALUE keeps whatever available() reports after the skip.
		int length = Math.min(is.available(), _length);
		byte[] data = new byte[length];
		is.read(data);
		is.close();
		return data;
	}

	/**
	 * Deletes recursively, children before their directory, and returns the summed sizes of
	 * deleted regular files as an int.
	 */
	public static int removeFile(String fullpath) {
		int size = 0;
		File file = new File(fullpath);
		if (file.isFile()) {
			size += file.length();
			file.delete();
		}
		else if (file.isDirectory()) {
			for (File cf : file.listFiles()) {
				size += removeFile(cf.getAbsolutePath());
			}
			file.delete();
		}
		return size;
	}
	
	public static boolean writeFile(String context, String fullpath) {
		boolean succeeded = false;
		try {
			DataOutputStream output = new DataOutputStream(new FileOutputStream(fullpath));
			try {
				// writeUTF stores a two-byte length followed by modified UTF-8.
				output.writeUTF(context);
			} finally {
				output.close();
			}
			succeeded = true;
		}
		catch (IOException ignored) {
			// Removes the partial file so a failed write leaves nothing behind.
			removeFile(fullpath);
		}
		return succeeded;
	}
	
	private static final BitmapFactory.Options options = new BitmapFactory.Options();
	static {
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}
	
	
	/**
	 * Writes length bytes of data starting at offset.
	 */
	public static boolean writeFile(byte[] data, int offset, int length, String fullpath) {
		boolean succeeded = false;
		try {
			DataOutputStream output = new DataOutputStream(new FileOutputStream(fullpath));
			try {
				output.write(data, offset, length);
			} finally {
				output.close();
			}
			succeeded = true;
		}
		catch (IOException ignored) {
			removeFile(fullpath);
		}
		return succeeded;
	}
	
	public static boolean writeFile(byte[] data, String fullpath) {
		boolean succeeded = false;
		try {
			DataOutputStream output = new DataOutputStream(new FileOutputStream(fullpath));
			try {
				output.write(data);
			} finally {
				output.close();
			}
			succeeded = true;
		}
		catch (IOException ignored) {
			removeFile(fullpath);
		}
		return succeeded;
	}	
	

}
