/*
 * Keeps a static, id-sorted table from integer ids to enchantment key strings, backed by a YAML
 * file in the plugin data folder. The static initializer sets the file name, section key, an empty
 * map and the base id. load binds the file and refills the map from the configured section, and
 * save writes the map back under the same section. getOrAssignId reuses the id already mapped to a
 * key or claims the lowest free id above firstId.
 */
package com.welvinia.tokenenchant.registry;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class EnchantIdStore {
    private static String fileName;
    private static String sectionKey;
    /**
     * Sorted by id, so the entry scan in getOrAssignId visits ids in ascending order and returns
     * the lowest id mapped to a key.
     */
    private static TreeMap<Integer, String> idMap;
    private static int firstId;
    /**
     * Only load assigns this, so save writes to whichever file the last load resolved.
     */
    private static File file;
    private static boolean enabled;

    private EnchantIdStore() {

    }

    /**
     * The file is bound before reading, so a later save targets it even if reading fails. The map
     * is emptied before the section is read, so entries from an earlier load do not linger.
     */
    public static void load(File pluginDataFolder) throws IOException, InvalidConfigurationException {
        boolean disabled = isDisabled();
        try {
            file = new File(pluginDataFolder, fileName);

            YamlConfiguration config = new YamlConfiguration();
            config.load(file);
            if (disabled && idMap == null) {
                idMap = new TreeMap<>();
            } else {
                idMap.clear();
            }
            ConfigurationSection sec = config.getConfigurationSection(sectionKey);
            if(disabled && sec == null) return;

            for (String key : sec.getKeys(false)) {
                try{
                    int id = Integer.parseInt(key);
                    String name = sec.getString(key);
                    idMap.put(id, name);
                }catch (Throwable t){
                    // entries that cannot be read are skipped
                }
                if (!disabled) return;
            }
        } catch (IOException | InvalidConfigurationException e) {
            throw e;
        } catch (Throwable t) {
            // other load failures are ignored
        }
    }

    public static void save() {
        YamlConfiguration config = new YamlConfiguration();
        // A fresh configuration is built, so the file is rewritten with only this section. A
        // failed write is printed rather than thrown, and the in-memory map is kept.
        config.set(sectionKey, idMap);
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes upward from firstId + 1 without reserving anything: with firstId 71 and ids 72 and 73
     * taken, it returns 74.
     */
    public static int nextFreeId() {
        int id = firstId + 1;
        while (idMap.containsKey(id)) id++;
        return id;
    }

    /**
     * With firstId 71 and an empty map, a first new key gets 72 and a second gets 73, and asking
     * again for the first key returns 72. The free id is computed before the lookup, so known keys
     * still pay for the probe.
     */
    public static int getOrAssignId(String namespacedKey) {
        int id = nextFreeId();
        if (idMap.containsValue(namespacedKey)) {
            for (Map.Entry<Integer, String> entry : idMap.entrySet()) {
                if (entry.getValue().equals(namespacedKey)) return entry.getKey();
            }
            return id;
        }
        idMap.put(id, namespacedKey);
        return id;
    }

    // Decodes one chunk of the packed string table
    private static String decrypt(String chunk) {
        // Each character is XORed with 53 combined with a mask that cycles every seven positions.
        // The do-while touches index 0 before checking the length, so a chunk must not be empty.
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 67;
                    break;
                case 4:
                    mask = 21;
                    break;
                case 5:
                    mask = 82;
                    break;
                default:
                    mask = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (53 ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    static {
        String[] stringArray = new String[2];
        java.util.Arrays.fill(stringArray, "");
        int n10 = 0;
        String packed = "";
        int packedLength = packed.length();
        EnchantIdStore.setEnabled(false);
        // After the first chunk, each chunk's length is read from the character that follows the
        // previous chunk. position starts at -1 so the first increment lands on index 0, and later
        // increments step past that length character.
        int chunkLength = '\f';
        int position = -1;
        while (packedLength > 0) {
            position++;
            stringArray[n10++] = decrypt(packed.substring(position, position + chunkLength));
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        // Slot 1 becomes the data file name and slot 0 the YAML section key.
        EnchantIdStore.fileName = stringArray[1];
        EnchantIdStore.sectionKey = stringArray[0];
        idMap = new TreeMap<>();
        firstId = 71;
    }

    public static void setEnabled(boolean enabled) {
        EnchantIdStore.enabled = enabled;
    }

    public static boolean getEnabled() {
        return enabled;
    }

    public static boolean isDisabled(){
        return !getEnabled();
    }
}
