/*
 * Gives a command a name decoded once at class load; apart from that name, it behaves as
 * EnchantCommand.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

class LabelCommand extends EnchantCommand {
	private static final String label;

	static {
		// Decode the obfuscated label
		int[] mask = {17, 29, 92, 55, 86, 104, 19};
		char[] chars = "".toCharArray();
		int i = 0;
		do {
			// Each character is XORed with 69 and with the mask entry at index i % 7.
			chars[i] = (char) (chars[i] ^ (69 ^ mask[i % 7]));
		} while (++i < chars.length);
		label = new String(chars).intern();
	}

	public LabelCommand(TokenEnchant plugin) {
		super(plugin);
	}

	@Override
	protected String getName() {
		// The name is always returned in lowercase, whatever case the decoded characters have.
		return label.toLowerCase();
	}
}
