/*
 * Potion-effect variant of VanillaEnchantHandler that reports itself as non-vanilla. It loads its
 * config through getConfigInstance under a key decoded once at class load. When no alias is set
 * and the state is 0, its alias falls back to the potion effect type's name.
 */
package com.welvinia.tokenenchant.enchant;

import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.remap.CacheHolder;

public class PotionEnchantHandler extends VanillaEnchantHandler {
	/**
	 * XOR keys, indexed by char position mod 7 and combined with the call's key.
	 */
	private static final int[] XOR_TABLE = {7, 46, 20, 118, 9, 88, 56};
	private static final String configKey;

	static {
		configKey = decode("", 124);
	}

	public PotionEnchantHandler(TokenEnchantAPI api, String name) throws Exception { super(api, name); }

	private static String decode(String encoded, int key) {
		char[] chars = encoded.toCharArray();
		int pos = 0;
		do {
			chars[pos] = (char) (chars[pos] ^ (key ^ XOR_TABLE[pos % 7]));
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}

	@Override
	public boolean isVanilla() { return false; }

	@Override
	protected void setConfig() {
		int state = EnchantIds.getState();
		this.KEY = configKey;
		this.config = getConfigInstance(this.plugin, this.KEY, this.getClass());
		if (state == 0) return;
		boolean flag = CacheHolder.getFlag();
		CacheHolder.setFlag(flag);
	}

	@Override
	public String getAlias() {
		int state = EnchantIds.getState();
		String alias = this.alias;
		// A non-zero state, an existing alias or a missing effect type returns the stored alias
		// unchanged.
		if (state != 0 || alias != null || this.potionEffectType == null) {
			return alias;
		}
		return this.potionEffectType.getName();
	}
}
