package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class EnchantAliases {
    private TokenEnchant plugin;
    private ConfigurationSection enchantSection;
    private Map<String, String> aliases = new HashMap<>();

    // Config keys and permission nodes, decoded at class load.
    private static final String[] keys;

    static {
        String[] decoded = new String[6];
        setMarker(null);
        int count = decodeTable(decoded, 0, "", '\b', 34);
        decodeTable(decoded, count, "", '\u0006', 99);
        keys = decoded;
    }

    // Each table is a run of chunks; every chunk after the first is preceded by a char holding its length.
    private static int decodeTable(String[] out, int count, String table, char firstLength, int seed) {
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = table.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (seed ^ cipherKey(index)));
                index++;
            } while (index < chars.length);
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= table.length()) {
                return count;
            }
            chunkLength = table.charAt(pos);
        }
    }

    private static int cipherKey(int index) {
        switch (index % 7) {
            case 0:
                return 69;
            case 1:
                return 70;
            case 2:
                return 24;
            case 3:
                return 66;
            case 4:
                return 115;
            case 5:
                return 105;
            default:
                return 33;
        }
    }

    public EnchantAliases(TokenEnchant plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        if (aliases != null) {
            aliases.clear();
        } else {
            aliases = new HashMap<>();
        }
        enchantSection = this.plugin.getConfig().getConfigurationSection(keys[0]);
        if (enchantSection == null) {
            return;
        }
        for (String canonical : enchantSection.getKeys(false)) {
            aliases.put(canonical, canonical);
            for (String alias : enchantSection.getStringList(canonical + keys[3])) {
                aliases.put(alias, canonical);
            }
        }
    }

    boolean containsAlias(final String alias) {
        return this.aliases.containsKey(alias);
    }

    String resolve(final String alias) {
        return this.aliases.get(alias);
    }

    // Longest alias that starts the parameter and is followed by a space or the end of it.
    String matchAlias(final String param) {
        String bestAlias = "";
        for (String qualifier : aliases.keySet()) {
            if (qualifier.length() > param.length()) {
                continue;
            }
            if (!qualifier.equalsIgnoreCase(param.substring(0, qualifier.length()))) {
                continue;
            }
            if (qualifier.length() != param.length()
                    && !param.substring(qualifier.length(), qualifier.length() + 1).equals(" ")) {
                continue;
            }
            if (qualifier.length() > bestAlias.length()) {
                bestAlias = qualifier;
            }
        }
        return bestAlias.length() == 0 ? null : bestAlias;
    }

    boolean canUse(final Player player, final String enchant) {
        if (enchantSection != null) {
            for (String node : enchantSection.getStringList(enchant + keys[1])) {
                if (player.hasPermission(node)) {
                    return true;
                }
            }
        }
        if (player.hasPermission(keys[5])) {
            return true;
        }
        return player.hasPermission(keys[2] + enchant);
    }

    ConfigurationSection getEnchantSection() {
        return this.enchantSection;
    }

    int getMaxLevel(final String internal) {
        if (enchantSection == null) {
            return -1;
        }
        return enchantSection.getInt(internal + keys[4], -1);
    }

    private static String marker;

    public static void setMarker(String s) {
        marker = s;
    }

    public static String getMarker() {
        return marker;
    }

    private static RuntimeException unwrap(RuntimeException ex) {
        return ex;
    }
}
