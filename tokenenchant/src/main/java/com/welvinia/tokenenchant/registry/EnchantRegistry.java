/*
 * Keeps a static, name-keyed registry of enchantment handlers and fills it from three sources:
 * handler classes found in a data subfolder, a config section of vanilla enchantment names, and a
 * config section of potion effect names. Each loader pairs a handler with a Bukkit Enchantment,
 * either one found by the lowercased name or one newly built, before storing it in the shared
 * handlers map. Class initialisation must finish first, because it fills the message table whose
 * entries supply log text, folder and section names and reflective method names. unloadAll undoes
 * listener registration, and getEnchantInfo reads an item's enchantments back against that config.
 */
package com.welvinia.tokenenchant.registry;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.api.EnchantInfo;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.listener.ListenerRegistry;
import com.welvinia.tokenenchant.adapter.v1_12.LegacyWrapperEnchantment;
import com.welvinia.tokenenchant.adapter.v1_13.ModernEnchantment;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;
import com.welvinia.tokenenchant.core.impl.potion.PotionTypes;
import com.welvinia.tokenenchant.util.compat.runtime.state.RuntimeState;
import com.welvinia.tokenenchant.version.VersionChecker;
import com.welvinia.tokenenchant.core.util.BaseModule;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Every member is static, so the class serves as a holder; it is also passed as the first argument
 * to findSubclasses when handler classes are scanned.
 */
public abstract class EnchantRegistry extends EnchantHandler {
    /**
     * Shared by all loaders and keyed by handler getName(); a later put with the same name
     * replaces the earlier handler.
     */
    private static final Map<String, EnchantHandler> handlers = new HashMap<>();
    /**
     * Filled once during class initialisation with every Enchantment.values() entry, keyed by
     * Enchantment.getName().
     */
    private static final Map<String, Enchantment> enchantments = new HashMap<>();
    /**
     * Chosen once at class load: ModernEnchantment on 1.13 or newer, otherwise
     * LegacyWrapperEnchantment; the loaders instantiate it reflectively with the handler as
     * argument.
     */
    private static final String implClassName = VersionChecker.isAtLeast(1, 13) ? ModernEnchantment.class.getName() : LegacyWrapperEnchantment.class.getName();
    /**
     * Fixed table of 23 entries indexed by constant positions for log fragments, the handler
     * subfolder name, config section names and reflective method names.
     */
    private static final String[] messages;

    static {
        // Decodes the message table from its two encoded parts.
        String[] decoded = new String[23];
        // Pre-filling keeps any slot the decoder does not reach non-null, so later string
        // concatenation and lookups never see null.
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '1';
        int index = -1;
        int key = 121;
        boolean lastPart = false;
        // Each pass reads one chunk whose length is a char value, transforms it and stores it in
        // the next table slot.
        while (dataLength > 0) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                // Each char is XORed with the current part's key combined with a mask that cycles
                // through seven values by position within the chunk.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // While data remains, the char at the new index holds the next chunk's length; the ++
            // at the loop top then steps past it.
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Switching to the second part resets its start index, first chunk length and key;
            // lastPart makes the next exhaustion end the loop.
            data = "";
            dataLength = data.length();
            chunkLength = '>';
            index = -1;
            key = 33;
            lastPart = true;
        }
        messages = decoded;

