/*
 * Base for custom effects that also act as Bukkit listeners and command handlers: each subclass
 * supplies a name, and this class reads that effect's cooldown, message, alias, occurrence,
 * conflicts and allowed items from the plugin config by building paths around the name. At use
 * time, hasPotionEffect scans a player's armor and held item lore for a line naming an effect with
 * a Roman-numeral level, applies the plugin's item and permission rules, and returns an
 * EnchantInfo. canExecute then rolls against the configured occurrence, and checkCooldown limits
 * each player's use rate. A static string table built once in the static initializer supplies
 * config path pieces and message placeholders.
 */
package com.welvinia.tokenenchant.api;

import com.welvinia.vklib.area.AreaUtil;
import com.welvinia.vklib.text.RomanNumeral;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Fish;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.SplashPotion;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.entity.TippedArrow;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permissible;
import org.bukkit.potion.PotionEffectType;

/**
 * An abstract class to aid in handling custom TE PotionEffects/Enhancements
 */
public abstract class PotionHandler extends PotionEffectType implements Listener, CommandExecutor, CEHandler {

    /**
     * One Random shared by every handler, used by getOccurrence and canExecute.
     */
    protected static Random rand;
    /**
     * Overwritten by each constructor call, so it holds the handler constructed most recently.
     */
    private static PotionHandler instance;

    protected TokenEnchantAPI plugin;

    /**
     * Last accepted use time in milliseconds per player UUID; stays null until loadConfig creates
     * it.
     */
    protected HashMap<UUID, Long> cooldowns;

    /**
     * Cooldown length in whole seconds; zero or less makes checkCooldown always pass.
     */
    protected int cooldown;

    protected String cooldownMsg;

    /**
     * Material names this effect may sit on, compared with an ItemStack's type name in allowed().
     */
    protected Set<String> allowedItems;

    protected Set<String> conflicts;

    /**
     * Filled once by the static initializer and read by fixed index throughout the class.
     */
    private static final String[] strings;

    // Builds the encoded string table: each block is a run of length-prefixed segments, each XOR-masked.
    static {
        // Room for sixteen entries; count advances once per segment across both blocks.
        String[] decoded = new String[16];
        int count = 0;
        String[] blocks = { "", "" };
        // Length of the first segment in each block; every later length is read from the data
        // itself.
        int[] firstLengths = { 14, 17 };
        for (int block = 0; block < blocks.length; block++) {
            String data = blocks[block];
            int segmentLength = firstLengths[block];
            int index = 0;
            while (true) {
                char[] chars = data.substring(index, index + segmentLength).toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    // Each character is XORed with a key that repeats every seven positions and
                    // restarts at the start of each segment.
                    switch (pos % 7) {
                        case 0:
                            mask = 114;
                            break;
                        case 1:
                            mask = 15;
                            break;
                        case 2:
                            mask = 70;
                            break;
                        case 3:
                            mask = 37;
                            break;
                        case 4:
                            mask = 117;
                            break;
                        case 5:
                            mask = 50;
                            break;
                        default:
                            mask = 17;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                }
                // Interned so equal entries share one instance.
                decoded[count++] = new String(chars).intern();
                index += segmentLength;
                if (index >= data.length()) {
                    break;
                }
                // The character after a segment holds the next segment's length as its numeric
                // value and is then skipped.
                segmentLength = data.charAt(index);
                index++;
            }
        }
        strings = decoded;
        rand = new Random();
    }

    public PotionHandler(TokenEnchantAPI plugin) {
        super(0);
        this.plugin = plugin;
        // Sets start empty and are filled by loadConfig or by the add methods.
        instance = this;
        allowedItems = new HashSet<>();
        conflicts = new HashSet<>();
    }

    public static final PotionHandler getInstance() {
        return instance;
    }

    /**
     * Colour for listings: aqua when the permission is held, gray otherwise.
     */
    protected ChatColor getAllowed(Permissible p, String perms) {
        return (p.hasPermission(perms) ? ChatColor.AQUA : ChatColor.GRAY);
    }

    protected final boolean isAllowed(Permissible p, String perms) {
        return p.hasPermission(perms);
    }

    @Override
    public abstract String getName();

