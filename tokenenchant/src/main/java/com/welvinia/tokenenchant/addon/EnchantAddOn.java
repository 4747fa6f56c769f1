/*
 * An add-on that hands its owning plugin and configuration to AddOn and reports a fixed id. The id
 * is built once, in the static block, by XOR-ing each character of a string literal with a key
 * that repeats every seven positions, and the result is interned.
 */
package com.welvinia.tokenenchant.addon;

import com.welvinia.tokenenchant.api.AddOn;

import org.bukkit.plugin.Plugin;

public class EnchantAddOn
    extends AddOn {
    
    private static final String addOnId;
    
    // Decodes the add-on id.
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            // Each character is XORed with 103 combined with the positional key, so the same
            // position always uses the same mask.
            chars[index] = (char) (chars[index] ^ (103 ^ keyFor(index)));
            index++;
        }
        addOnId = new String(chars).intern();
    }
    
    /**
     * Picks one of seven fixed keys by index modulo 7; for example, index 9 gives 9 % 7 = 2, which
     * returns 80.
     */
    private static int keyFor(int index) {
        switch (index % 7) {
            case 0:
                return 17;
            case 1:
                return 47;
            case 2:
                return 80;
            case 3:
                return 124;
            case 4:
                return 118;
            case 5:
                return 53;
            default:
                return 114;
        }
    }
    
    public EnchantAddOn(Plugin owner, Object config) {
        super(owner, config);
    }
    
    @Override
    protected String getID() {
        return addOnId;
    }
    
}
