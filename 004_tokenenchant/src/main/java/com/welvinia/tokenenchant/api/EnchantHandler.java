package com.welvinia.tokenenchant.api;

import com.welvinia.vklib.area.AreaUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public abstract class EnchantHandler extends Enchantment
        implements Listener, CommandExecutor, CEHandler {

    private static EnchantHandler instance;
    protected static Random rand;
    protected TokenEnchantAPI plugin;
    protected Set<String> allowedItems;
    protected Set<String> conflicts;

    public EnchantHandler(TokenEnchantAPI plugin, int id) {

        super(id);

        this.plugin = plugin;
        this.allowedItems = new HashSet<String>();
        this.conflicts = new HashSet<String>();
    }

    protected ChatColor getAllowed(Player player, String permission) {

        return player.hasPermission(permission) ? ChatColor.AQUA : ChatColor.GRAY;
    }

    protected boolean isAllowed(Player player, String permission) {

        return player.hasPermission(permission);
    }

    @Override
    public abstract String getName();

    public void Do_Help(CommandSender sender) {

    }

    public abstract void applyEnchant(Player player);

    public abstract void removeEnchant(Player player);

    public void loadConfig() {

        Iterator<String> iter;

        if(plugin.getConfig().isSet(strs[15] + getName() + strs[3])) {
            conflicts.addAll(plugin.getConfig().getStringList(strs[15] + getName() + strs[7]));
        }

        if(plugin.getConfig().isSet(strs[15] + getName() + strs[5])) {

            iter = plugin.getConfig().getStringList(strs[15] + getName() + strs[1]).iterator();

            while(iter.hasNext()) {

                Material m = Material.valueOf(iter.next());

                if(m != null) {
                    allowedItems.add(m.name());
                }

            }

        } else {

            // An empty entry means any item is allowed.
            allowedItems.add("");
        }
    }

    public static final EnchantHandler getInstance() {

        return instance;
    }

    public final boolean isInstant() {

        return true;
    }

    @Override
    public int getMaxLevel() {

        return plugin.getConfig().getInt(strs[15] + getName() + strs[14],
                plugin.getConfig().getInt(strs[0], 100));
    }

    @Override
    public int getStartLevel() {

        return 1;
    }

    @Override
    public EnchantmentTarget getItemTarget() {

        return EnchantmentTarget.valueOf(plugin
                .getConfig()
                .getString(strs[15] + getName() + strs[6], strs[11]));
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

        if(allowedItems.size() < 1) {
            success = true;

        } else {
            success = allowedItems.contains(item.getType().name());
        }

        return success;
    }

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

        return plugin.getConfig().getString(strs[8] + getName() + strs[2], null);
    }

    protected boolean isValid(String type, Location loc) {

        return this.plugin.isValid(type, loc);
    }

    protected String getRealName(String name) {

        return this.plugin.getRealName(name);
    }

    @SuppressWarnings("deprecation")
    protected Enchantment getPotion(String name) {

        return this.plugin.getEnchant(name);
    }

    protected String getPermissionNode(String type) {

        return this.plugin.getPermissionNode(type);
    }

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

                if(real_name == null) {
                    continue;
                }

                if(!key.equals(ench)) {
                    continue;
                }

                if(!this.plugin.isAllowed(item.getType().name(), real_name)) {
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
                info.setMax(key.getMaxLevel());
                info.setPermissionNode(getPermissionNode(real_name));

                return info;
            }
        }

        return null;
    }

    public void applyEnchant(Player player, ItemStack item) {

    }

    public void applyPostDeEnchant(Player player, ItemStack item) {

    }

    protected double getOccurrence() {

        String o_s = plugin.getConfig().getString(strs[15] + getName() + strs[9], strs[10]);

        double occur = 0;

        if(o_s.equalsIgnoreCase(strs[13])) {

            occur = 2;
        } else if(o_s.equalsIgnoreCase(strs[4])) {

            occur = -1;
        } else {

            occur = Double.parseDouble(o_s);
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

        double temp = rand.nextDouble();

        can_execute = occur > temp;

        return can_execute;
    }

    protected boolean canBreak(Player player, Block block) {

        return AreaUtil.canBreak(player, block);
    }

    public boolean isCursed() {

        return false;
    }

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

    @Override
    public boolean hasConflictWith(String name) {

        if(conflicts == null) {
            conflicts = new HashSet<String>();
        }

        return conflicts.contains(name);
    }

    private static final String[] strs;

    // Builds the string table from two packed sources; each segment after the first is prefixed by its length.
    static {
        String[] result = new String[16];
        int counter = 0;

        String segment = "";

        int length = "".length();
        int size = 15;
        int k = -1;
        boolean lastSource = false;

        while(true) {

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

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

}
