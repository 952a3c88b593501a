package com.melrorix.sharif;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (Rijndael with 16-byte blocks) on one block at a time, through the JDK's cipher.
 */
public class Rijndael {
	private Cipher cipher;

	/**
	 * @param key       the key bytes
	 * @param keyBits   the key length in bits
	 * @param direction 1 to encrypt, 2 to decrypt
	 */
	public void makeKey(byte[] key, int keyBits, int direction) {
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(direction == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, 0, keyBits / 8, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void encrypt(byte[] in, byte[] out) {
		block(in, out);
	}

	public void decrypt(byte[] in, byte[] out) {
		block(in, out);
	}

	private void block(byte[] in, byte[] out) {
		try {
			cipher.doFinal(in, 0, 16, out, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
