package com.caltatec.util.encrypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.caltatec.JJDDApplication;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of the values the page stores with view.saveSData/readSData. The key is made
 * once per installation with a secure random generator and kept in the app's private
 * preferences. ECB mode is used because saveSData also encrypts the lookup key, so the same text
 * must always give the same cipher text. Cipher text is Base64 (no line breaks).
 */
public class DESCoder {

	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final String KEY_PREFS = "des_coder";
	private static final String KEY_NAME = "key";

	private static SecretKey sKey;

	public static String encrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		byte[] out = cipher.doFinal(data.getBytes("UTF-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/** Throws for null or text that was not made by encrypt with this installation's key. */
	public static String decrypt(String data) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("nothing to decrypt");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		byte[] out = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
		return new String(out, "UTF-8");
	}

	private static synchronized SecretKey getKey() throws Exception {
		if (sKey != null) {
			return sKey;
		}
		Context context = JJDDApplication.gAppContext;
		if (context == null) {
			throw new IllegalStateException("application not started");
		}
		SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY_NAME, null);
		byte[] raw;
		if (stored == null) {
			KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			generator.init(new SecureRandom());
			raw = generator.generateKey().getEncoded();
			prefs.edit().putString(KEY_NAME, Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
		} else {
			raw = Base64.decode(stored, Base64.NO_WRAP);
		}
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
		sKey = factory.generateSecret(new DESKeySpec(raw));
		return sKey;
	}
}
