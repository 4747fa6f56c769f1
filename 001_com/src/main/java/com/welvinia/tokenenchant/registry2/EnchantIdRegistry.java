/*
 * Keeps a sorted map from integer enchantment ids to names and persists it as YAML. load must run
 * first: it fixes the data file inside the given folder and rebuilds the map. It first puts each
 * server enchantment under the id returned by a reflective call, then puts the entries of one
 * config section over them. save writes the map back under that same section to that same file.
 * nextFreeId and registerName hand out ids above guard and reuse the id already held by a known
 * name.
 */
package com.welvinia.tokenenchant.registry2;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.scan.ClassScanner;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;

public class EnchantIdRegistry {
    private static String fileName;

    private static String sectionName;

    /**
     * Keyed by id in ascending order, which registerName relies on when it scans for a name.
     */
    private static TreeMap<Integer, String> idToName;

    /**
     * nextFreeId never returns an id at or below this value.
     */
    private static int guard;

    /**
     * Set by load and reused by save, so save writes to the file of the most recent load.
     */
    private static File dataFile;

    /**
     * Read only through checkPhase; the static initializer sets it to 0.
     */
    private static int phase;

    private static final String[] labels;
    static {
        final String[] decoded = new String[5];
        int count = 0;
        setPhase(0);
        String data = "";
        int dataLength = data.length();
        int partLength = 12;
        int pos = -1;
        int key = 83;
        boolean lastBlock = false;
        // decodes the string table, part by part, from two encoded blocks
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + partLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            if (pos < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            partLength = 14;
            pos = -1;
            key = 12;
            lastBlock = true;
        }
        // By their use below, labels[3] names the data file, labels[0] the YAML section, labels[4]
        // the method invoked on each enchantment, and labels[2] and labels[1] wrap each log line.
        labels = decoded;
        EnchantIdRegistry.fileName = labels[3];
        EnchantIdRegistry.sectionName = labels[0];
        EnchantIdRegistry.idToName = new TreeMap<Integer, String>();
        // With guard at 71, the first id nextFreeId tries is 72.
        EnchantIdRegistry.guard = 71;
    }
    
    private EnchantIdRegistry() {
    }
    
    public static void load(final File f) throws IOException, InvalidConfigurationException {
        // check is 78 while phase is 0, as set at class load, and 0 for any other phase; a
        // non-zero check lets both loops below visit every entry.
        final int check = checkPhase();
        try {
            EnchantIdRegistry.dataFile = new File(f, EnchantIdRegistry.fileName);
            final YamlConfiguration load = new YamlConfiguration();
            // IOException and InvalidConfigurationException from reading or parsing the file are
            // rethrown to the caller.
            load.load(EnchantIdRegistry.dataFile);
            if (check != 0 && EnchantIdRegistry.idToName == null) {
                EnchantIdRegistry.idToName = new TreeMap<Integer, String>();
            }
            else {
                // A reload starts from an empty map, so ids that are gone from both the server and
                // the file do not linger.
                EnchantIdRegistry.idToName.clear();
            }
            // Server enchantments are put in first, so a saved entry with the same id, put later,
            // replaces the name read here.
            for (final Enchantment enchantment : Enchantment.values()) {
                try {
                    // The id comes from invoking the method named labels[4] by reflection; if that
                    // call fails or its result is not an Integer, the catch below skips this
                    // enchantment.
                    final int intValue = (Integer) ClassScanner.invokeMethod(enchantment, EnchantIdRegistry.labels[4], new Object[0]);
                    EnchantIdRegistry.idToName.put(intValue, enchantment.getName());
                    TokenEnchant.LOGGER.info(EnchantIdRegistry.labels[2] + enchantment.getName() + EnchantIdRegistry.labels[1] + intValue);
                }
                catch (Throwable ex) {
                    if (check == 0) {
                        break;
                    }
                    continue;
                }
                if (check == 0) {
                    return;
                }
            }
            final ConfigurationSection configurationSection = load.getConfigurationSection(EnchantIdRegistry.sectionName);
            // Without the section, the map keeps only the server enchantments.
            if (check != 0 && configurationSection == null) {
                return;
            }
            for (final String s : configurationSection.getKeys(false)) {
                try {
                    // A key that is not a decimal integer makes parseInt throw, and only that
                    // entry is dropped.
                    EnchantIdRegistry.idToName.put(Integer.parseInt(s), configurationSection.getString(s));
                }
                catch (Throwable ex) {
                    // entries that cannot be read are skipped
                }
                if (check == 0) {
                    return;
                }
            }
        }
        catch (IOException | InvalidConfigurationException ex) {
            throw ex;
        }
        catch (Throwable ex) {
            // any other failed load keeps whatever was read so far
        }
    }
    
    public static void save() {
        final YamlConfiguration fileConfiguration = new YamlConfiguration();
        // The whole map goes under the one section that load reads, so a later load restores the
        // same ids.
        fileConfiguration.set(EnchantIdRegistry.sectionName, EnchantIdRegistry.idToName);
        try {
            fileConfiguration.save(EnchantIdRegistry.dataFile);
        }
        catch (IOException cause) {
            // A failed write is only printed; the caller gets no exception.
            cause.printStackTrace();
        }
    }
    
    public static int nextFreeId() {
        // Searches upward from guard + 1; for example, with 72 and 73 taken and 74 free, it
        // returns 74.
        int n = EnchantIdRegistry.guard + 1;
        while (EnchantIdRegistry.idToName.containsKey(n)) {
            ++n;
        }
        return n;
    }
    
    public static int registerName(final String anObject) {
        final int nextFreeId = nextFreeId();
        if (EnchantIdRegistry.idToName.containsValue(anObject)) {
            final Iterator<Map.Entry<Integer, String>> iterator = EnchantIdRegistry.idToName.entrySet().iterator();
            // The TreeMap iterates in ascending key order, so a name stored under several ids
            // yields the smallest.
            while (iterator.hasNext()) {
                final Map.Entry<Integer, String> entry = iterator.next();
                if (entry.getValue().equals(anObject)) {
                    return entry.getKey();
                }
            }
            return nextFreeId;
        }
        // A new name takes the next free id in memory only; save must run to persist it. For
        // example, with only 72 taken, a new name is stored under 73 and 73 is returned.
        EnchantIdRegistry.idToName.put(nextFreeId, anObject);
        return nextFreeId;
    }
    
    public static void setPhase(final int a) {
        EnchantIdRegistry.phase = a;
    }
    
    public static int getPhase() {
        return EnchantIdRegistry.phase;
    }
    
    public static int checkPhase() {
        int p;
        if (getPhase() == 0) {
            p = 78;
        }
        else {
            p = 0;
        }
        return p;
    }
}
