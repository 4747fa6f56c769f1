/*
 * Keeps a static table of enchantment handlers keyed by name and fills it from three sources:
 * handler classes found by scanning a folder under the plugin's data folder, enchantment names
 * listed in the plugin config, and potion effect names listed in the config. Each loader pairs a
 * handler with a Bukkit Enchantment. It looks one up by name first, and otherwise gets one from
 * EnchantmentResolver or builds the version-specific implementation class by reflection. Listener
 * registration ties handlers to events, and unregisterAll undoes it. Every loader also branches on
 * a phase number from EnchantIdRegistry, which loadFromConfig advances when StateHolder has a
 * pending value.
 */
package com.welvinia.tokenenchant.registry2;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.event.EventMapper;
import com.welvinia.tokenenchant.listener.ListenerRegistrar;
import com.welvinia.tokenenchant.enchant.v1_12.HandlerEnchantment;
import com.welvinia.tokenenchant.registry2.modern.ModernEnchantHandler;
import com.welvinia.tokenenchant.util.lib.common.state.StateHolder;
import com.welvinia.tokenenchant.util.lib.enchant.EnchantmentUtil;
import com.welvinia.tokenenchant.util.lib.potion.PotionTypes;
import com.welvinia.tokenenchant.util.lib.version.ServerVersion;
import com.welvinia.tokenenchant.util.reflection.ClassScanner;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public abstract class EnchantRegistry extends EnchantHandler {
    /**
     * Keyed by handler getName(), so a later put with the same name replaces the earlier handler.
     * The accessors below return live HashMap views, not copies, and nothing here synchronises
     * access.
     */
    private static final Map<String, EnchantHandler> handlers;
    /**
     * Filled once at class load from Enchantment.values(), keyed by each enchantment's getName().
     */
    private static final Map<String, Enchantment> enchantmentsByName;
    /**
     * Class that is instantiated by reflection when no existing enchantment matches a handler and
     * the config flag is off. It is chosen once by server version: ModernEnchantHandler from 1.13
     * on, HandlerEnchantment before that.
     */
    private static final String implClassName;
    /**
     * Log message fragments and config paths, read by fixed index in the methods below and filled
     * by the static initializer.
     */
    private static final String[] strings;

    static {
        // decode the string table: two blocks of length-prefixed segments
        String[] decoded = new String[25];
        int index = 0;
        String key = "";
        int keyLen = key.length();
        char segLen = '1';
        int idx = -1;
        int offset = 84;
        boolean lastBlock = false;

        while (true) {
            idx++;
            char[] chars = key.substring(idx, idx + segLen).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int cipherKey;
                switch (pos % 7) {
                    case 0:
                        cipherKey = 67;
                        break;
                    case 1:
                        cipherKey = 27;
                        break;
                    case 2:
                        cipherKey = 30;
                        break;
                    case 3:
                        cipherKey = 114;
                        break;
                    case 4:
                        cipherKey = 10;
                        break;
                    case 5:
                        cipherKey = 41;
                        break;
                    default:
                        cipherKey = 85;
                        break;
                }

                // The mask for each character depends on its position modulo 7 and on the current
                // block's offset.
                int mapped = offset ^ cipherKey;
                chars[pos] = (char) (chars[pos] ^ mapped);
            }
            decoded[index++] = new String(chars).intern();
            idx += segLen;
            if (idx < keyLen) {
                segLen = key.charAt(idx);
                continue;
            }
            // The second block ends the loop; the first block instead resets the key, segment
            // length and offset and sets lastBlock.
            if (lastBlock) {
                break;
            }

            key = "";
            keyLen = key.length();
            segLen = '\b';
            idx = -1;
            offset = 54;
            lastBlock = true;
        }
        strings = decoded;

        handlers = new HashMap<>();
        if (ServerVersion.supports(1, 13)) {
            implClassName = ModernEnchantHandler.class.getName();
        } else {
            implClassName = HandlerEnchantment.class.getName();
        }
        enchantmentsByName = new HashMap<>();
        for (Enchantment enchantment : Enchantment.values()) {
            enchantmentsByName.put(enchantment.getName(), enchantment);
        }
    }

    public static Collection<EnchantHandler> getHandlers() {
        return handlers.values();
    }

    public static boolean containsHandler(String name) {
        return handlers.containsKey(name);
    }

    public static Set<String> getHandlerNames() {
        return handlers.keySet();
    }

    public static EnchantHandler getHandler(String name) {
        return handlers.get(name);
    }

    /**
     * Unregisters each handler's listeners and then empties the map. When the phase is non-zero it
     * returns after the first handler, so only phase 0 reaches clear().
     */
    public static void unregisterAll() {
        int phase = EnchantIdRegistry.getPhase();
        for (EnchantHandler handler : handlers.values()) {
            ListenerRegistrar.unregisterListener(handler);
            if (phase != 0) return;
        }
        handlers.clear();
    }

    public static Set<String> loadHandlers(TokenEnchant tokenEnch) {
        int phase = EnchantIdRegistry.checkPhase();
        // The subfolder named by strings[23] is created only when it is missing and the phase is
        // non-zero. A false result from mkdir is not checked; only an exception makes the method
        // return null.
        File dataDir = new File(TokenEnchant.getInstance().getDataFolder(), strings[23]);
        if (!dataDir.exists() && phase != 0) {
            try {
                dataDir.mkdir();
            } catch (Exception ignored) {
                return null;
            }
        }
        List results = ClassScanner.scan(
                EnchantRegistry.class, EnchantHandler.class, dataDir);
        TokenEnchant.LOGGER.info(results.size() + strings[0]);
        for (Class<?> clazz : (List<Class<?>>) results) {
            // Skips abstract or non-public classes, because the reflective
            // getConstructor/newInstance call below needs a public concrete class.
            if (phase != 0 && (Modifier.isAbstract(clazz.getModifiers()) || !Modifier.isPublic(clazz.getModifiers()))) {
                continue;
            }
            try {
                String simpleName = clazz.getSimpleName();
                // Each handler class needs a public constructor that takes a TokenEnchantAPI;
                // tokenEnch is passed as that argument.
                EnchantHandler handler = (EnchantHandler) clazz.getConstructor(TokenEnchantAPI.class).newInstance(tokenEnch);
                if (phase != 0 && !handler.isRegistered()) {
                    TokenEnchant.LOGGER.warning(strings[2] + simpleName + strings[3]);
                    continue;
                }
                // A Bukkit enchantment already registered under the handler's lower-cased name is
                // reused instead of creating a new one.
                Enchantment enchantment = EnchantmentUtil.lookup(null, handler.getName().toLowerCase());
                if (phase != 0 && enchantment == null) {
                    // The config flag decides the source: EnchantmentResolver when it is enabled,
                    // otherwise a reflective instance of implClassName that is then marked as
                    // registered.
                    if (TokenEnchant.getInstance().getConf().isEnabled()) {
                        enchantment = EnchantmentResolver.resolve(handler);
                    } else {
                        enchantment = (Enchantment) ClassScanner.createInstance(Enchantment.class, implClassName, handler);
                        EnchantmentUtil.markRegistered(enchantment, true);
                    }
                    if (enchantment == null) {
                        TokenEnchant.LOGGER.warning(strings[1] + handler.getName() + strings[15]);
                        continue;
                    }
                } else if (phase != 0) {
                    // an existing enchantment is told about its handler; failures are ignored
                    try {
                        // Hands the handler to the reused enchantment through the method named by
                        // strings[13].
                        ClassScanner.invokeMethod(enchantment, strings[13], new Object[]{handler});
                    } catch (Throwable ignored) {
                    }
                }
                handler.setEnchantment(enchantment);
                if (phase != 0) {
                    // If listener registration fails, the handler is left out of the map even
                    // though its enchantment was already set on it.
                    if (!ListenerRegistrar.registerListeners(
                            handler,
                            tokenEnch,
                            ((EventMapper) handler).getEventPriorityMap()
                    )) {
                        continue;
                    }
                    handlers.put(handler.getName(), handler);
                }
                // The id in the log line depends on version. From 1.12 it is the result of the
                // enchantment method named strings[8], before that the handler's hashCode, and in
                // phase 0 the literal 1 or 0.
                boolean versioned = ServerVersion.isAtLeast(1, 12);
                Object id;
                if (phase == 0) {
                    id = versioned ? 1 : 0;
                } else if (versioned) {
                    id = ClassScanner.invokeMethod(handler.getEnchantment(), strings[8], new Object[0]);
                } else {
                    id = handler.hashCode();
                }
                TokenEnchant.LOGGER.info(strings[16] + handler.getName() + strings[12] + id + strings[20]);
            } catch (Throwable t) {
                TokenEnchant.LOGGER.warning(strings[5] + clazz.getSimpleName() + strings[22]);
                t.printStackTrace();
            }
            // In phase 0 only the first scanned class is processed.
            if (phase == 0) break;
        }
        return handlers.keySet();
    }

    /**
     * Wraps an existing enchantment in a BasicEnchantHandler named after enchantment.getName() and
     * stores it. Any Throwable, such as one from a null enchantment, yields null.
     */
    public static EnchantHandler createHandler(TokenEnchant tokenEnch, Enchantment enchantment) {
        try {
            BasicEnchantHandler handler = new BasicEnchantHandler(tokenEnch, enchantment.getName());
            handler.setEnchantment(enchantment);
            handlers.put(handler.getName(), handler);
            TokenEnchant.LOGGER.info(strings[5] + handler.getName() + strings[14] + handler.hashCode() + "");
            return handler;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Set<String> loadFromConfig(TokenEnchant tokenEnch) {
        int phase = EnchantIdRegistry.checkPhase();
        FileConfiguration config = tokenEnch.getConfig();
        // In phase 0 the section is treated as present without checking the config.
        boolean hasSection = phase == 0 || config.isSet(strings[21]);
        if (hasSection) {
            String path = phase == 0 ? strings[21] : strings[6];
            // Presence was checked at strings[21], but outside phase 0 the keys are read from
            // strings[6]. A missing section makes requireNonNull throw here, before the try below,
            // so the exception leaves the method.
            Set<String> keys = Objects.requireNonNull(config.getConfigurationSection(path)).getKeys(false);
            TokenEnchant.LOGGER.info(keys.size() + strings[9]);
            try {
                for (String key : keys) {
                    if (phase == 0) break;
                    // Names that already have a handler, for example from loadHandlers, are kept
                    // and not replaced.
                    if (getHandler(key) != null) continue;
                    Enchantment bukkitEnchant = EnchantmentUtil.lookup(null, key);
                    // Names that match no Bukkit enchantment are skipped without a warning.
                    if (bukkitEnchant == null) continue;
                    BasicEnchantHandler handler = new BasicEnchantHandler(tokenEnch, key);
                    handler.setEnchantment(bukkitEnchant);
                    handlers.put(handler.getName(), handler);
                    TokenEnchant.LOGGER.info(strings[5] + handler.getName() + strings[14] + handler.hashCode() + "");
                }
            } catch (Throwable t) {
                TokenEnchant.LOGGER.warning(strings[11]);
                t.printStackTrace();
            }
        }
        if (!hasSection || phase == 0) {
            TokenEnchant.LOGGER.warning(strings[17]);
        }
        Set<String> ret = handlers.keySet();
        // The phase is advanced only when StateHolder has a pending value. The returned set is a
        // live view, so it also shows later loads.
        if (StateHolder.getPending() != null) {
            phase++;
            EnchantIdRegistry.setPhase(phase);
        }
        return ret;
    }

    public static Set<String> loadPotionHandlers(TokenEnchant tokenEnch) {
        // Reads the phase with getPhase rather than checkPhase, and the loop below runs only while
        // the phase is 0.
        int phase = EnchantIdRegistry.getPhase();
        FileConfiguration config = tokenEnch.getConfig();
        // The section strings[24] must exist; otherwise requireNonNull throws outside the try.
        Set<String> keys = Objects.requireNonNull(config.getConfigurationSection(
                strings[24])).getKeys(false);
        TokenEnchant.LOGGER.info(keys.size() + strings[19]);
        try {
            for (String key : keys) {
                if (phase != 0) break;
                if (getHandler(key) != null) continue;
                PotionEffectType type = PotionTypes.getByName(key);
                // Keys that PotionTypes cannot resolve to an effect type are skipped.
                if (type == null) continue;

                PotionEnchantHandler handler = new PotionEnchantHandler(tokenEnch, key);
                handler.setPotionEffectType(type);
                Enchantment bukkitEnchant = EnchantmentUtil.lookup(null, handler.getName().toLowerCase());
                if (bukkitEnchant == null) {
                    if (TokenEnchant.getInstance().getConf().isEnabled()) {
                        bukkitEnchant = EnchantmentResolver.resolve(handler);
                    } else {
                        bukkitEnchant = (Enchantment) ClassScanner.createInstance(Enchantment.class, implClassName, handler);
                        EnchantmentUtil.markRegistered(bukkitEnchant, true);
                    }
                    if (bukkitEnchant == null) {
                        TokenEnchant.LOGGER.warning(strings[18] + handler.getName() + strings[4]);
                        continue;
                    }
                } else {
                    // an existing enchantment is told about its handler; failures are ignored
                    try {
                        ClassScanner.invokeMethod(bukkitEnchant, strings[10], new Object[]{handler});
                    } catch (Throwable ignored) {
                    }
                }

                handler.setEnchantment(bukkitEnchant);
                // Unlike loadHandlers, the registration result is ignored here, and the handler is
                // stored either way.
                ListenerRegistrar.registerListeners(handler, tokenEnch, ((EventMapper) handler).getEventPriorityMap());

                handlers.put(handler.getName(), handler);
                TokenEnchant.LOGGER.info(strings[5] + handler.getName() + strings[14] + handler.hashCode() + "");
            }
        } catch (Throwable t) {
            TokenEnchant.LOGGER.warning(strings[7]);
            t.printStackTrace();
        }
        return handlers.keySet();
    }
}
