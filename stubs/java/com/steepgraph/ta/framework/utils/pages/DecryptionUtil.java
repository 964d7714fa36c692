package com.steepgraph.ta.framework.utils.pages;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the test-automation framework's password decryption: a stored password is
 * Base64 of AES/ECB/PKCS5Padding ciphertext under the 16-character setting encryption.key.
 */
public class DecryptionUtil {

	/**
	 * Returns the plain text of a stored password
	 */
	public static String decrypt(String encrypted) throws Exception {
		String key = PropertyUtil.newInstance().getProperty("encryption.key");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}
}
