/*
 * Handles an enchantment tied to a potion effect, reusing the vanilla handler but reporting itself
 * as non-vanilla. A config key decoded once in the static block is applied in setConfig, and
 * getAlias can fall back to the effect type's name.
 */
package com.welvinia.tokenenchant.registry;

import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.lib.core.nms.mapping.MappingEntry;

public class PotionEnchantHandler extends VanillaEnchantHandler {

    /**
     * Decoded with the seven-position cycling XOR and key 5, then interned.
     */
    private static final String configKey;

    static {
        char[] cArray = "".toCharArray();
        int n12 = 0;
        while (n12 < cArray.length) {
            int n10;
            switch (n12 % 7) {
                case 0: {
                    n10 = 14;
                    break;
                }
                case 1: {
                    n10 = 92;
                    break;
                }
                case 2: {
                    n10 = 56;
                    break;
                }
                case 3: {
                    n10 = 86;
                    break;
                }
                case 4: {
                    n10 = 87;
                    break;
                }
                case 5: {
                    n10 = 115;
                    break;
                }
                default: {
                    n10 = 47;
                }
            }
            cArray[n12] = (char)(cArray[n12] ^ (5 ^ n10));
            ++n12;
        }
        configKey = new String(cArray).intern();
    }

    public PotionEnchantHandler(TokenEnchantAPI api, String name) throws Exception {
        super(api, name);
    }

    @Override
    public boolean isVanilla() {
        return false;
    }

    @Override
    protected void setConfig() {
        final boolean enabled = EnchantIdStore.getEnabled();
        // KEY is set before getConfigInstance receives it, though the inherited override ignores
        // it and returns the plugin's main configuration.
        KEY = configKey;
        config = getConfigInstance(plugin, KEY, this.getClass());
        if(enabled) MappingEntry.resolveAll(new MappingEntry[4]);
    }

    @Override
    public String getAlias() {
        final boolean enabled = EnchantIdStore.getEnabled();
        // When the store is disabled, a null alias falls back to the potion effect type's name,
        // and stays null if no effect type is set.
        return enabled ? alias
                : alias != null ? alias : potionEffectType != null ? potionEffectType.getName() : alias;
    }
}
