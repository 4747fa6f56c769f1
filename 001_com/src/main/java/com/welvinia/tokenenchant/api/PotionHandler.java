/*
 * Enchant handler base for potion effects that loads its configuration under its own key and
 * reports itself as not instant. The key is built once in the static initializer, then assigned in
 * setConfig before the configuration is fetched through getConfigInstance.
 */
package com.welvinia.tokenenchant.api;

public abstract class PotionHandler extends EnchantHandler {
    private static final String configKey;

    static {
        final String encoded = "";
        char[] arr = encoded.toCharArray();
        // Each character is XORed with 108 ^ mask, with the mask cycling through seven values by
        // index.
        int i = 0;
        do {
            final int mask;
            switch (i % 7) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 112;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 3;
                    break;
                case 4:
                    mask = 12;
                    break;
                case 5:
                    mask = 17;
                    break;
                default:
                    mask = 111;
                    break;
            }
            arr[i] = (char) (arr[i] ^ (108 ^ mask));
            i++;
        } while (i < arr.length);
        configKey = new String(arr).intern();
    }

    public PotionHandler(final TokenEnchantAPI plugin) throws InvalidTokenEnchantException {
        super(plugin);
    }

    @Override
    protected void setConfig() {
        // KEY has to be set first, because getConfigInstance receives it as the section key.
        KEY = PotionHandler.configKey;
        config = getConfigInstance(plugin, KEY, this.getClass());
    }

    @Override
    public boolean isInstant() {
        // Every potion handler reports false here.
        return false;
    }
}
