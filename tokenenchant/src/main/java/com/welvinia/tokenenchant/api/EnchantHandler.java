/*
 * Base for one custom enchantment: it finds its settings file, reads its price, level, chance,
 * duration and item rules from there, and checks whether a player's worn or held item carries its
 * Bukkit enchantment. The one-argument constructor calls setConfig, which must come before
 * loadConfig and before every getter that reads settings, since they all read the config field it
 * sets. Lookups of real names, permissions and item limits go through the plugin API, and
 * canExecute then rolls the configured occurrence against the level. The allowed-items and
 * conflicts sets are filled by loadConfig and by the add and remove methods, and an empty-string
 * entry in allowed items means any material.
 */
package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.integration.hook.ProtectionHook;
import com.welvinia.tokenenchant.format.RomanNumerals;
import com.welvinia.tokenenchant.lib.core.enchant.ItemSlot;
import com.welvinia.tokenenchant.resources.ResourceExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class EnchantHandler
        implements Listener, CommandExecutor, CEHandler {

    private static EnchantHandler instance;
    /**
     * Shared by every handler and created in the static block, so it is ready before any handler
     * is constructed.
     */
    protected static Random rand;
    protected TokenEnchantAPI plugin;
    /**
     * Material names the enchantment may go on; the empty string is the marker for any material.
     */
    protected Set<String> allowedItems;
    /**
     * Names of enchantments this one conflicts with, compared against Enchantment.getName().
     */
    protected Set<String> conflicts;
    // The parent of the price, formula, permission and other settings read below: under the name
    // alone they would make it a section, where the reads whose key parts are hidden find the name itself.
    protected static final String SETTINGS = "enchants.";
    /**
     * Key prefix set by setConfig; every settings path is built from it and getName().
     */
    protected String KEY;
    protected FileConfiguration config;
    protected String alias;
    protected Enchantment enchantment;
    protected PotionEffectType potionEffectType;
    /**
     * Event name to listener priority for this handler, served through the EventMapper methods
     * below.
     */
    protected Map<String, EventPriority> eventPriorityMap = new HashMap<String, EventPriority>();

    /**
     * Creates the two sets but reads no config, so config stays null and isRegistered is false
     * until setConfig runs.
     */
    public EnchantHandler(TokenEnchantAPI plugin, int id) {

        this.plugin = plugin;
        this.allowedItems = new HashSet<String>();
        this.conflicts = new HashSet<String>();
    }

    public EnchantHandler(TokenEnchantAPI plugin) throws InvalidTokenEnchantException {

        this(plugin, 0);
        // Runs after the sets exist; KEY and config are set here, and loadConfig still has to be
        // called to fill the sets.
        setConfig();
    }

    protected EnchantHandler() {

        // With a null plugin, setConfig could not run, since getConfigInstance reads the plugin's
        // data folder.
        this(null, 0);
    }

    /**
     * AQUA when the player has the permission, GRAY otherwise.
     */
    protected ChatColor getAllowed(Player player, String permission) {

        return player.hasPermission(permission) ? ChatColor.AQUA : ChatColor.GRAY;
    }

    protected boolean isAllowed(Player player, String permission) {

        return player.hasPermission(permission);
    }

    @Override
    public abstract String getName();

    public void doHelp(CommandSender sender) {

    }

    public void applyEnchant(Player player) {

    }

    public void removeEnchant(Player player) {

    }

    /**
     * Adds to the existing sets without clearing them, so each further call adds to what earlier
     * calls left.
     */
    public void loadConfig() {

        Iterator<String> iter;

        if(getConfig().isSet(KEY + getName() + strs[3])) {
            conflicts.addAll(getConfig().getStringList(KEY + getName() + strs[7]));
        }

        if(getConfig().isSet(KEY + getName() + strs[5])) {

            iter = getConfig().getStringList(KEY + getName() + strs[1]).iterator();

            while(iter.hasNext()) {

                // Names that are not a known Material give null and are dropped without notice.
                Material m = Material.getMaterial(iter.next());

                if(m != null) {
                    allowedItems.add(m.name());
                }

            }

        } else {

            // An empty entry means any item is allowed.
            allowedItems.add("");
        }

        // Unlike getAlias, this falls back to getName() when no alias is configured.
        alias = getConfig().getString(strs[8] + getName() + strs[2], getName());
    }

    public static final EnchantHandler getInstance() {

        return instance;
    }

    public boolean isInstant() {

        return true;
    }

    @Override
    public int getMaxLevel() {

        // Falls back first to a second, global setting and then to 100.
        return getConfig().getInt(KEY + getName() + strs[14],
                getConfig().getInt(strs[0], 100));
    }

    @Override
    public int getStartLevel() {

        return 1;
    }

    @Override
    public EnchantmentTarget getItemTarget() {

        // valueOf throws IllegalArgumentException if the configured text is not an
        // EnchantmentTarget name.
        return EnchantmentTarget.valueOf(
                getConfig()
                .getString(KEY + getName() + strs[6], strs[11]));
    }

    @Override
    public boolean conflictsWith(Enchantment ench) {

        boolean success = false;

        if(conflicts.size() > 0) {
            success = conflicts.contains(ench.getName());
        }

        return success;
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {

        boolean success;

        System.out.println(strs[12] + allowedItems.size());

        // An empty set or the empty-string marker allows every item; with the set holding just
        // DIAMOND_PICKAXE, only that material passes.
        if(allowedItems.size() < 1 || allowedItems.contains("")) {
            success = true;

        } else {
            success = allowedItems.contains(item.getType().name());
        }

        return success;
    }

    /**
     * Case-insensitive match against the name first, then against the configured alias.
     */
    public boolean isAlias(String name) {

        boolean success = getName().equalsIgnoreCase(name);

        if(!success) {

            if(getAlias() != null) {
                success = getAlias().equalsIgnoreCase(name);

            } else {

                success = false;
            }
        }

        return success;
    }

    public String getAlias() {

        // Reads the config on each call rather than returning the alias field, and gives null when
        // none is set.
        return getConfig().getString(strs[8] + getName() + strs[2], null);
    }

    protected boolean isValid(String type, Location loc) {

        return this.plugin.isValid(type, loc);
    }

    protected String getRealName(String name) {

        return this.plugin.getRealName(name);
    }

    @SuppressWarnings("deprecation")
    protected Enchantment getPotion(String name) {

        return this.plugin.getEnchantment(name).getEnchantment();
    }

    protected String getPermissionNode(String type) {

        return this.plugin.getPermissionNode(type);
    }

    /**
     * Checks the armor pieces in the order getArmorContents gives them and stops at the first
     * match; the held item is checked only if no armor matched. Empty armor slots give null items,
     * which the three-argument overload turns into null.
     */
    protected final EnchantInfo hasEnchantment(Player player, Enchantment ench) {

        PlayerInventory inv = player.getInventory();
        EnchantInfo info = null;

        for(ItemStack armor : inv.getArmorContents()) {

            info = hasEnchantment(player, armor, ench);

            if(info != null) {
                break;
            }
        }

        if(info == null) {
            info = hasEnchantment(player, player.getItemInHand(), ench);
        }

        return info;
    }


    /**
     * Null when the player or item is null, when the item is over the plugin's enchantment count
     * limit, or when the item lacks the enchantment. Also null when the enchantment is found but
     * the plugin refuses it for this item or the player lacks its permission node.
     */
    protected EnchantInfo hasEnchantment(Player player, ItemStack item, Enchantment ench) {

        if(player != null && item != null) {

            if(this.plugin.exceedsMaximumEnchantNumber(player, item)) {
                return null;
            }

            Map<Enchantment, Integer> enchants = item.getEnchantments();

            if(enchants.isEmpty()) {
                return null;
            }

            for(Enchantment key : enchants.keySet()) {

                int level = enchants.get(key);
                String key_n = key.getName();
                String real_name = getRealName(key_n);

                // Enchantments the plugin has no registered name for are skipped, not treated as a
                // failure.
                if(real_name == null) {
                    continue;
                }

                if(!key.equals(ench)) {
                    continue;
                }

                // Once the matching enchantment is found, a failed item or permission check ends
                // the search with null instead of continuing.
                if(!this.plugin.isAllowed(item, real_name)) {
                    return null;
                }

                String perm = getPermissionNode(real_name);

                if(perm != null && !isAllowed(player, perm)) {
                    return null;
                }

                EnchantInfo info = new EnchantInfo();
                info.setRealName(real_name);
                info.setName(key_n);
                info.setLevel(level);
                // The maximum comes from the Bukkit enchantment, not from this handler's
                // configured getMaxLevel.
                info.setMax(key.getMaxLevel());
                info.setPermissionNode(getPermissionNode(real_name));
                info.setHandler(this.plugin.getEnchantment(real_name));
                info.setItemStack(item);

                return info;
            }
        }

        return null;
    }

    public void applyEnchant(Player player, ItemStack item) {

    }

    public void applyPostDisEnchant(Player player, ItemStack item) {

    }

    /**
     * One configured keyword gives 2, which is above 1 and so beats every roll in canExecute;
     * another gives -1, which is replaced by a random value in [0, 1). Any other text must parse
     * as a double, or Double.parseDouble throws NumberFormatException.
     */
    public double getOccurrence() {

        String occurrence = getConfig().getString(KEY + getName() + strs[9], strs[10]);

        double occur = 0;

        if(occurrence.equalsIgnoreCase(strs[13])) {

            occur = 2;
        } else if(occurrence.equalsIgnoreCase(strs[4])) {

            occur = -1;
        } else {

            occur = Double.parseDouble(occurrence);
        }

        occur = occur < 0 ? rand.nextDouble() : occur;

        return occur;
    }

    protected boolean canExecute(EnchantInfo info) {

        boolean can_execute;

        double level = info.getLevel();
        double max_level = info.getMax();

        double occur = getOccurrence();

        // Chances above 1 are used as-is, otherwise they scale with the enchantment level.
        occur = occur < 0 ? rand.nextDouble() : occur > 1 ? occur : occur * level / max_level;

        double roll = rand.nextDouble();

        // nextDouble is in [0, 1), so a chance of 1 or more always succeeds and a chance of 0
        // never does.
        can_execute = occur > roll;

        return can_execute;
    }

    protected boolean canBreak(Player player, Block block) {

        // With no protection hook present, every block counts as breakable.
        return ProtectionHook.getInstance() == null || ProtectionHook.getInstance().canBreak(player, block.getLocation());
    }

    public boolean isCursed() {

        return false;
    }

    /**
     * Adding a real name removes the any-item marker, so {""} plus "BOW" becomes {"BOW"}; adding
     * "" puts the marker back and opens the set to every material again.
     */
    @Override
    public void addAllowed(String name) {

        if(allowedItems == null) {
            allowedItems = new HashSet<String>();
        }

        if(!"".equalsIgnoreCase(name)) {

            boolean remove = allowedItems.contains("");

            allowedItems.add(name);

            if(remove) {

                allowedItems.remove("");
            }
        } else {

            allowedItems.add(name);
        }
    }

    @Override
    public void removeAllowed(String name) {

        if(allowedItems == null) {
            return;
        }

        allowedItems.remove(name);
    }

    /**
     * Same rule as canEnchantItem except for the empty set: with no entries and no marker, this
     * allows no material, while canEnchantItem allows all.
     */
    @Override
    public boolean allowed(ItemStack item) {

        if(allowedItems == null) {
            allowedItems = new HashSet<String>();
        }

        String name = item.getType().name();

        return !allowedItems.contains("") ? allowedItems.contains(name) : true;
    }

    @Override
    public void addConflict(String name) {

        if(conflicts == null) {
            conflicts = new HashSet<String>();
        }

        conflicts.add(name);
    }

    @Override
    public void removeConflict(String name) {

        if(conflicts == null) {
            return;
        }

        conflicts.remove(name);
    }

    /**
     * Creates the set on first use, so later addConflict calls fill the same set.
     */
    @Override
    public boolean hasConflictWith(String name) {

        if(conflicts == null) {
            conflicts = new HashSet<String>();
        }

        return conflicts.contains(name);
    }

    // Points the handler at its config: the key of the enchant settings and the file holding them.
    protected void setConfig() {

        // KEY has to be assigned first, since getConfigInstance builds its lookup paths from it.
        KEY = strs[15];
        config = getConfigInstance(plugin, KEY, getClass());
    }

    // The handler's own <name>.yml in the data folder (taken from its jar when missing) if it holds
    // the handler's settings, else the plugin's config.
    public FileConfiguration getConfigInstance(Plugin plugin, String KEY, Class<?> clazz) {

        File file = new File(plugin.getDataFolder(), getName() + ".yml");

        if(!file.exists()) {

            try {
                // A failed extraction is ignored; the existence check below then falls back to the
                // plugin config.
                ResourceExtractor.extractResource(clazz, plugin.getDataFolder(), file.getName(), file.getName(), false);
            } catch(Throwable ignored) {
            }
        }

        FileConfiguration fileConfig = file.exists() ? YamlConfiguration.loadConfiguration(file) : null;

        // The handler's own file is used only if it holds the handler's section under either
        // prefix, so a file without that section still leads to the plugin's config.
        return fileConfig != null && (fileConfig.isSet(KEY + getName()) || fileConfig.isSet(SETTINGS + KEY + getName())) ? fileConfig : plugin.getConfig();
    }

    // The path of one of the handler's settings under SETTINGS.
    protected String setting(String key) {

        // For a handler named Haste, setting("price") is SETTINGS + KEY + "Haste.price".
        return SETTINGS + KEY + getName() + "." + key;
    }

    public FileConfiguration getConfig() {

        return config;
    }

    public boolean isRegistered() {

        return config != null;
    }

    /**
     * Searches the player's armor and held item for this handler's enchantment.
     */
    public EnchantInfo hasCE(Player player) {

        return hasEnchantment(player, getEnchantment());
    }

    @Override
    public EnchantInfo hasCE(Player player, ItemStack item) {

        return hasEnchantment(player, item, getEnchantment());
    }

    @Override
    public void setEnchantment(Enchantment enchantment) {

        this.enchantment = enchantment;
    }

    @Override
    public Enchantment getEnchantment() {

        return enchantment;
    }

    public void setPotionEffectType(PotionEffectType potionEffectType) {

        this.potionEffectType = potionEffectType;
    }

    @Override
    public boolean isVanilla() {

        return false;
    }

    @Override
    public boolean isTreasure() {

        return false;
    }

    @Override
    public String getDescription() {

        return getConfig().getString(setting("description"), "");
    }

    @Override
    public String getVersion() {

        // Defaults to the plugin's own version.
        return getConfig().getString(setting("version"), plugin.getDescription().getVersion());
    }

    @Override
    public String getPermissionNode() {

        // Null when unset, which hasEnchantment callers treat as needing no permission.
        return getConfig().getString(setting("permission"), null);
    }

    @Override
    public double getPrice() {

        return getConfig().getDouble(setting("price"), 0);
    }

    @Override
    public String getCostFormula() {

        return getConfig().getString(setting("cost_formula"), "");
    }

    @Override
    public int getCooldown() {

        return getConfig().getInt(setting("cooldown"), 0);
    }

    @Override
    public String getCooldownFormula() {

        return getConfig().getString(setting("cooldown_formula"), "");
    }

    @Override
    public String getOccurrenceFormula() {

        return getConfig().getString(setting("occurrence_formula"), "");
    }

    @Override
    public double getEnchantChance() {

        // A default of 1 is the full chance.
        return getConfig().getDouble(setting("enchant_chance"), 1);
    }

    @Override
    public boolean isRefundable() {

        return getConfig().getBoolean(setting("refundable"), true);
    }

    // A negative rate means no refund.
    @Override
    public double getRefundRate() {

        // Defaults to the global rate from TokenEnchant.
        return getConfig().getDouble(setting("refund_rate"), TokenEnchant.getRefundRate());
    }

    // In seconds; a negative duration lasts as long as the item is worn or held.
    @Override
    public int getDuration() {

        return getConfig().getInt(setting("duration"), -1);
    }

    // Ticks per unit of duration.
    @Override
    public int getDurationMultiplier() {

        // With a duration of 5 and the default multiplier of 20, an effect lasts 100 ticks.
        return getConfig().getInt(setting("duration_multiplier"), 20);
    }

    // The lore line of the enchantment: the format codes, the alias (else the name) and the level.
    @Override
    public String getLoreEntry(int level, boolean levelFormat, String loreFormat) {

        // With format text F, no alias, name Haste and level 3, the line is F + "Haste " followed
        // by RomanNumerals.toRoman(3, levelFormat).
        return loreFormat + (getAlias() != null ? getAlias() : getName()) + " " + RomanNumerals.toRoman(level, levelFormat);
    }

    @Override
    public boolean canExecute(int level) {

        // The level is given and the maximum is the configured one, so with the default maximum of
        // 100, level 50 halves an occurrence of 0.4 to 0.2.
        EnchantInfo info = new EnchantInfo();
        info.setLevel(level);
        info.setMax(getMaxLevel());

        return canExecute(info);
    }

    @Override
    public boolean isValid(Location loc) {

        return isValid(getName(), loc);
    }

    // Gives the player the handler's potion effect; null when the handler has none.
    @Override
    public CEHandler applyPotion(Player player, int duration, int amplifier) {

        if(potionEffectType == null) {
            return null;
        }

        player.addPotionEffect(new PotionEffect(potionEffectType, duration, amplifier));

        // Returns this handler so calls can be chained.
        return this;
    }

    @Override
    public void removePotion(Player player) {

        // Does nothing when the handler has no potion effect type.
        if(potionEffectType != null) {
            player.removePotionEffect(potionEffectType);
        }
    }

    @Override
    public CEHandler.Rarity getRarity() {

        return CEHandler.Rarity.COMMON;
    }

    // The server's slot type of the item target (Bukkit names two of them differently).
    @Override
    public CEHandler.SlotType getEnchantmentSlotType() {

        String target = getItemTarget().name();

        // Any item target with no SlotType of the same name after the two renamings makes valueOf
        // throw IllegalArgumentException.
        return CEHandler.SlotType.valueOf(target.equals("TOOL") ? "DIGGER" : target.equals("ARMOR_TORSO") ? "ARMOR_CHEST" : target);
    }

    @Override
    public ItemSlot[] getEnumItemSlots() {

        // Every slot, not only the ones that match the item target.
        return ItemSlot.values();
    }

    @Override
    public Map<String, EventPriority> getEventPriorityMap() {

        return eventPriorityMap;
    }

    /**
     * Returns the live map, not a copy, so callers see and change the handler's own priorities.
     */
    @Override
    public Map<String, EventPriority> set(String key, EventPriority eventPriority) {

        eventPriorityMap.put(key, eventPriority);

        return eventPriorityMap;
    }

    @Override
    public Map<String, EventPriority> remove(String key) {

        eventPriorityMap.remove(key);

        return eventPriorityMap;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Returning false makes Bukkit send the command's usage message.
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {

        // A new empty list on each call, so no suggestions are offered.
        return new ArrayList<String>();
    }

    public void applyPostEnchant(Player player, ItemStack item) {

    }

    /**
     * Config key parts and default values looked up by index above; the static block fills it
     * once, so any index used must be below 16.
     */
    private static final String[] strs;

    // Builds the string table from two packed sources; each segment after the first is prefixed by its length.
    static {
        String[] result = new String[16];
        // Slots no segment fills hold the empty string rather than null.
        java.util.Arrays.fill(result, "");
        int counter = 0;

        String segment = "";

        int length = "".length();
        int size = 15;
        int k = -1;
        boolean lastSource = false;

        // Each pass decodes size characters starting one past k, then reads the character after
        // that segment as the length of the next one. When the first source runs out, it switches
        // once to the second, whose first segment is 4 characters long.
        while(length > 0) {

            k++;
            result[counter++] = decode(segment.substring(k, k + size));

            k += size;

            if(k < length) {
                size = segment.charAt(k);
                continue;
            }

            if(lastSource) {
                break;
            }

            lastSource = true;
            segment = "";
            length = "".length();
            size = 4;
            k = -1;
        }

        strs = result;
        instance = null;
        rand = new Random();
    }

    private static String decode(String encoded) {

        char[] chars = encoded.toCharArray();

        for(int i = 0; i < chars.length; i++) {

            int key;

            switch(i % 7) {

            case 0:
                key = 12;
                break;

            case 1:
                key = 46;
                break;

            case 2:
                key = 25;
                break;

            case 3:
                key = 93;
                break;

            case 4:
                key = 17;
                break;

            case 5:
                key = 67;
                break;

            default:
                key = 127;
                break;
            }

            // Each character is XORed with one of seven keys, picked by its index mod 7; XOR with
            // the same key reverses itself, so this one routine both encodes and decodes.
            chars[i] = (char) (chars[i] ^ key);
        }

        // Interning gives equal decoded strings the same instance.
        return new String(chars).intern();
    }

}
