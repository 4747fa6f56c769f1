package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.event.EventMapper;
import com.welvinia.tokenenchant.lib.core.enchant.ItemSlot;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;

import org.bukkit.Location;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public interface CEHandler extends Listener, EventMapper {
    public static final String WILDCARD = "*";

    // How the levels of one enchantment on two combined items merge.
    enum MergeMode {
        // equal levels give one level more, else the higher level
        VANILLA,
        // the levels are added
        ADD,
        // the higher level
        MAX
    }

    // The rarity of an enchantment; the handle is the server's own rarity of that name.
    enum Rarity {
        COMMON;

        public Object getHandle() {

            return handleOf(ReflectionHelper.loadNmsClass("Enchantment$Rarity"), name());
        }
    }

    // The kind of item an enchantment is for; the handle is the server's own slot type of that name.
    enum SlotType {
        ALL, ARMOR, ARMOR_FEET, ARMOR_LEGS, ARMOR_CHEST, ARMOR_HEAD, WEAPON, DIGGER, FISHING_ROD,
        TRIDENT, BREAKABLE, BOW, WEARABLE, CROSSBOW, VANISHABLE;

        public Object getHandle() {

            return handleOf(ReflectionHelper.loadNmsClass("EnchantmentSlotType"), name());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object handleOf(Class serverEnum, String name) {

        return serverEnum == null ? null : Enum.valueOf(serverEnum, name);
    }

    // Finds, on the player's item, the enchantment of the handler that is an instance of the
    // given class (a Class) or has the given name (a String).
    static EnchantInfo hasCE(Player player, ItemStack item, Object cmp) {

        if(player == null || item == null) {
            return null;
        }

        for(CEHandler handler : TokenEnchantAPI.getInstance().getEnchantments(item).keySet()) {

            boolean matches = cmp instanceof Class ? ((Class<?>) cmp).isInstance(handler)
                    : cmp instanceof String && cmp.equals(handler.getName());

            if(matches) {
                return handler.hasCE(player, item);
            }
        }

        return null;
    }

    static boolean isAllowed(Player player, String permission) {

        return player.hasPermission(permission);
    }

    EnchantInfo hasCE(Player player, ItemStack item);

    String getName();

    String getAlias();

    String getDescription();

    String getVersion();

    String getPermissionNode();

    double getPrice();

    String getCostFormula();

    int getMaxLevel();

    int getStartLevel();

    int getCooldown();

    String getCooldownFormula();

    double getOccurrence();

    String getOccurrenceFormula();

    double getEnchantChance();

    boolean isRefundable();

    double getRefundRate();

    boolean isVanilla();

    boolean isTreasure();

    EnchantmentTarget getItemTarget();

    boolean conflictsWith(Enchantment ench);

    boolean canEnchantItem(ItemStack item);

    String getLoreEntry(int level, boolean levelFormat, String loreFormat);

    void setEnchantment(Enchantment enchantment);

    Enchantment getEnchantment();

    CEHandler applyPotion(Player player, int duration, int amplifier);

    void removePotion(Player player);

    boolean canExecute(int level);

    boolean isValid(Location loc);

    int getDuration();

    int getDurationMultiplier();

    Rarity getRarity();

    SlotType getEnchantmentSlotType();

    ItemSlot[] getEnumItemSlots();

    void addAllowed(String name);

    void removeAllowed(String name);

    boolean allowed(ItemStack item);

    void addConflict(String name);

    void removeConflict(String name);

    boolean hasConflictWith(String name);
}
