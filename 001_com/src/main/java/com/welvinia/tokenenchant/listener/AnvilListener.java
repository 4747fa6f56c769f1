/*
 * Recomputes anvil output for items that carry custom enchantments. A click in an anvil's input
 * area, with both inputs present and either the same material or an enchanted book on the right,
 * cancels any pending AnvilTask for that anvil and schedules a new one. On the next tick the task
 * reads the inputs and typed name, asks computeResult to repair, merge enchantments and price the
 * operation, then writes the capped cost and refreshed result into the output slot. openTasks keys
 * tasks by anvil inventory; pendingEnchants holds per-player item maps that onInventoryClose
 * applies on servers older than 1.13 and then discards.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.annotations.Tag;
import com.welvinia.tokenenchant.lib.reflect.ClassScanner;
import com.welvinia.tokenenchant.lib.util.color.ColorCodes;
import com.welvinia.tokenenchant.logging.impl.BlockInfos;
import com.welvinia.tokenenchant.event2.EventAlias;
import com.welvinia.tokenenchant.itemutil.ItemStackUtil;
import com.welvinia.tokenenchant.itemutil.PlayerInventories;
import com.welvinia.tokenenchant.lib.util.version.VersionCheck;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public abstract class AnvilListener extends SignListener {
    
    /**
     * Anvil inventory to its scheduled task; an entry is replaced on each qualifying click and
     * removed when the task finishes or bails out.
     */
    protected static Map<AnvilInventory, AnvilTask> openTasks;
    /**
     * Per player UUID, a map from an item stack to the custom enchantments and levels to put on
     * it; read in onInventoryClose and dropped by forget.
     */
    protected static Map<UUID, Map<ItemStack, Map<CEHandler, Integer>>> pendingEnchants;
    
    public AnvilListener(TokenEnchant plugin, Config config) {
        super(plugin, config);
    }
    
    /**
     * Lazily creates both the outer map and the player's inner map, so callers never get null; the
     * returned map is the live entry, so changes through it land in pendingEnchants.
     */
    private Map<ItemStack, Map<CEHandler, Integer>> enchantsOf(UUID id) {
        if(pendingEnchants == null) pendingEnchants = new HashMap<>();
        if(!pendingEnchants.containsKey(id)) pendingEnchants.put(id, new HashMap<>());
        return pendingEnchants.get(id);
    }
    
    /**
     * Calling enchantsOf first also guarantees pendingEnchants exists before the remove.
     */
    private void forget(UUID id) {
        enchantsOf(id).clear();
        pendingEnchants.remove(id);
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent e) {
        // Only anvil closes by players on servers below 1.13 are handled here.
        if(!e.getInventory().getType().equals(InventoryType.ANVIL)) return;
        if(VersionCheck.isAtLeast(1,13)) return;
        if(!(e.getPlayer() instanceof Player)) return;
        
        Player p = (Player)e.getPlayer();
        // Slots are replaced in this array and written back in a single setContents call after the
        // loop.
        ItemStack[] items = p.getInventory().getContents();
        Map<ItemStack, Map<CEHandler, Integer>> map = enchantsOf(p.getUniqueId());
        for(int i = 0; i < items.length; i++) {
            ItemStack is = items[i];
            if(is == null) continue;
            
            // Lookup uses ItemStack equality, so a slot matches only a stored stack equal to it.
            if(!map.containsKey(is)) continue;
            int amt = is.getAmount();
            
            Map<CEHandler, Integer> ceHandlers = map.get(is);
            is = config.applyEnchantments(is, ceHandlers);
            
            // The enchanted copy goes through config.refreshItem before replacing the slot.
            items[i] = config.refreshItem(is, true, false);
        }
        
        
        p.getInventory().setContents(items);
        // Runs after the write-back, so the player's map is used for one close only.
        forget(p.getUniqueId());
    }
    
    /**
     * One-shot task that schedules itself in its constructor, so constructing one is enough to run
     * it; a non-null context receives the final result through a reflective call.
     */
    class AnvilTask extends BukkitRunnable {
        
        private AnvilInventory inventory;
        private UUID playerId;
        private ItemStack result;
        private Object context;
        /**
         * Indexes used by run: 1 is the debug key, 2, 7, 3 and 5 are log prefixes, 6 a permission,
         * 0 an argument to formatName, and 4 the method invoked on context.
         */
        private static final String[] taskStrings;
        
        // decodes the string table
        static {
            // Two passes, each over its own source with its own first segment size and key; every
            // char is XORed with the key combined with a mask picked by position mod 7, and each
            // segment is interned into decoded.
            String[] decoded = new String[8];
            int n = 0;
            String s = "";
            int length = s.length();
            int size = '\u0012';
            int index = -1;
            int key = 93;
            boolean second = false;
            while(true) {
                index++;
                char[] chars = s.substring(index, index + size).toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch(j % 7) {
                    case 0: mask = 106; break;
                    case 1: mask = 104; break;
                    case 2: mask = 63; break;
                    case 3: mask = 28; break;
                    case 4: mask = 33; break;
                    case 5: mask = 88; break;
                    default: mask = 51; break;
                    }
                    chars[j] = (char)(chars[j] ^ (key ^ mask));
                    j++;
                } while(j < chars.length);
                decoded[n++] = new String(chars).intern();
                // Each later segment is preceded by a char holding its length, read here before
                // index is advanced past it.
                if((index += size) < length) {
                    size = s.charAt(index);
                    continue;
                }
                // After the first source is used up the loop switches to the second; finishing the
                // second ends it.
                if(second) break;
                second = true;
                s = "";
                length = s.length();
                size = '\u0018';
                index = -1;
                key = 35;
            }
            taskStrings = decoded;
        }
        
        AnvilTask(Object context, AnvilInventory inv, UUID id, ItemStack result) {
            this.inventory = inv;
            this.playerId = id;
            this.result = result;
            this.context = context;
            
            // Scheduling with the plugin instance runs run on the main thread on a later tick,
            // after the click that created the task has been applied to the slots.
            runTask(TokenEnchant.getInstance());
        }

        @Tag("anvil_run")
        public void run() {
            boolean d_ = TokenEnchant.isDebugged(taskStrings[1]);
            
            // An anvil nobody is viewing has its task cancelled and its entry dropped.
            if(inventory.getViewers().size() == 0) { cancel(); openTasks.remove(inventory); }
            
            ItemStack left = inventory.getItem(0);
            ItemStack right = inventory.getItem(1);
            ItemStack r = inventory.getItem(2);
            // Falls back to the left item's current name, which computeResult treats as no rename.
            String rename = readRename(inventory, displayNameOf(left));
            
            // Layout is { cost, repair items used, result item }.
            Object[] results = computeResult(left, right, rename);
            
            if(d_) TokenEnchant.LOGGER.info(taskStrings[2] + results[0]);
            if(d_) TokenEnchant.LOGGER.info(taskStrings[7] + results[1]);
            if(d_) TokenEnchant.LOGGER.info(taskStrings[3] + results[2]);
            
            int cost = (int)results[0];
            ItemStack resItem = (ItemStack)results[2];
            // Nothing to offer: the output slot is left as is and only the task entry is cleared.
            if(cost <= 0 || resItem == null) {
                openTasks.remove(inventory);
                return;
            }
            
            Player owner = Bukkit.getPlayer(playerId);
            int maxLevels = Config.getMaxAnvilCost();
            // A negative maximum means no cap; with a maximum of 30, a cost of 45 becomes 30.
            if(maxLevels > -1 && cost > maxLevels) cost = maxLevels;
            PlayerInventories.setRepairCost(owner, inventory, cost);
            
            // Players holding the permission get the result's display name passed through
            // ColorCodes.formatName.
            if(resItem.hasItemMeta() && resItem.getItemMeta().hasDisplayName() && owner.hasPermission(taskStrings[6])) {
                resItem = ItemStackUtil.setDisplayName(resItem, ColorCodes.formatName(owner, taskStrings[0], resItem.getItemMeta().getDisplayName()));
            }
            
            resItem = config.refreshItem(resItem, true, true);
            if(d_) TokenEnchant.LOGGER.info(taskStrings[5] + resItem);
            inventory.setItem(2, resItem);
            
            if(context != null) {
                // Any failure in the callback is swallowed, so the task entry is still removed
                // below.
                try { ClassScanner.invoke(context, taskStrings[4], new Object[] { resItem }); }
                catch(Throwable ignored) {}
            }
            
            openTasks.remove(inventory);
        }

    }
    
    /**
     * The event fires before the click changes the slots, which is why the work is deferred to
     * AnvilTask.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    @EventAlias(key = "InventoryClickEvent_Anvil")
    public void onInventoryClick(InventoryClickEvent e) {
        if(!(e.getWhoClicked() instanceof Player)) return;
        
        
        Player p = (Player)e.getWhoClicked();
        Inventory i = e.getInventory();
        
        if(!i.getType().equals(InventoryType.ANVIL)) return;
        
        AnvilInventory inv = (AnvilInventory)e.getInventory();
        int slot = e.getRawSlot();
        ItemStack updatedItem = inv.getItem(2);
        ItemStack item0 = inv.getItem(0);
        ItemStack item1 = inv.getItem(1);
        // Clicks on the output slot (raw slot 2) are ignored, so taking the result does not start
        // another computation.
        if(slot == 2) return;
        if(item0 == null) {
            return;
        }
        if(item1 == null) {
            return;
        }
        
        // Inputs that do not qualify return without touching an already pending task.
        if((item0.getType().equals(item1.getType())
                || item1.getType() == Material.ENCHANTED_BOOK)) {
            // Cancelling the older task ensures only the latest click's state is priced.
            if(openTasks.containsKey(inv)) {
                openTasks.get(inv).cancel();
                openTasks.remove(inv);
            }
        } else { return; }
        if(p != null) {
            AnvilTask task = new AnvilTask(null, inv, p.getUniqueId(), updatedItem);
            openTasks.put(inv, task);
        }
    }
    
    // returns { cost, repair items used, result item }
    private Object[] computeResult(ItemStack leftIn, ItemStack rightIn,
            String rename) {
        // cost stays 0 for an empty left slot, which the caller treats as no output.
        int cost = 0;
        int recoverUses = 0;

        ItemStack left = leftIn != null ? leftIn.clone() : null;

        ItemStack result = null;

        if(left != null && !left.getType().equals(Material.AIR)) {
            cost = 1;
            // result starts as a copy of the left input; map holds its custom enchantments, is
            // updated with merged levels and applied to result at the end.
            result = leftIn.clone();
            if(leftIn.hasItemMeta()) result.setItemMeta(leftIn.getItemMeta());
            ItemStack right = rightIn != null ? rightIn.clone() : null;
            Map<CEHandler, Integer> map = Config.getEnchantManager()
                    .getEnchantments(result, false);
            
            // Prior work of both inputs is summed, e.g. left 3 and right 1 gives a base of 4.
            int baseRepairCost = ItemStackUtil.getRepairCost(result)
                    + (ItemStackUtil.isEmpty(right)
                    ? 0 : ItemStackUtil.getRepairCost(right));
            int levelCost = 0;
            
            if(!ItemStackUtil.isEmpty(right)) {
                boolean isBook = right.getType().equals(Material.ENCHANTED_BOOK);
                Map<Enchantment, Integer> stored = isBook
                        ? ((EnchantmentStorageMeta)right.getItemMeta()).getStoredEnchants() : null;
                // hasBook only when the book stores at least one enchantment.
                boolean hasBook = isBook && stored != null && stored.size() > 0;
                // result is copied from left, so maxDmg and curDmg are the same maximum
                // durability; rmtDmg is the right item's.
                int maxDmg = ItemStackUtil.getMaxDurability(left);
                int curDmg = ItemStackUtil.getMaxDurability(result);
                int rmtDmg = ItemStackUtil.getMaxDurability(right);
                
                // Material repair path, taken only for an unmarked left item that sameKind
                // accepts.
                if(!isMarked(result)
                        && (sameKind(result, right))) {
                    // repair with material
                    int minItemCount = Math.min(ItemStackUtil.getDamage(result), curDmg/4);
                    // An undamaged item cannot be repaired, so cost 0 is returned.
                    if(minItemCount <= 0) return new Object[] { 0, recoverUses, result };
                    int n = 0;
                    while(minItemCount > 0 && n < right.getAmount()) {
                        result = ItemStackUtil.setDamage(result, ItemStackUtil.getDamage(result) - minItemCount);
                        levelCost++;
                        
                        minItemCount = Math.min(ItemStackUtil.getDamage(result), curDmg/4);
                        n++;
                    }
                    recoverUses = n;
                } else {
                    // Without a book, the right item must share the left item's material and the
                    // left item must not be marked.
                    if(!hasBook && (!result.getType().equals(right.getType())
                            || isMarked(result))) {
                        return new Object[] { 0, recoverUses, result };
                    }
                    
                    if(!isMarked(result) && !hasBook) {
                        // New damage is max durability minus both items' remaining durability and
                        // a 12% bonus, floored at 0: max 250, left damage 100, right damage 200
                        // gives 250 - (150 + 50 + 30) = 20, costing 2 levels.
                        int repairCost1 = maxDmg - ItemStackUtil.getDamage(left);
                        int repairCost2 = curDmg
                                - (repairCost1
                                + (rmtDmg - ItemStackUtil.getDamage(right)
                                + curDmg * 12/100));
                        if(repairCost2 < 0) repairCost2 = 0;
                        if(repairCost2 < ItemStackUtil.getDamage(result)) {
                            result = ItemStackUtil.setDamage(result, repairCost2);
                            levelCost += 2;
                        }
                    }
                    
                    Map<CEHandler, Integer> enches = Config.getEnchantManager()
                            .getEnchantments(right, false);
                    boolean reallyReplace = false;
                    boolean stillApply = false;
                    Iterator<Map.Entry<CEHandler, Integer>> i = enches.entrySet()
                            .iterator();
                    while(i.hasNext()) {
                        Map.Entry<CEHandler, Integer> entry = i.next();
                        CEHandler ce = entry.getKey();
                        if(ce == null) continue;
                        int levelResult = map.getOrDefault(ce, 0);
                        int levelRight = enches.get(ce);
                        int finalLevel;
                        // ADD sums levels; MAX keeps the higher; any other mode raises equal
                        // levels by one and otherwise keeps the higher, so 2 and 2 give 3, 3 and 1
                        // give 3.
                        switch(ce.getMergeMode()) {
                        case ADD:
                            finalLevel = levelResult + levelRight;
                            break;
                        case MAX:
                            finalLevel = Math.max(levelRight, levelResult);
                            break;
                        default:
                            finalLevel = levelResult == levelRight
                                    ? levelRight + 1 : Math.max(levelRight, levelResult);
                            break;
                        }
                        finalLevel = Integer.min(finalLevel, ce.getMergeMax());
                        // Enchantments that fit neither the left item nor a left book are skipped
                        // but recorded in reallyReplace.
                        boolean canApply = ce.canEnchantItem(left) 
                                || left.getType().equals(Material.ENCHANTED_BOOK);
                        if(!canApply) {
                            reallyReplace = true;
                            continue;
                        }
                        stillApply = true;
                        if(finalLevel > ce.getMaxLevel()) {
                            finalLevel = ce.getMaxLevel();
                        }
                        map.put(ce, finalLevel);
                        int rarityMultiplier = 0;
                        // Cost per level by rarity, halved with a floor of 1 when the right item
                        // is a book: RARE level 3 from a book adds 2 × 3 = 6.
                        switch(ce.getRarity()) {
                        case COMMON: rarityMultiplier = 1; break;
                        case UNCOMMON: rarityMultiplier = 2; break;
                        case RARE: rarityMultiplier = 4; break;
                        case VERY_RARE: rarityMultiplier = 8; break;
                        default: break;
                        }
                        rarityMultiplier = hasBook ? Math.max(1, rarityMultiplier/2) : rarityMultiplier;
                        levelCost += rarityMultiplier * finalLevel;
                        // With more than one item in the left stack, levelCost ends each applied
                        // enchantment at 40.
                        if(left.getAmount() > 1) levelCost = 40;
                    }
                    
                    // Rejected only when the right item had custom enchantments and none of them
                    // fit; with none at all, both flags stay false and the result continues.
                    if(reallyReplace && !stillApply) return new Object[] { 0, recoverUses, result };
                    
                }
            }
            
            // An empty name or one equal to the current name counts as no rename.
            if(rename == null
                    || rename.isEmpty() || rename.equals(displayNameOf(left))) {
                rename = null;
            }
            
            int renameCost = 0;
            if(rename != null) {
                // A rename adds exactly one level.
                renameCost++;
                levelCost += renameCost;
                ItemMeta meta = result.getItemMeta();
                meta.setDisplayName(rename);
                result.setItemMeta(meta);
            }
                
            cost = baseRepairCost + levelCost;
            // No level cost means nothing changed, so the result is dropped and the caller offers
            // nothing.
            if(levelCost <= 0) result = null;
            
            // a rename alone is capped below the maximum cost
            if(renameCost == levelCost && renameCost > 0 && cost >= maxCost) {
                cost = maxCost - 1;
            }
            // New prior-work value is the larger of result's and right's, then grown by nextCost
            // unless only renamed, e.g. 3 becomes 7.
            if(!ItemStackUtil.isEmpty(result)) {
                int newCost = ItemStackUtil.getRepairCost(result);
                if(!ItemStackUtil.isEmpty(right)
                        && newCost < ItemStackUtil.getRepairCost(right))
                    newCost = ItemStackUtil.getRepairCost(right);
                if(renameCost != levelCost || renameCost == 0) newCost = nextCost(newCost);
                result = ItemStackUtil.setRepairCost(result, newCost);
            }
            // Merged custom enchantments are written onto result only when there is one.
            result = result != null ? Config.getEnchantManager().applyEnchantments(result, map) : result;
        }
        
        return new Object[] { cost, recoverUses, result };
        
    }
    /**
     * Prior-work growth: 0, 1, 3, 7, 15.
     */
    private static int nextCost(int i) {
        return i * 2 + 1;
    }
    
    /**
     * Threshold for the rename-only cap in computeResult.
     */
    private int maxCost = 40;
    
    /**
     * Reflectively reaches the anvil's container through strings[2] and reads the typed name with
     * strings[0]; any failure or null container keeps the passed-in fallback.
     */
    private static String readRename(AnvilInventory inv, String newName) {
        try {
            Object repairContainer = ClassScanner.invoke(inv, strings[2]);
            if(repairContainer != null) {
                newName = (String)ClassScanner
                        .invoke(repairContainer,
                        new String[] { strings[0], "", "" });
            }
        } catch(Throwable ignored) {}
        return newName;
    }
    
    /**
     * Empty for null, the base item name otherwise, overridden by a display name in the meta.
     */
    private static String displayNameOf(ItemStack stack) {
        String newName = "";
        if(stack == null) return newName;
        newName = ItemStackUtil.getItemName(stack);
        if(!stack.hasItemMeta()) return newName;
        if(stack.getItemMeta().hasDisplayName())
            newName = stack.getItemMeta().getDisplayName();
        return newName;
    }
    
    /**
     * True only when the flag bits stored under strings[1] equal exactly 1.
     */
    public boolean isMarked(ItemStack item) {
        byte bits = BlockInfos.getFlagBits(item, strings[1]);
        bits = bits == 1 ? (byte)1 : (byte)0;
        return (bits & 1) != 0;
    }
    public boolean sameKind(ItemStack left, ItemStack right) {
        String r1 = left.getType().name();
        String r2 = right.getType().name();
        // Identical material names give false, so same-type combining goes to the enchantment
        // branch rather than material repair.
        return r1.equals(r2) ? false : r1.startsWith(right.getType().name().split("")[0]);
    }
    
    /**
     * Used by readRename (indexes 0 and 2) and isMarked (index 1).
     */
    private static final String[] strings;
    
    // decodes the string table and sets up the shared maps
    static {
        // Single pass with key 87 over one source, filling three entries the same way as
        // AnvilTask's table.
        String[] decoded = new String[3];
        int n = 0;
        String s = "";
        int length = s.length();
        int size = '\n';
        int index = -1;
        while(true) {
            index++;
            char[] chars = s.substring(index, index + size).toCharArray();
            int j = 0;
            do {
                int mask;
                switch(j % 7) {
                case 0: mask = 112; break;
                case 1: mask = 84; break;
                case 2: mask = 101; break;
                case 3: mask = 125; break;
                case 4: mask = 89; break;
                case 5: mask = 89; break;
                default: mask = 119; break;
                }
                chars[j] = (char)(chars[j] ^ (87 ^ mask));
                j++;
            } while(j < chars.length);
            decoded[n++] = new String(chars).intern();
            if((index += size) >= length) break;
            size = s.charAt(index);
        }
        strings = decoded;
        TokenEnchant.registerDebugKeys(AnvilListener.class);
        TokenEnchant.registerDebugKeys(AnvilTask.class);
        // Created here so the static maps exist before any handler or task reads them.
        openTasks = new HashMap<>();
        pendingEnchants = new HashMap<>();
    }
    
}
