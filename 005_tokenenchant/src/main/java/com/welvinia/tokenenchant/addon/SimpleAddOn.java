package com.welvinia.tokenenchant.addon;

import com.welvinia.tokenenchant.api.AddOn;

import org.bukkit.plugin.Plugin;

/**
 * Simple extendable class for AddOn design for TokenEnchant (for when nothing
 * is needed)
 *
 */
public class SimpleAddOn extends AddOn {
	private static final String addOnId;

	/**
	 * Instantiates a new simple add on.
	 *
	 * @param plugin
	 *            the plugin
	 * @param object
	 *            the object
	 */
	public SimpleAddOn(final Plugin plugin, final Object object) {
		super(plugin, object);
	}

	@Override
	protected String getID() {
		return addOnId;
	}

	static {
		String encoded = "";

		char[] charArray = encoded.toCharArray();
		int index = 0;

		// decode the identifier, one rotating key per position
		do {
			final int key;
			switch (index % 7) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 3;
				break;
			case 2:
				key = 127;
				break;
			case 3:
				key = 36;
				break;
			case 4:
				key = 29;
				break;
			case 5:
				key = 123;
				break;
			default:
				key = 82;
				break;
			}
			charArray[index] = (char) (charArray[index] ^ (78 ^ key));
			index++;
		} while (index < charArray.length);

		addOnId = new String(charArray).intern();
	}
}
