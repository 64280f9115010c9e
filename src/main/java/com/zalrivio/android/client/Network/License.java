/*
 * Keeps one shared set of login credentials, read lazily from the app-private file info.xmf.
 * Callers stage values in tryingEmail and tryingPassword; accepted() promotes them and saves or
 * deletes the file according to the static auto-login flag, and expire() drops both the shared
 * instance and the file. generateMd5 is a separate hashing helper.
 */
package com.zalrivio.android.client.Network;

import android.content.Context;

import com.zalrivio.android.client.RTS.RTSApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import junit.framework.Assert;

public class License {
    public String email;
    public String password;
    private static final String FILE_NAME = "info.xmf";
    public String tryingEmail;
    public String tryingPassword;
    private static License gLicense = null;

    /**
     * Static, so the setting survives expire() and is shared by every instance.
     */
    private static boolean isAutoLogin = true;

    /**
     * Reads an int version and then a UTF string; only version 1 with exactly two space-separated
     * tokens sets email and password, and any read failure leaves both null.
     */
    private License() {
        try {
            InputStream is = RTSApplication.sharedApplication().openFileInput(
                    FILE_NAME);
            ObjectInputStream ois = new ObjectInputStream(is);

            int version = ois.readInt();
            if (version == 1) {
            	String encryptedString = ois.readUTF();
                if (encryptedString != null && encryptedString.length() > 0) {
                	String text = encryptedString;
                    if (text != null && text.length() > 0) {
                        String[] tokens = text.split(" ");
                        if (tokens != null && tokens.length == 2) {
                        	email = tokens[0];
	                        password = tokens[1];
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static License sharedLicense() {
        // Built on the first call, and built again after expire() clears it.
        if (gLicense == null) {
            gLicense = new License();
        }
        return gLicense;
    }

    public boolean available() {
        return isAutoLogin && email != null && password != null;
    }
    
    public boolean isAutoLogin() {
        return isAutoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        License.isAutoLogin = autoLogin;
    }

    /**
     * Hashes the string's default-charset bytes and prints all 16 digest bytes as 32 uppercase hex
     * digits; %02X shows a negative byte unsigned, so 0xAB gives AB. Returns an empty string if
     * MD5 is unavailable.
     */
    public static String generateMd5(String str) {
        String retval = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());

            byte[] digest = md.digest();
            Assert.assertTrue(digest.length >= 16);
            retval = String
                    .format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                            digest[0], digest[1], digest[2], digest[3],
                            digest[4], digest[5], digest[6], digest[7],
                            digest[8], digest[9], digest[10], digest[11],
                            digest[12], digest[13], digest[14], digest[15]);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * A null email deletes the file; otherwise it writes version 1 and "email password", the
     * layout the constructor parses.
     */
    private void saveLoginInfo(String email, String password) {
        if (email == null) {
            RTSApplication.sharedApplication().deleteFile(FILE_NAME);
        } else {
            try {
                String loginInfo;
                loginInfo = String.format("%s %s", email, password);
                OutputStream os = RTSApplication.sharedApplication()
                        .openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(os);

                oos.writeInt(1);
                oos.writeUTF(loginInfo);

                oos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Each staged value replaces the current one only when it is non-null, so a null
     * tryingPassword keeps the old password.
     */
    public void accepted() {
        if (tryingEmail != null) {
            email = tryingEmail;
        }
        if (tryingPassword != null) {
            password = tryingPassword;
        }
        if (isAutoLogin) {
            saveLoginInfo(email, password);
        } else {
            RTSApplication.sharedApplication().deleteFile(FILE_NAME);
        }
    }

    /**
     * The next sharedLicense() builds a fresh instance, which finds no file and so starts with
     * null credentials.
     */
    public void expire() {
        gLicense = null;
        RTSApplication.sharedApplication().deleteFile(FILE_NAME);
    }
}
