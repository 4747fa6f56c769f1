/*
 * Splash and lingering potion variants, with one static key shared by the enum as a whole rather
 * than held per constant.
 */
package com.welvinia.tokenenchant.core.impl.potion;

/**
 * The kinds of potion item.
 */
public class PotionKind {

	public enum Variant {
		SPLASH, LINGERING;

		private static String key = "";

		public static String getKey() {
			return key;
		}

		public static void setKey(String key) {
			Variant.key = key;
		}
	}
}
