package com.zalrivio.android.client.RTS;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Network.AES256Crypto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {
	
	/**
	 * One printf conversion: "%%", or an optional "n$" position, flags, width and precision, an
	 * optional C length modifier and the conversion character.
	 */
	private static final Pattern FORMAT = Pattern.compile("%(?:%|(\\d+\\$)?([-+ 0#]*\\d*(?:\\.\\d+)?)(?:ll|l|h|q|z)?([a-zA-Z@]))");
	
	/**
	 * Turns format strings written for iOS into java.util.Formatter ones: %@ becomes %s, %i and %u
	 * become %d, and C length modifiers (%ld, %lld, %hd...) are dropped. %% and the engine's
	 * \A, \C and \F escapes are kept. Null arrays and entries stay null.
	 */
	public static String[] stringsFromIPhoneResource(String[] strings) {
		if (strings == null) {
			return null;
		}
		
		String[] result = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] == null) {
				continue;
			}
			Matcher m = FORMAT.matcher(strings[i]);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String conversion = m.group(3);
				if (conversion == null) {
					continue;
				}
				char c = conversion.charAt(0);
				if (c == '@') {
					c = 's';
				}
				else if (c == 'i' || c == 'u') {
					c = 'd';
				}
				String position = m.group(1) != null ? m.group(1) : "";
				m.appendReplacement(sb, Matcher.quoteReplacement("%" + position + m.group(2) + c));
			}
			m.appendTail(sb);
			result[i] = sb.toString();
		}
		return result;
	}
	
	/**
	 * Scales the bitmap to exactly width x height.
	 */
	public static Bitmap compressBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
	
	/**
	 * The phone number, encrypted with BaseData's key, or null when it is not available.
	 */
	public static String getEncryptedMDN() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) RTSApplication.sharedApplication().getSystemService(Context.TELEPHONY_SERVICE);
			String mdn = telephonyManager.getLine1Number();
			if (mdn == null || mdn.length() == 0) {
				return null;
			}
			return new AES256Crypto(BaseData.sharedData.secretkey).encrypt(mdn);
		}
		catch (Exception e) {
			return null;
		}
	}
}
