/*
 * Holds static settings shared by every caller: a debug flag toggled by setDebug, an int array
 * buffer replaceable through setBuffer, and a logger created by Loggers from a decoded name.
 */
package com.welvinia.tokenenchant.core;

import com.welvinia.tokenenchant.logging.Loggers;

import java.util.logging.Logger;

public class CoreSettings {

	// indicate if we can log debug info.
	public static boolean debug = false;

	private static int[] buffer;
	static {
		if (getBuffer() == null) {
			// Runs at class load, before any setter is called, so the buffer starts with four
			// zeroed slots.
			setBuffer(new int[4]);
		}
	}

	public static Logger logger = Loggers.createLogger(decode(""));

	// Decodes an obfuscated string constant.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 31;
					break;
				case 4:
					key = 111;
					break;
				case 5:
					key = 76;
					break;
				default:
					key = 104;
					break;
			}
			// Each char is XORed with 30 combined with a key chosen by its index modulo 7.
			chars[i] = (char) (chars[i] ^ (30 ^ key));
		}
		return new String(chars).intern();
	}

	public static void setDebug(boolean v) {
		debug = v;
	}

	public static void setBuffer(int[] buffer) {
		CoreSettings.buffer = buffer;
	}

	public static int[] getBuffer() {
		return buffer;

	}

}