    @Override
    public Color getColor() {
        return Color.WHITE;
    }

    /**
     * This hook and the two after it do nothing by default, so subclasses opt in to help output
     * and to applying or removing the effect.
     */
    public void Do_Help(CommandSender s) {

    }

    public void applyPotion(Player p, int level, int max) {

    }

    public void removePotion(Player p) {

    }

    public void loadConfig() {
        // A fresh map forgets every player's last use time whenever the config is loaded again.
        this.cooldowns = new HashMap<>();
        // A missing cooldown defaults to 0, which disables it; the message converts & colour
        // codes.
        this.cooldown = plugin.getConfig().getInt(strings[11] + getName() + strings[13], 0);
        this.cooldownMsg = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(strings[5] + getName() + strings[14], ""));

        if (plugin.getConfig().isSet(strings[5] + getName() + strings[2])) {
            // Entries are appended rather than replaced, so a reload keeps conflicts already in
            // the set.
            this.conflicts.addAll(plugin.getConfig().getStringList(strings[5] + getName() + strings[0]));
        }

        if (plugin.getConfig().isSet(strings[5] + getName() + strings[7])) {
            for (String itemName : plugin.getConfig().getStringList(strings[5] + getName() + strings[3])) {
                // Names that getMaterial cannot resolve are dropped; resolved ones are stored by
                // their enum name.
                Material mat = Material.getMaterial(itemName);

                if (mat != null) {
                    this.allowedItems.add(mat.name());
                }
            }
        } else {
            // With no item list configured, a single placeholder entry is stored, which allowed()
            // accepts for every item.
            this.allowedItems.add("");
        }
    }

    /**
     * Final, so every handler is instant; getDurationModifier below returns 0 to match.
     */
    @Override
    public final boolean isInstant() {
        return true;
    }

    public PotionEffectType getType() {
        // Returns the shared static instance rather than this, so with several handlers each
        // reports the one constructed last.
        return getInstance();
    }

    @Override
    public double getDurationModifier() {
        return 0;
    }

    public boolean isAlias(String str) {
        // Case-insensitive match against the effect name or the configured alias; without an alias
        // only the name is compared.
        return getName().equalsIgnoreCase(str) || (getAlias() != null && getAlias().equalsIgnoreCase(str));
    }

    public final String getAlias() {
        // Read from config on every call, so a changed alias applies without reloading; null when
        // unset.
        return plugin.getConfig().getString(strings[5] + getName() + strings[15], null);
    }

    protected boolean isValid(String name, Location loc) {
        // These four helpers delegate to the plugin's name, effect and permission lookups.
        return this.plugin.isValid(name, loc);
    }

    protected String getRealName(String name) {
        return this.plugin.getRealName(name);
    }

    protected PotionEffectType getPotion(String real) {
        return this.plugin.getPotion(real);
    }

    protected String getPermissionNode(String real) {
        return this.plugin.getPermissionNode(real);
    }

    @SuppressWarnings("rawtypes")
    protected final EnchantInfo hasPotionEffect(Player p, Class clzz) {
        // Armor is checked before the held item, and the first piece that yields a match wins;
        // null armor slots are handled by the null check in the core overload.
        for (ItemStack item : p.getInventory().getArmorContents()) {
            EnchantInfo info = hasPotionEffect(p, item, clzz);
            if (info != null) {
                return info;
            }
        }
        return hasPotionEffect(p, p.getItemInHand(), clzz);
    }

    @SuppressWarnings("rawtypes")
    protected EnchantInfo hasPotionEffectOnArmor(Player p, Class clzz) {
        for (ItemStack item : p.getInventory().getArmorContents()) {
            EnchantInfo info = hasPotionEffect(p, item, clzz);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    protected EnchantInfo hasPotionEffect(Player p, ItemStack item, Class clzz) {
        // The cast to Object selects the core overload below, which matches by Class or by String.
        return hasPotionEffect(p, item, (Object) clzz);
    }

    @SuppressWarnings("rawtypes")
    protected EnchantInfo hasPotionEffect(Player p, ItemStack item, Object cmp) {
        if (p == null || item == null) {
            return null;
        }
        if (!item.hasItemMeta()) {
            return null;
        }
        if (item.getItemMeta().getLore() == null) {
            return null;
        }
        // An item over the plugin's maximum enchant count gives no effect at all, whatever its
        // lore says.
        if (this.plugin.exceedsMaximumEnchantNumber(p, item)) {
            return null;
        }
        for (String lore : item.getItemMeta().getLore()) {
            // Colour codes are stripped before splitting at the last space, so a line such as
            // "Lucky Strike II" gives the name "Lucky Strike" and level 2.
            lore = ChatColor.stripColor(lore);

            String name;

            // Skips lines with no space or with one only at the start, since then there is no name
            // before the level.
            if (lore.indexOf(" ") < 1) {
                continue;
            }

            name = lore.substring(0, lore.lastIndexOf(" "));

            String levelText = lore.substring(lore.lastIndexOf(" ") + 1);

            levelText.startsWith("");

            int lev;

            // Level text that RomanNumeral.toInt rejects by throwing moves on to the next lore
            // line.
            try {
                lev = RomanNumeral.toInt(levelText.replace("", ""));
            } catch (Exception ex) {
                continue;
            }

            // A level of zero counts as no enchant.
            if (lev == 0) {
                continue;
            }

            // Unknown display names, and names without a registered effect, are skipped.
            String real = getRealName(name);

            if (real == null) {
                continue;
            }

            PotionEffectType e = getPotion(real);

            if (e == null) {
                continue;
            }

            boolean matches;

            // A Class matches any effect that is an instance of it, subclasses included; a String
            // must equal the real name exactly; any other object never matches.
            if (cmp instanceof Class) {
                matches = ((Class) cmp).isInstance(e);
            } else if (cmp instanceof String) {
                matches = ((String) cmp).equals(real);
            } else {
                matches = false;
            }

            if (!matches) {
                continue;
            }

            // Once a line matches, an item-type or permission failure ends the search with null
            // instead of trying later lines.
            if (!plugin.isAllowed(item.getType().name(), real)) {
                return null;
            }

            String tmp = getPermissionNode(real);

            // A null permission node means no permission check is made.
            if (tmp != null && !isAllowed(p, tmp)) {
                return null;
            }

            // Carries the display name, real name, level, the plugin's maximum level and the
            // permission node for canExecute and subclasses.
            EnchantInfo info = new EnchantInfo();

            info.setRealName(real);

            info.setName(name);

            info.setLevel(lev);

            info.setMax(plugin.getMaxFor(real));

            info.setPermissionNode(getPermissionNode(real));

            return info;
        }

        return null;
    }

    public void applyPostEnchant(Player p, ItemStack i) {

    }

    public void applyPostDeEnchant(Player p, ItemStack i) {

    }

    protected double getOccurrence() {
        // Unset values fall back to a table default; two named values map to 2 and -1, and
        // anything else must parse as a double, or NumberFormatException is thrown.
        String s = plugin.getConfig().getString(strings[5] + getName() + strings[10], strings[6]);

        double oc;

        if (s.equalsIgnoreCase(strings[8])) {
            oc = 2D;
        } else if (s.equalsIgnoreCase(strings[9])) {
            oc = -1;
        } else {
            oc = Double.parseDouble(s);
        }

        // A negative value is replaced by a fresh random number in [0,1), so this base method
        // never returns a negative.
        return oc < 0 ? PotionHandler.rand.nextDouble() : oc;
    }

    protected boolean canExecute(EnchantInfo info) {

        // Held as doubles so that level / max is not integer division.
        double level = info.getLevel(), max = info.getMax();

        double oc = getOccurrence();

        double chk;

        if (oc < 0) {
            chk = rand.nextDouble();
        } else if (oc > 1) {
            chk = oc / 1;
        } else {
            // Scales with level: occurrence 0.5 at level 2 of max 4 gives 0.25, about a
            // one-in-four chance. A max of zero gives an infinite chance for a positive
            // occurrence, or NaN, which never fires, when occurrence is zero.
            chk = oc * level / max;
        }

        return chk > rand.nextDouble();
    }

    @SuppressWarnings("deprecation")
    protected boolean canBreak(Player p, Block b) {
        return AreaUtil.canBreak(p, b);
    }

    protected boolean canBreak(Player p, Block b, List<Material> allowedBlocks) {
        // Prints a table entry to standard output on every call before delegating.
        System.out.println(strings[4]);
        return AreaUtil.canBreak(p, b, allowedBlocks);
    }

    protected boolean checkCooldown(Player p) {
        // Before loadConfig runs the cooldown is zero, so this returns before the still-null map
        // is touched.
        if (this.cooldown <= 0) {
            return true;
        }

        UUID uuid = p.getUniqueId();

        long currentTime = System.currentTimeMillis();

        Long lastBlockBreak;

        // A player's first use is recorded and allowed.
        if (!cooldowns.containsKey(uuid)) {
            cooldowns.put(uuid, currentTime);
            return true;
        } else {
            lastBlockBreak = cooldowns.get(uuid);
        }

        // Long division happens before widening to double, so elapsed time is in whole seconds:
        // 2500 ms gives 2.
        double timeBetween = (currentTime - lastBlockBreak) / 1000;

        // With a 5 second cooldown and 2 seconds elapsed, the message shows 3 remaining and 2
        // elapsed; the stored time is not updated, so denied attempts do not extend the wait.
        if (timeBetween < this.cooldown) {
            String m1 = this.cooldownMsg;

            // A missing or empty message denies use silently.
            if (m1 == null || m1.isEmpty() == true) {
                return false;
            }

            m1 = m1.replace(strings[1], "" + (int) (this.cooldown - timeBetween));

            m1 = m1.replace(strings[12], "" + (int) timeBetween);

            p.sendMessage(m1);
            return false;
        }

        cooldowns.put(uuid, currentTime);

        return true;
    }

    protected Material getSourceType(Projectile proj) {
        // Maps a projectile to the item that fires or throws it; unrecognised projectile types
        // return null.
        if (proj instanceof Arrow) {
            return Material.BOW;
        }
        if (proj instanceof TippedArrow) {
            return Material.BOW;
        }
        if (proj instanceof SpectralArrow) {
            return Material.BOW;
        }
        if (proj instanceof Egg) {
            return Material.EGG;
        }
        if (proj instanceof EnderPearl) {
            return Material.ENDER_PEARL;
        }
        if (proj instanceof Fish) {
            return Material.FISHING_ROD;
        }
        if (proj instanceof FishHook) {
            return Material.FISHING_ROD;
        }
        if (proj instanceof LingeringPotion) {
            return Material.LINGERING_POTION;
        }
        if (proj instanceof SplashPotion) {
            return Material.SPLASH_POTION;
        }
        if (proj instanceof Snowball) {
            return Material.SNOW_BALL;
        }
        if (proj instanceof ThrownExpBottle) {
            return Material.EXP_BOTTLE;
        }
        return null;
    }

    @Override
    public void addAllowed(String str) {
        if (this.allowedItems == null) {
            this.allowedItems = new HashSet<>();
        }

        // Adding any other entry removes the placeholder stored by loadConfig, so the set then
        // admits only listed materials.
        if (!"".equalsIgnoreCase(str) && this.allowedItems.contains("")) {
            this.allowedItems.remove("");
        }

        this.allowedItems.add(str);
    }

    @Override
    public void removeAllowed(String str) {
        if (this.allowedItems == null) {
            return;
        }
        this.allowedItems.remove(str);
    }

    @Override
    public boolean allowed(ItemStack i) {
        if (this.allowedItems == null) {
            this.allowedItems = new HashSet<>();
        }
        // True on an exact material name match; otherwise true only while the placeholder entry is
        // still present.
        return this.allowedItems.contains(i.getType().name()) ? true : this.allowedItems.contains("");
    }

    @Override
    public void addConflict(String str) {
        // Creates the set on demand if it is null, as the other add, remove and check methods do.
        if (this.conflicts == null) {
            this.conflicts = new HashSet<>();
        }

        this.conflicts.add(str);
    }

    @Override
    public void removeConflict(String str) {
        if (this.conflicts == null) {
            return;
        }
        this.conflicts.remove(str);
    }

    @Override
    public boolean hasConflictWith(String str) {
        if (this.conflicts == null) {
            this.conflicts = new HashSet<>();
        }

        return this.conflicts.contains(str);
    }
}
