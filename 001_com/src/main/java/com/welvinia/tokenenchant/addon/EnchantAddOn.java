/*
 * Declares an add-on whose identifier is built once, when the class loads, and then returned by
 * getID(). The constructor only passes the plugin and the custom object on to the AddOn base. The
 * static block makes the identifier by XOR-ing each character of a stored string with a key chosen
 * by its position modulo 7, then interns the result.
 */
package com.welvinia.tokenenchant.addon;

import com.welvinia.tokenenchant.api.AddOn;

import org.bukkit.plugin.Plugin;

/**
 * EnchantAddOn
 *
 * 
 */
public class EnchantAddOn extends AddOn {
    public EnchantAddOn(Plugin plugin, Object custom) {
        super(plugin, custom);
    }

    @Override
    protected String getID() {
        return addOnId;
    }

    private static final String addOnId;

    static {
        // Decodes the ID returned by getID()
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 63;
                    break;
                case 4:
                    key = 20;
                    break;
                case 5:
                    key = 50;
                    break;
                default:
                    key = 43;
                    break;
            }
            // Each character is XOR-ed with 18 and the key for its position, so the key pattern
            // repeats every seven characters.
            chars[index] = (char) (chars[index] ^ (18 ^ key));
            index++;
        } while (index < chars.length);

        addOnId = new String(chars).intern();
    }
}
