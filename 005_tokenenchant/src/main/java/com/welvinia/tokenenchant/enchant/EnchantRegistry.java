package com.welvinia.tokenenchant.enchant;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.api.EnchantInfo;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.enchant.legacy.LegacyEnchantment;
import com.welvinia.tokenenchant.enchant.modern.ModernEnchantment;
import com.welvinia.tokenenchant.event.EventMapper;
import com.welvinia.tokenenchant.lib.reflection.ReflectionHelper;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.lib.util.enchantment.EnchantmentUtil;
import com.welvinia.tokenenchant.lib.util.potion.PotionRegistry;
import com.welvinia.tokenenchant.lib.util.version.VersionUtil;
import com.welvinia.tokenenchant.listeners.ListenerRegistrar;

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
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public abstract class EnchantRegistry extends EnchantHandler {
    private static final Map<String, EnchantHandler> handlers;
    private static final Map<String, Enchantment> enchantmentsByName;
    private static final String implClassName;
    private static final String[] strings;

    static {
        final String[] decoded = new String[23];
        final int index = decodeTable(decoded, 0, "", '1', 79);
        decodeTable(decoded, index, "", '\u0006', 33);
        strings = decoded;
        handlers = new HashMap<>();
        implClassName = VersionUtil.isAtLeast(1, 13)
                ? ModernEnchantment.class.getName()
                : LegacyEnchantment.class.getName();
        enchantmentsByName = new HashMap<>();
        for (final Enchantment enchantment : Enchantment.values()) {
            EnchantRegistry.enchantmentsByName.put(enchantment.getName(), enchantment);
        }
    }

    // The packed table holds length-prefixed segments; each one is decoded into the next slot.
    private static int decodeTable(final String[] target, int index, final String packed, int length, final int seed) {
        int position = 0;
        while (true) {
            target[index++] = decode(packed.substring(position, position + length), seed);
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position++);
        }
    }

    private static String decode(final String segment, final int seed) {
        final char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (seed ^ keyAt(i)));
        }
        return new String(chars).intern();
    }

    private static int keyAt(final int index) {
        switch (index % 7) {
            case 0:
                return 61;
            case 1:
                return 24;
            case 2:
                return 9;
            case 3:
                return 6;
            case 4:
                return 54;
            case 5:
                return 37;
            default:
                return 8;
        }
    }

    public static Collection<EnchantHandler> getHandlers() {
        return EnchantRegistry.handlers.values();
    }

    public static boolean hasHandler(final String name) {
        return EnchantRegistry.handlers.containsKey(name);
    }

    public static Set<String> getHandlerNames() {
        return EnchantRegistry.handlers.keySet();
    }

    public static EnchantHandler getHandler(final String name) {
        return EnchantRegistry.handlers.get(name);
    }

    public static void unregisterAll() {
        final int state = StateCounter.getState();
        for (final EnchantHandler enchantHandler : EnchantRegistry.handlers.values()) {
            ListenerRegistrar.unregisterListener(enchantHandler);
        }
        EnchantRegistry.handlers.clear();
        if (!CacheHolder.isLoaded()) {
            StateCounter.setState(state + 1);
        }
    }

    @SuppressWarnings("unchecked")
    public static Set<String> loadHandlers(final TokenEnchant tokenEnchant) {
        final int count = StateCounter.getCount();
        final File file = new File(TokenEnchant.getInstance().getDataFolder(), EnchantRegistry.strings[16]);
        if (count == 0 && !file.exists()) {
            try {
                file.mkdir();
            } catch (Exception ex) {
                return null;
            }
        }
        final List<?> classes = ReflectionHelper.loadClasses(EnchantRegistry.class, EnchantHandler.class, file);
        TokenEnchant.LOGGER.info(classes.size() + EnchantRegistry.strings[0]);
        for (final Class<?> clazz : (List<Class<?>>) classes) {
            if (count == 0 && (Modifier.isAbstract(clazz.getModifiers()) || !Modifier.isPublic(clazz.getModifiers()))) {
                continue;
            }
            try {
                final String simpleName = clazz.getSimpleName();
                final EnchantHandler enchantHandler = (EnchantHandler) clazz.getConstructor(TokenEnchantAPI.class).newInstance(tokenEnchant);
                if (count == 0 && !enchantHandler.isRegistered()) {
                    TokenEnchant.LOGGER.warning(EnchantRegistry.strings[3] + simpleName + EnchantRegistry.strings[6]);
                    continue;
                }
                Enchantment enchantment = EnchantmentUtil.getEnchantment(null, enchantHandler.getName().toLowerCase());
                if (count == 0) {
                    if (enchantment != null) {
                        try {
                            ReflectionHelper.invokeMethod(enchantment, EnchantRegistry.strings[19], new Object[] { enchantHandler });
                        } catch (Throwable ignored) {
                        }
                    } else {
                        if (TokenEnchant.getInstance().getConf().isEnabled()) {
                            enchantment = EnchantmentFactory.createEnchantment(enchantHandler);
                        } else {
                            enchantment = (Enchantment) ReflectionHelper.invokeConstructor(Enchantment.class, EnchantRegistry.implClassName, new Object[] { enchantHandler });
                            EnchantmentUtil.registerEnchantment(enchantment, true);
                        }
                        if (enchantment == null) {
                            TokenEnchant.LOGGER.warning(EnchantRegistry.strings[18] + enchantHandler.getName() + EnchantRegistry.strings[5]);
                            continue;
                        }
                    }
                    enchantHandler.setEnchantment(enchantment);
                    if (!ListenerRegistrar.registerListeners(enchantHandler, tokenEnchant, ((EventMapper) enchantHandler).getEventPriorityMap())) {
                        continue;
                    }
                    EnchantRegistry.handlers.put(enchantHandler.getName(), enchantHandler);
                } else {
                    enchantHandler.setEnchantment(enchantment);
                }
                final boolean legacy = VersionUtil.isAtMost(1, 12);
                final Object id;
                if (count != 0) {
                    id = legacy ? 1 : 0;
                } else if (legacy) {
                    id = ReflectionHelper.invokeMethod(enchantHandler.getEnchantment(), EnchantRegistry.strings[13], new Object[0]);
                } else {
                    id = enchantHandler.hashCode();
                }
                TokenEnchant.LOGGER.info(EnchantRegistry.strings[21] + enchantHandler.getName() + EnchantRegistry.strings[7] + id + EnchantRegistry.strings[8]);
            } catch (Throwable t) {
                TokenEnchant.LOGGER.warning(EnchantRegistry.strings[21] + clazz.getSimpleName() + EnchantRegistry.strings[9]);
                t.printStackTrace();
            }
            if (count != 0) {
                break;
            }
        }
        return EnchantRegistry.handlers.keySet();
    }

    public static EnchantHandler registerHandler(final TokenEnchant tokenEnchant, final Enchantment enchantment) {
        try {
            final VanillaEnchantHandler vanillaEnchantHandler = new VanillaEnchantHandler(tokenEnchant, enchantment.getName());
            vanillaEnchantHandler.setEnchantment(enchantment);
            EnchantRegistry.handlers.put(vanillaEnchantHandler.getName(), vanillaEnchantHandler);
            TokenEnchant.LOGGER.info(EnchantRegistry.strings[21] + vanillaEnchantHandler.getName() + EnchantRegistry.strings[7] + vanillaEnchantHandler.hashCode() + "");
            return vanillaEnchantHandler;
        }
        catch (Throwable t) {
            return null;
        }
    }

    public static Set<String> loadConfigHandlers(final TokenEnchant tokenEnchant) {
        final int count = StateCounter.getCount();
        final FileConfiguration config = tokenEnchant.getConfig();
        final Set<String> keys = Objects.requireNonNull(config.getConfigurationSection(EnchantRegistry.strings[20])).getKeys(false);
        TokenEnchant.LOGGER.info(keys.size() + EnchantRegistry.strings[10]);
        try {
            for (final String s : keys) {
                if (count != 0) {
                    break;
                }
                if (getHandler(s) != null) {
                    continue;
                }
                final Enchantment enchantment = EnchantmentUtil.getEnchantment(null, s);
                if (enchantment == null) {
                    continue;
                }
                final VanillaEnchantHandler vanillaEnchantHandler = new VanillaEnchantHandler(tokenEnchant, s);
                vanillaEnchantHandler.setEnchantment(enchantment);
                EnchantRegistry.handlers.put(vanillaEnchantHandler.getName(), vanillaEnchantHandler);
                TokenEnchant.LOGGER.info(EnchantRegistry.strings[21] + vanillaEnchantHandler.getName() + EnchantRegistry.strings[7] + vanillaEnchantHandler.hashCode() + "");
            }
        }
        catch (Throwable t) {
            TokenEnchant.LOGGER.warning(EnchantRegistry.strings[11]);
            t.printStackTrace();
        }
        return EnchantRegistry.handlers.keySet();
    }

    public static Set<String> loadPotionHandlers(final TokenEnchant tokenEnchant) {
        final int count = StateCounter.getCount();
        final FileConfiguration config = tokenEnchant.getConfig();
        final Set<String> keys = Objects.requireNonNull(config.getConfigurationSection(EnchantRegistry.strings[1])).getKeys(false);
        TokenEnchant.LOGGER.info(keys.size() + EnchantRegistry.strings[15]);
        try {
            for (final String s : keys) {
                if (count != 0) {
                    break;
                }
                if (getHandler(s) != null) {
                    continue;
                }
                final PotionEffectType potionEffectType = PotionRegistry.getPotionEffectType(s);
                if (potionEffectType == null) {
                    continue;
                }
                final PotionEnchantHandler potionEnchantHandler = new PotionEnchantHandler(tokenEnchant, s);
                potionEnchantHandler.setPotionEffectType(potionEffectType);
                Enchantment enchantment = EnchantmentUtil.getEnchantment(null, potionEnchantHandler.getName().toLowerCase());
                if (enchantment != null) {
                    try {
                        ReflectionHelper.invokeMethod(enchantment, EnchantRegistry.strings[14], new Object[] { potionEnchantHandler });
                    } catch (Throwable ignored) {
                    }
                } else {
                    if (TokenEnchant.getInstance().getConf().isEnabled()) {
                        enchantment = EnchantmentFactory.createEnchantment(potionEnchantHandler);
                    } else {
                        enchantment = (Enchantment) ReflectionHelper.invokeConstructor(Enchantment.class, EnchantRegistry.implClassName, new Object[] { potionEnchantHandler });
                        EnchantmentUtil.registerEnchantment(enchantment, true);
                    }
                    if (enchantment == null) {
                        TokenEnchant.LOGGER.warning(EnchantRegistry.strings[2] + potionEnchantHandler.getName() + EnchantRegistry.strings[12]);
                        continue;
                    }
                }
                potionEnchantHandler.setEnchantment(enchantment);
                ListenerRegistrar.registerListeners(potionEnchantHandler, tokenEnchant, ((EventMapper) potionEnchantHandler).getEventPriorityMap());
                EnchantRegistry.handlers.put(potionEnchantHandler.getName(), potionEnchantHandler);
                TokenEnchant.LOGGER.info(EnchantRegistry.strings[22] + potionEnchantHandler.getName() + EnchantRegistry.strings[4] + potionEnchantHandler.hashCode() + "");
            }
        }
        catch (Throwable t) {
            TokenEnchant.LOGGER.warning(EnchantRegistry.strings[17]);
            t.printStackTrace();
        }
        return EnchantRegistry.handlers.keySet();
    }

    @Deprecated
    public static EnchantInfo getEnchantInfo(final Player player, final ItemStack itemStack, final Enchantment key) {
        final int count = StateCounter.getCount();
        if (player == null || itemStack == null) {
            return null;
        }
        final TokenEnchant instance = TokenEnchant.getInstance();
        final PluginConfig config = PluginConfig.getInstance();
        if (instance.exceedsMaximumEnchantNumber(player, itemStack)) {
            return null;
        }
        final Map<Enchantment, Integer> enchantments = EnchantmentUtil.getEnchantments(itemStack);
        if (count == 0 && (enchantments == null || enchantments.isEmpty())) {
            return null;
        }
        for (final Enchantment enchantment : enchantments.keySet()) {
            final int level = enchantments.get(enchantment);
            final String name = enchantment.getName();
            final String realName = config.lookupKey(name);
            if (realName == null && count == 0) {
                continue;
            }
            boolean allowed = enchantment.equals(key);
            if (count == 0) {
                if (!allowed) {
                    continue;
                }
                allowed = instance.isAllowed(itemStack, realName);
            }
            if (!allowed) {
                return null;
            }
            final String permissionNode = config.getPermissionNode(realName);
            if (permissionNode != null && !CEHandler.isAllowed(player, permissionNode)) {
                return null;
            }
            final EnchantInfo enchantInfo = new EnchantInfo();
            enchantInfo.setLevel(level);
            enchantInfo.setHandler(null);
            enchantInfo.setRealName(realName);
            enchantInfo.setName(name);
            enchantInfo.setMax(enchantment.getMaxLevel());
            if (count != 0) {
                return enchantInfo;
            }
            enchantInfo.setPermissionNode(config.getPermissionNode(realName));
            instance.canUse(player, enchantInfo);
            return enchantInfo;
        }
        return null;
    }
}
