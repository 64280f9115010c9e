package com.zalrivio.android.client.RTS;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalrivio.android.igame.utils.ExceptionHandler;
import com.zalrivio.android.igame.utils.LogUtil;
import com.zalrivio.android.igame.utils.UIThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.UUID;

import junit.framework.Assert;

public class RTSApplication extends Application {

	protected static final String MACHINE_ID_FILE = "machine_id.dat";
	private static final String APPLICATION_PREFIX_PACKAGE = "RTS";
	private static RTSApplication gApplication = null;
	private String machineId;
	
	public RTSApplication() {
		super();
		gApplication = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		UIThread.initializeHandler();
		ExceptionHandler.initialize("efStore");
		
		// The id derived from the device must match the stored one, if it can be derived at all.
		String gUID = machineId();
		String machineId = restoreOrCreateMachineId();
		Assert.assertTrue(gUID == null || gUID.equals(machineId));
		this.machineId = machineId;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

	}

	// Return the stored MachineId, or create and store a new one if it can not be read.
	protected String restoreOrCreateMachineId() {
		String id = null;
		
		try {
			id = restoreMachineId();
		}
		catch (IOException e) {
			Log.v("AppStudio", "Error restoring MachineId", e);
			id = createAndStoreMachineId();
		}
		
		return id;
	}
	
	// Return the MachineId restored by reading the machine id file.
	protected String restoreMachineId() throws IOException
	{
		File machine_file = new File(sharedApplication().getFilesDir() + File.separator + MACHINE_ID_FILE);
		if(!machine_file.exists()) {
			throw new IOException("not found");
		}

		DataInputStream in = new DataInputStream(this.openFileInput(MACHINE_ID_FILE));
		try {
			return in.readUTF();
		}
		finally {
			in.close();
		}
	}
	
	// Generate a MachineId using the currently available methods, store that value to disk,
	// and return the generated machine Id.
	protected String createAndStoreMachineId() {
		String id = generateMachineId();
		try {
			DataOutputStream out = new DataOutputStream(openFileOutput(MACHINE_ID_FILE, 0));
			try {
				out.writeUTF(id);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			Log.e("AppPublisher", "Error storing MachineId", e);
		}
		return id;
	}

	// Delete the legacy account and unique id files.
	protected void clearLegacyMachineId(Context context) {
		context.deleteFile("uniqueid.dat");
		context.deleteFile("account.dat");
	}
	
	// Return the passed 4 bit value as a hex character
	protected final char toHexChar(int c) {

		c &= 0x0f;

		if (c >= 0 && c <= 9) {
			return (char)('0'+c);
		}
		else if (c >= 10 && c <=15) {
			return (char)('A'+c-10);
		}
		else {
			return '?';
		}
	}

	protected String createMachineIdAppPrefix() {
		return APPLICATION_PREFIX_PACKAGE;
	}

	// Return an assumed unique identifier using only the device identifier, or null if
	// the identifier can not be determined.
	private String machineId() {
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		try {
			if (telephonyManager != null) {
				String id = telephonyManager.getDeviceId();
				if (id == null) {
					throw new UnsupportedOperationException();
				}

				// MD5 of the prefixed device id, written as upper case hex.
				String macId = String.format("%sIMEI#:%s", this.createMachineIdAppPrefix(), id);
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(macId.getBytes());
				StringBuffer b = new StringBuffer();
				byte[] bytes = md.digest();
				for(int i=0; i<bytes.length; i++) {
					b.append(this.toHexChar(bytes[i]>>4)).append(this.toHexChar(bytes[i]));
				}
				return b.toString();
			}
		}
		catch (UnsupportedOperationException e) {
			Log.w("AppPublisher", "Unable to generate UUID from device ID", e);
		}
		catch (NoSuchAlgorithmException e) {
			Log.w("AppPublisher", "Unable to generate UUID with MD5", e);
		}
		return null;
	}

	protected String generateMachineId() {
		String id = machineId();
		if (id == null) {
			Log.v("AppPublisher", "TelephonyManager or digest not found, using random UUID");
			id = UUID.randomUUID().toString();
		}
		return id;
	}
	
	public static RTSApplication sharedApplication() {
		return gApplication;
	}
	
	public String getMachineId() {
		return this.machineId;
	}

	private String getNumber(){
		String versionNumber = "0.0.1";
		try {
		versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.common(false, "DEVLOG", "Version Number:::"+e.getMessage());
		}
		return versionNumber;
	}
	
	public String[] versionTokenSeperator(String _data) {
		
		StringTokenizer st = new StringTokenizer(_data, ".");
		
		String[] tokens = new String[st.countTokens()];
		
		int i = 0;
		
		while(st.hasMoreTokens()) {
			tokens[i] = st.nextToken().trim();
			i++;
		}
		
		return tokens;
	}
	
	public int getContentsVersionNumber() {
		
		String[] num = versionTokenSeperator(getNumber());
		
		String temp = num[0]+num[1]+num[2];
		return Integer.parseInt(temp);
	}
	
	public int getVersionCode() {
		
		int codeVersion = 0;
			
		try {
			codeVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.common(false, "DEVLOG", "Version Number:::"+e.getMessage());
		}
		
		return codeVersion;
	}
	
	
}