        // Runs after messages is set, so the whole table is ready before any static method can be
        // called.
        for (Enchantment e : Enchantment.values()) {
            enchantments.put(e.getName(), e);
        }
    }

    /**
     * HashMap.values() is a live view, so callers see later loads and the clear in unloadAll.
     */
    public static Collection<EnchantHandler> getHandlers() {
        return handlers.values();
    }

    public static boolean hasHandler(String name) {
        return handlers.containsKey(name);
    }

    public static Set<String> getHandlerNames() { return handlers.keySet(); }

    /**
     * Returns null when no handler is stored under that exact name.
     */
    public static EnchantHandler getHandler(String name) {
        return handlers.get(name);
    }

    /**
     * Unregisters the loaded handlers and clears the registry.
     */
    public static void unloadAll() {
        // The map is cleared only when the iterator reports no more entries; when f is false the
        // loop exits after unregistering the first handler, before that point.
        boolean f = EnchantIdStore.isDisabled();
        Iterator<EnchantHandler> iterator = handlers.values().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                handlers.clear();
                break;
            }
            ListenerRegistry.unregister(iterator.next());
            if (!f) {
                break;
            }
        }
        // With a RuntimeState instance present the method returns here and EnchantIdStore is left
        // unchanged.
        if (RuntimeState.getInstance() != null) {
            return;
        }
        EnchantIdStore.setEnabled(!f);
    }

    public static Set<String> loadHandlers(TokenEnchant plugin) {
        boolean f = EnchantIdStore.getEnabled();

        // The subfolder is created only when f is false and it does not exist; an exception from
        // mkdir makes the method return null instead of a name set.
        File subFolder = new File(TokenEnchant.getInstance().getDataFolder(), messages[  17]);
        if (!f && !subFolder.exists()) {
            try {
                subFolder.mkdir();
            } catch (Exception ex) {
                return null;
            }
        }

        List<Class<?>> list = BaseModule.findSubclasses(EnchantRegistry.class, EnchantHandler.class, subFolder);
        TokenEnchant.LOGGER.info(list.size() + messages[   0]);

        // load the classes
        for (Class<?> clazz : list) {
            // Abstract or non-public classes are skipped when f is false, since the reflective
            // construction below needs an instantiable public class.
            if (!f && (Modifier.isAbstract(clazz.getModifiers()) || !Modifier.isPublic(clazz.getModifiers()))) {
                continue;
            }
            try {
                String className = clazz.getSimpleName();
                // Each class needs a public constructor taking TokenEnchantAPI; any failure here
                // or below lands in the catch, which logs the class name and moves to the next
                // class.
                EnchantHandler handler = (EnchantHandler) clazz.getConstructor(TokenEnchantAPI.class).newInstance(plugin);

                if (!f && !handler.isRegistered()) {
                    TokenEnchant.LOGGER.warning(messages[  11] + className + messages[  22]);
                    continue;
                }
                // Lookup uses the lowercased handler name, e.g. a handler named "Frost" is
                // searched as "frost".
                Enchantment enchantment = EnchantUtils.findEnchantment(null, handler.getName().toLowerCase());
                if (f) {
                    handler.setEnchantment(enchantment);
                } else if (enchantment == null) {
                    if (TokenEnchant.getInstance().getConf().useNmsEnchantments()) {
                        enchantment = EnchantmentRegistrar.createEnchantment(handler);
                    } else {
                        enchantment = BaseModule.createInstance(Enchantment.class, implClassName, handler);
                        EnchantUtils.registerEnchantment(enchantment, true);
                    }
                    if (enchantment == null) {
                        TokenEnchant.LOGGER.warning(messages[   1] + handler.getName() + messages[   9]);
                        continue;
                    }
                    handler.setEnchantment(enchantment);
                } else {
                    try {
                        // An existing enchantment is rebound to this handler by reflection;
                        // failures are ignored so the handler still receives the enchantment.
                        BaseModule.invokeMethod(enchantment, messages[  14], new Object[]{handler});
                    } catch (Throwable ignored) {}
                    handler.setEnchantment(enchantment);
                }
                if (!f) {
                    // The handler is stored only after its listeners register with its own
                    // priority map.
                    if (!ListenerRegistry.registerListeners(handler, plugin, handler.getEventPriorityMap())) {
                        continue;
                    }
                    handlers.put(handler.getName(), handler);
                }

                // Above 1.12 the logged id comes from a reflective call on the enchantment,
                // otherwise from the handler's hashCode; with f true it is simply 1 or 0.
                boolean newer = VersionChecker.isAbove(1, 12);
                Object hash;
                if (f) {
                    hash = newer ? 1 : 0;
                } else if (newer) {
                    hash = BaseModule.invokeMethod(handler.getEnchantment(), messages[  20], new Object[0]);
                } else {
                    hash = handler.hashCode();
                }
                TokenEnchant.LOGGER.info(messages[   7] + handler.getName() + messages[   2] + hash + messages[  12]);
            } catch (Throwable e) {
                TokenEnchant.LOGGER.warning(messages[   7] + clazz.getSimpleName() + messages[   8]);
                e.printStackTrace();
            }
            // With f true only the first scanned class is processed.
            if (f) {
                break;
            }
        }

        // Returns the live key set of the whole map, so names from the other loaders are included.
        return handlers.keySet();
    }

    /**
     * Create a Handler for vanilla enchant.
     */
    public static EnchantHandler createHandler(TokenEnchant plugin, Enchantment enchantment) {
        try {
            // A null enchantment throws here, and the catch turns that into a null return with
            // nothing stored.
            VanillaEnchantHandler h = new VanillaEnchantHandler(plugin, enchantment.getName());
            h.setEnchantment(enchantment);
            handlers.put(h.getName(), h);

            TokenEnchant.LOGGER.info(messages[   7] + h.getName() + messages[   2] + h.hashCode() + "");
            return h;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Set<String> loadConfigHandlers(TokenEnchant plugin) {
        boolean f = EnchantIdStore.isDisabled();
        FileConfiguration config = plugin.getConfig();
        // requireNonNull throws before the try block if the section is absent, so no handler is
        // added.
        ConfigurationSection section = Objects.requireNonNull(config.getConfigurationSection(messages[   6]));

        Set<String> keys = section.getKeys(false);

        TokenEnchant.LOGGER.info(keys.size() + messages[   5]);
        try {
            // When f is false the loop ends at the first key; otherwise names already registered
            // or matching no enchantment are skipped.
            for (String key : keys) {
                if (!f) {
                    break;
                }

                if (getHandler(key) != null && f) {
                    continue;
                }

                Enchantment enchantment = EnchantUtils.findEnchantment(null, key);
                if (enchantment == null && f) {
                    continue;
                }
                // Unlike the other loaders, no listeners are registered for these vanilla
                // handlers.
                VanillaEnchantHandler handler = new VanillaEnchantHandler(plugin, key);
                handler.setEnchantment(enchantment);
                handlers.put(handler.getName(), handler);

                TokenEnchant.LOGGER.info(messages[   7] + handler.getName() + messages[   2] + handler.hashCode() + "");
            }
        } catch (Throwable e) {
            TokenEnchant.LOGGER.warning(messages[  21]);
            e.printStackTrace();
        }
        return handlers.keySet();
    }

    public static Set<String> loadPotionHandlers(TokenEnchant plugin) {
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection section = Objects.requireNonNull(config.getConfigurationSection(messages[  19]));

        Set<String> keys = section.getKeys(false);

        boolean f = EnchantIdStore.isDisabled();
        TokenEnchant.LOGGER.info(keys.size() + messages[  18]);
        try {
            for (String key : keys) {
                if (!f) {
                    break;
                }

                if (getHandler(key) != null && f) {
                    continue;
                }
                // The key is resolved to a PotionEffectType and, when f is true, keys with no type
                // are skipped.
                PotionEffectType type = PotionTypes.getPotionType(key);
                if (type == null && f) {
                    continue;
                }
                PotionEnchantHandler handler = new PotionEnchantHandler(plugin, key);
                handler.setPotionEffectType(type);

                // Enchantment lookup, creation and rebinding follow the same steps as in
                // loadHandlers, using different message entries.
                Enchantment enchantment = EnchantUtils.findEnchantment(null, handler.getName().toLowerCase());

                if (enchantment == null) {
                    if (TokenEnchant.getInstance().getConf().useNmsEnchantments()) {
                        enchantment = EnchantmentRegistrar.createEnchantment(handler);
                    } else {
                        enchantment = BaseModule.createInstance(Enchantment.class, implClassName, handler);
                        EnchantUtils.registerEnchantment(enchantment, true);
                    }
                    if (enchantment == null) {
                        TokenEnchant.LOGGER.warning(messages[   3] + handler.getName() + messages[  16]);
                        continue;
                    }
                    handler.setEnchantment(enchantment);
                } else {
                    try {
                        BaseModule.invokeMethod(enchantment, messages[  13], new Object[]{handler});
                    } catch (Throwable ignored) {}
                    handler.setEnchantment(enchantment);
                }
                // The registration result is not checked, so the handler is stored whether or not
                // its listeners registered.
                ListenerRegistry.registerListeners(handler, plugin, handler.getEventPriorityMap());
                handlers.put(handler.getName(), handler);

                TokenEnchant.LOGGER.info(messages[  15] + handler.getName() + messages[  10] + handler.hashCode() + "");
            }
        } catch (Throwable e) {
            TokenEnchant.LOGGER.warning(messages[   4]);
            e.printStackTrace();
        }
        return handlers.keySet();
    }

    @Deprecated
    public static EnchantInfo getEnchantInfo(Player player, ItemStack item, Enchantment source) {
        boolean f = EnchantIdStore.isDisabled();
        // Null player or item, or an item over the player's maximum enchant count, yields null.
        if (player == null || item == null) {
            return null;
        }

        TokenEnchant api = TokenEnchant.getInstance();
        PluginConfig config = PluginConfig.current();

        if (api.exceedsMaximumEnchantNumber(player, item)) {
            return null;
        }
        Map<Enchantment, Integer> enchantMap = EnchantUtils.getEnchantmentMap(item);

        // With f true, a null or empty enchantment map yields null before the loop.
        if (f && (enchantMap == null || enchantMap.isEmpty())) {
            return null;
        }
        for (Enchantment e : enchantMap.keySet()) {
            int level = enchantMap.get(e);
            String name = e.getName();

            String key = config.getRealName(name);
            if (key == null && f) {
                continue;
            }

            // With f true, entries other than source are skipped and the source entry must pass
            // isAllowed for the real name; with f false the first entry decides, returning null
            // unless it equals source.
            boolean applies = e.equals(source);
            if (f) {
                if (!applies) {
                    continue;
                }
                applies = api.isAllowed(item, key);
            }
            if (!applies) {
                return null;
            }

            // A null permission node means no permission check; otherwise the player must hold
            // that node.
            String permNode = config.getPermissionNode(key);
            if (permNode != null && !CEHandler.isAllowed(player, permNode)) {
                return null;
            }

            EnchantInfo info = new EnchantInfo();
            info.setLevel(level);
            // The handler is left null, so callers get only names, the item's level and the
            // enchantment's maximum level.
            info.setHandler(null);
            info.setRealName(key);
            info.setName(name);
            info.setMax(e.getMaxLevel());

            // With f false the info is returned without a permission node.
            if (!f) {
                return info;
            }
            info.setPermissionNode(config.getPermissionNode(info.getRealName()));
            // the result does not change the returned info
            api.canUse(player, info);
            return info;
        }

        // Reached only when every entry was skipped, e.g. when source is not among the item's
        // enchantments.
        return null;
    }
}
