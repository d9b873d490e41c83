/*
 * Computes the MD5 digest of a string as 32 hex characters, lowercase from md5 and uppercase from
 * md5Upper.
 */
package com.taltarel.shangkeduo.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	/**
	 * MD5加密，不支持MD5时返回null
	 */
	public static String md5(String string) {
		String result = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the digest depends on it for
			// non-ASCII input.
			byte[] bytes = md5.digest(string.getBytes());
			StringBuffer sb = new StringBuffer();
			for (byte b : bytes) {
				// 把每个字节与255(16进制0xff)相与，转换为0至255之间的值
				int number = b & 255;
				// 1位的16进制数前补0
				if (number < 16) {
					// For example, byte 0x0a gives number 10 and is written as "0" then "a",
					// keeping two characters per byte.
					sb.append(0);
				}
				String str = Integer.toHexString(number);
				sb.append(str);
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * MD5加密，并将字母改为大写
	 **/
	public static String md5Upper(String string) {
		String str = Md5Utils.md5(string);
		// Passes null through when md5 failed.
		return str != null ? str.toUpperCase() : str;
	}

}
