package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class AliasConfig {
    private static final String[] lookupKeys;
    private TokenEnchant plugin;
    private ConfigurationSection configSection;
    private Map<String, String> aliases = new HashMap<>();
    private static String[] cachedStrings;
    
    public AliasConfig(TokenEnchant plugin) {
        this.plugin = plugin;
        this.reload();
    }
    
    public void reload() {
        String[] cachedStrings = getCachedStrings();
        try {
            if (cachedStrings == null && this.aliases != null) {
                this.aliases.clear();
            } else {
                this.aliases = new HashMap<>();
            }
            this.configSection = this.plugin.getConfig().getConfigurationSection(lookupKeys[3]);
            ConfigurationSection section = this.configSection;
            if (cachedStrings == null && section == null) {
                return;
            }
            // Each entry maps to itself, and each of its listed aliases maps to the entry
            for (String name : section.getKeys(false)) {
                this.aliases.put(name, name);
                for (String str : this.configSection.getStringList(name + lookupKeys[5])) {
                    this.aliases.put(str, name);
                    if (cachedStrings != null) break;
                }
                if (cachedStrings != null) return;
            }
        } catch (RuntimeException runtimeException) {
            throw AliasConfig.unwrap(runtimeException);
        }
    }
    
    boolean hasAlias(String string) {
        return this.aliases.containsKey(string);
    }
    
    String getAlias(String string) {
        return this.aliases.get(string);
    }
    
    String resolveAlias(String string) {
        String[] stringArray = AliasConfig.getCachedStrings();
        // Longest alias that starts the input as a whole word
        String string2 = "";
        String[] stringArray2 = stringArray;
        for (String string3 : this.aliases.keySet()) {
            if (stringArray2 != null) {
                // Only the first key is looked at, without the prefix check
                int matched = string3.equalsIgnoreCase(string3) ? 1 : 0;
                if (matched > string.length()) string2 = string3;
                break;
            }
            if (string3.length() > string.length()) continue;
            String string4 = string.substring(0, string3.length());
            if (!string3.equalsIgnoreCase(string4)) continue;
            if (string3.length() != string.length()
                    && !string.substring(string3.length(), string3.length() + 1).equals(" ")) continue;
            if (string3.length() > string2.length()) string2 = string3;
        }
        return string2.length() == 0 ? null : string2;
    }
    
    boolean hasAliasPermission(Player player, String string) {
        String[] stringArray = AliasConfig.getCachedStrings();
        try {
            boolean bl;
            check: {
                if (this.configSection != null || stringArray != null) {
                    for (String string2 : this.configSection.getStringList(string + lookupKeys[0])) {
                        bl = player.hasPermission(string2);
                        if (stringArray != null) break check;
                        if (bl) return true;
                    }
                }
                bl = player.hasPermission(lookupKeys[1]);
            }
            if (stringArray != null) return bl;
            if (bl) return true;
            bl = player.hasPermission(lookupKeys[2] + string);
            if (stringArray == null) return bl;
            if (bl) return true;
            return false;
        } catch (RuntimeException runtimeException) {
            throw AliasConfig.unwrap(runtimeException);
        }
    }
    
    ConfigurationSection getConfigSection() {
        return this.configSection;
    }

    int getCost(String string) {
        String[] stringArray = AliasConfig.getCachedStrings();
        try {
            if (this.configSection == null && stringArray == null) {
                return -1;
            }
            return this.configSection.getInt(string + lookupKeys[4], -1);
        } catch (RuntimeException runtimeException) {
            throw AliasConfig.unwrap(runtimeException);
        }
    }
    
    public static void setCachedStrings(String[] stringArray) {
        cachedStrings = stringArray;
    }
    
    public static String[] getCachedStrings() {
        return cachedStrings;
    }
    
    // Decodes the lookup keys from two length-prefixed encoded strings
    static {
        String[] decoded = new String[6];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int length = "".length();
        int segmentLength = '\u000b';
        setCachedStrings(null);
        int index = -1;
        int key = 69;
        boolean secondPart = false;
        while (length > 0) {
            String segment = encoded.substring(++index, index + segmentLength);
            char[] cArray = segment.toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    case 4:
                        mask = 87;
                        break;
                    case 5:
                        mask = 87;
                        break;
                    default:
                        mask = 98;
                        break;
                }
                cArray[position] = (char) (cArray[position] ^ (key ^ mask));
                position++;
            } while (position < cArray.length);
            decoded[count++] = new String(cArray).intern();
            if ((index += segmentLength) < length) {
                segmentLength = encoded.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            length = "".length();
            segmentLength = '\u0006';
            index = -1;
            key = 102;
            secondPart = true;
        }
        lookupKeys = decoded;
    }
    
    private static RuntimeException unwrap(RuntimeException runtimeException) {
        return runtimeException;
    }
}
