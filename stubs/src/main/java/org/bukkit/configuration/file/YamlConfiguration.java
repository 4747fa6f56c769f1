// Stand-in for the Bukkit API's YamlConfiguration: FileConfiguration in YAML, through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Map<String, Object> tree = toMap(this);
        return tree.isEmpty() ? "" : new Yaml(options).dump(tree);
    }

    private static Map<String, Object> toMap(MemorySection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Object value = e.getValue();
            if (section.isSet(e.getKey())) {
                out.put(e.getKey(), value instanceof MemorySection ? toMap((MemorySection) value) : value);
            }
        }
        return out;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object tree;
        try {
            tree = new Yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        if (tree instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
                set(String.valueOf(e.getKey()), e.getValue());
            }
        } else if (tree != null) {
            throw new InvalidConfigurationException("not a map of settings", null);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            if (file.exists()) {
                // Printed to standard output here; Bukkit logs a severe message through its
                // logger.
                System.out.println("[Server] cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            System.out.println("[Server] cannot load configuration: " + e);
        }
        return config;
    }
}
