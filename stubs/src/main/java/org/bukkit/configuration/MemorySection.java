// Stand-in for the Bukkit API's MemorySection: settings kept in ordered maps, with defaults behind them.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection defaults;

    protected MemorySection() {
        this(null);
    }

    MemorySection(MemorySection defaults) {
        this.defaults = defaults;
    }

    protected MemorySection defaultsSection() {
        return defaults;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        MemorySection def = defaultsSection();
        if (def != null) {
            keys.addAll(def.getKeys(deep));
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection) {
                for (String sub : ((MemorySection) e.getValue()).getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) {
            values.put(key, get(key));
        }
        return values;
    }

    public boolean isSet(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.containsKey(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection && ((MemorySection) child).isSet(path.substring(dot + 1));
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        Object value = getOwn(path);
        // Defaults are consulted even when a def is passed; in Bukkit only get(path) falls back on
        // defaults, and get(path, def) returns def for a missing value.
        if (value == null && defaultsSection() != null) {
            value = defaultsSection().get(path);
        }
        return value == null ? def : value;
    }

    private Object getOwn(String path) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection ? ((MemorySection) child).getOwn(path.substring(dot + 1)) : null;
    }

    public void set(String path, Object value) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else if (value instanceof Map) {
                MemorySection section = (MemorySection) createSection(path);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    section.set(String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                map.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) {
            if (value == null) {
                return;
            }
            child = createSection(head);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(path.substring(0, dot));
            if (!(child instanceof MemorySection)) {
                child = createSection(path.substring(0, dot));
            }
            return ((MemorySection) child).createSection(path.substring(dot + 1));
        }
        MemorySection def = defaultsSection();
        Object defChild = def == null ? null : def.get(path);
        MemorySection section = new MemorySection(defChild instanceof MemorySection ? (MemorySection) defChild : null);
        map.put(path, section);
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        // A String such as "7.9" is parsed here, giving 7; Bukkit's getInt and getDouble return
        // def for anything that is not a Number.
        return value instanceof Number ? ((Number) value).intValue() : parse(value, def).intValue();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : parse(value, def).doubleValue();
    }

    private static Number parse(Object value, Number def) {
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o != null) {
                    // Any non-null element becomes its String here; Bukkit keeps only strings and
                    // primitive wrappers, skipping for example nested maps.
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                // Only Numbers are kept here; Bukkit also parses strings such as "5" and takes
                // characters by their code.
                if (o instanceof Number) {
                    result.add(((Number) o).intValue());
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }
}
