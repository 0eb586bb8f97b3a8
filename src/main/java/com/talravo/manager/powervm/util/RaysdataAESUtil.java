/*
 * Encrypts and decrypts short strings with AES in ECB mode with PKCS5 padding, producing and
 * consuming Base64 text. Both directions call getKey, which derives the key from a SHA1PRNG seeded
 * with a fixed byte array, so every call yields the same key and a value encrypted in one run
 * decrypts in another.
 */
package com.talravo.manager.powervm.util;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class RaysdataAESUtil {
	
	/**
	 * Setting the seed before the generator draws any bytes makes SHA1PRNG deterministic, so the
	 * 128-bit key is identical on each call. The Base64 encode and decode pair leaves the key
	 * bytes unchanged. Any failure is printed and null is returned.
	 */
	public static Key getKey() {
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
			// 加盐，增加熵 (placeholder seed)
			secureRandom.setSeed(new byte[] { 0x43, 0x48, 0x41, 0x4e, 0x47, 0x45, 0x5f, 0x4d, 0x45 });
			keyGenerator.init(128, secureRandom);
			SecretKey secretKey = keyGenerator.generateKey();
			byte[] initKey = secretKey.getEncoded();
			byte[] keyBytes = Base64.decodeBase64(Base64.encodeBase64String(initKey));
			return new SecretKeySpec(keyBytes, "AES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String encrypt(String content) {
		// Blank input and any cipher failure both yield "", so callers cannot tell an empty
		// password from a failed encryption.
		if(StringUtils.isBlank(content))return "";
		String enStr = "";
		byte[] result = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey());
			result = cipher.doFinal(content.getBytes("utf-8"));
			enStr = Base64.encodeBase64String(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enStr;
	}

	public static String desrypt(String content) {
		// Null or input shorter than 16 characters returns "" without decrypting; if decryption
		// throws, the input is returned unchanged.
		if(content ==null|| content.length()<16)return "";
		byte[] result = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey());
			result = cipher.doFinal(Base64.decodeBase64(content));
			return new String(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	public static void main(String[] args) {
		// Prints an encryption and a decryption for manual checking.
		System.out.println(encrypt("MyPass1!"));
		System.out.println(desrypt("IrpSH3DASqX+uyGNx3FT2A=="));
	}
}
