package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.lib.reflect.ClassFinder;
import com.welvinia.tokenenchant.lib.util.annotation.EventKey;
import com.welvinia.tokenenchant.inventory.InventorySnapshots;
import com.welvinia.tokenenchant.inventory.SpawnerItemUtil;
import com.welvinia.tokenenchant.lib.util.nbt.NbtItemHelper;
import com.welvinia.tokenenchant.lib.util.version.VersionCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Computes anvil results for items carrying custom enchants.
 */
public abstract class AnvilEnchantListener extends SignListener {

    // One pending task per anvil; it recomputes the result item after a click.
    protected static Map<AnvilInventory, AnvilUpdateTask> activeTasks;
    private int maxCost = 40;
    // Stored custom enchants per player, keyed by item, reapplied when the anvil closes.
    protected static Map<UUID, Map<ItemStack, Map<CEHandler, Integer>>> playerEnchants;

    public AnvilEnchantListener(TokenEnchant plugin, Config config) {
        super(plugin, config);
    }

    private Map<ItemStack, Map<CEHandler, Integer>> getEnchantMap(UUID playerId) {
        if (playerEnchants == null) {
            playerEnchants = new HashMap<>();
        }
        if (!playerEnchants.containsKey(playerId)) {
            playerEnchants.put(playerId, new HashMap<>());
        }

        return playerEnchants.get(playerId);
    }

    private void clearPlayer(UUID playerId) {
        getEnchantMap(playerId).clear();
        playerEnchants.remove(playerId);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!e.getInventory().getType().equals(InventoryType.ANVIL)) {
            return;
        }

        // Nothing is restored on 1.13 and later.
        if (VersionCheck.isAtLeast(1, 13)) {
            return;
        }

        if (!(e.getPlayer() instanceof Player)) {
            return;
        }
        Player player = (Player) e.getPlayer();

        // Reapply the stored enchants to the player's items.
        ItemStack[] contents = player.getInventory().getContents();

        Map<ItemStack, Map<CEHandler, Integer>> map = getEnchantMap(player.getUniqueId());

        for (int i = 0; i < contents.length; ++i) {
            if (contents[i] != null) {

                if (map.containsKey(contents[i])) {
                    Map<CEHandler, Integer> m = map.get(contents[i]);

                    int amount = contents[i].getAmount();
                    contents[i] = settings.updateItem(settings.applyEnchants(contents[i], m), true, false);
                }
            }
        }
        player.getInventory().setContents(contents);

        clearPlayer(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    @EventKey(name = "InventoryClickEvent_Anvil")
    public void onInventoryClick(InventoryClickEvent e) {

        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) e.getWhoClicked();

        if (!e.getInventory().getType().equals(InventoryType.ANVIL)) {
            return;
        }

        final AnvilInventory inv = (AnvilInventory) e.getInventory();

        int slot = e.getRawSlot();

        // The current result item (from before event)
        ItemStack oldResultItem = inv.getItem(2); // result

        ItemStack slot0 = inv.getItem(0);
        ItemStack slot1 = inv.getItem(1);

        if (slot == 2) {
            return;
        }

        if (slot0 == null || slot1 == null) {
            return;
        }

        // Only the same item type or an enchanted book in the second slot.
        if (!slot0.getType().equals(slot1.getType()) && slot1.getType() != Material.ENCHANTED_BOOK) {
            return;
        }

        // Replace a pending task for this anvil.
        if (activeTasks.containsKey(inv)) {
            activeTasks.get(inv).cancel();
            activeTasks.remove(inv);
        }

        // Schedule a task that recomputes the result.
        if (player != null) {
            AnvilUpdateTask task = new AnvilUpdateTask(null, inv, player.getUniqueId(), oldResultItem);
            activeTasks.put(inv, task);
        }
    }

    // Returns { cost, number of repair items used, result item }.
    private Object[] computeResult(ItemStack slot0, ItemStack slot1, String renameText) {

        ItemStack baseItem = slot0 != null ? slot0.clone() : null;
        int cost = 0;
        int repairCost = 0;
        int renameCost = 0;
        int mergeCost = 0;

        // Nothing to do without an item in the first slot.
        if (baseItem == null || baseItem.getType().equals(Material.AIR)) {
            return new Object[] { 0, mergeCost, null };
        }

        ItemStack resultItem = slot0.clone();
        ItemStack source = slot1 != null ? slot1.clone() : null;

        Map<CEHandler, Integer> newEnchants = Config.getRegistry().getEnchantsFor(resultItem, false);

        int resultCount = repairCost + SpawnerItemUtil.getCount(resultItem);
        int oldCount = SpawnerItemUtil.isEmpty(source) ? 0 : SpawnerItemUtil.getCount(source);
        int newItemCount = resultCount + oldCount;

        if (!SpawnerItemUtil.isEmpty(source)) {
            boolean isBook = source.getType().equals(Material.ENCHANTED_BOOK);
            Map<Enchantment, Integer> storedEnchants = isBook
                    ? ((EnchantmentStorageMeta) source.getItemMeta()).getStoredEnchants()
                    : null;
            boolean hasEnchants = isBook && storedEnchants != null && storedEnchants.size() > 0;

            int baseMaxDurability = SpawnerItemUtil.getMaxDurability(baseItem);
            int resultMaxDurability = SpawnerItemUtil.getMaxDurability(resultItem);
            int sourceMaxDurability = SpawnerItemUtil.getMaxDurability(source);

            if (!hasFlag(resultItem) && isSameFamily(resultItem, source)) {
                // Repair with material items, up to a quarter of the durability per item.
                int durability = Math.min(SpawnerItemUtil.getDamage2(resultItem), resultMaxDurability / 4);

                if (durability <= 0) {
                    return new Object[] { 0, mergeCost, resultItem };
                }

                int used = 0;
                for (; durability > 0 && used < source.getAmount(); ++used) {
                    resultItem = SpawnerItemUtil.setDamage2(resultItem,
                            SpawnerItemUtil.getDamage2(resultItem) - durability);
                    ++cost;
                    durability = Math.min(SpawnerItemUtil.getDamage2(resultItem), resultMaxDurability / 4);
                }
                mergeCost = used;
            } else {
                if (!hasEnchants) {
                    if (!resultItem.getType().equals(source.getType()) || hasFlag(resultItem)) {
                        return new Object[] { 0, mergeCost, resultItem };
                    }
                }

                // Combine the durability of both items.
                if (!hasFlag(resultItem) && !hasEnchants) {
                    int remainingDurability = baseMaxDurability - SpawnerItemUtil.getDamage2(baseItem);
                    int resultDamage = resultMaxDurability - (remainingDurability
                            + (sourceMaxDurability - SpawnerItemUtil.getDamage2(source)
                                    + resultMaxDurability * 12 / 100));

                    if (resultDamage < 0) {
                        resultDamage = 0;
                    }
                    if (resultDamage < SpawnerItemUtil.getDamage2(resultItem)) {
                        resultItem = SpawnerItemUtil.setDamage2(resultItem, resultDamage);
                        cost += 2;
                    }
                }

                Map<CEHandler, Integer> sourceEnchants = Config.getRegistry().getEnchantsFor(source, false);
                boolean canEnchant = false;
                boolean hasInvalidEnchant = false;

                // Merge the enchants of the second item into the result.
                for (Map.Entry<CEHandler, Integer> entry : sourceEnchants.entrySet()) {
                    CEHandler im = entry.getKey();
                    if (im == null) {
                        continue;
                    }
                    int oldLevel = newEnchants.getOrDefault(im, 0);

                    int newLevel = sourceEnchants.get(im);

                    switch (im.getMergeMode()) {
                    case ADD:
                        newLevel = oldLevel + newLevel;
                        break;
                    case MAX:
                        newLevel = Math.max(newLevel, oldLevel);
                        break;
                    default:
                        // Both the same, so add one more, else take the highest level.
                        newLevel = oldLevel == newLevel ? newLevel + 1 : Math.max(newLevel, oldLevel);
                        break;
                    }

                    boolean applicable = im.canEnchantItem(baseItem);
                    if (baseItem.getType().equals(Material.ENCHANTED_BOOK)) {
                        applicable = true;
                    }
                    if (!applicable) {
                        hasInvalidEnchant = true;
                        continue;
                    }
                    canEnchant = true;

                    if (newLevel > im.getMaxLevel()) {
                        newLevel = im.getMaxLevel();
                    }
                    newEnchants.put(im, newLevel);
                    int newMergeCost = 0;

                    switch (im.getRarity()) {
                    case COMMON:
                        newMergeCost = 1;
                        break;
                    case UNCOMMON:
                        newMergeCost = 2;
                        break;
                    case RARE:
                        newMergeCost = 4;
                        break;
                    case VERY_RARE:
                        newMergeCost = 8;
                        break;
                    }

                    // Books cost half.
                    if (hasEnchants) {
                        newMergeCost = Math.max(1, newMergeCost / 2);
                    }
                    cost += newMergeCost * newLevel;

                    if (baseItem.getAmount() > 1) {
                        cost = 40;
                    }
                }

                if (hasInvalidEnchant && !canEnchant) {
                    return new Object[] { 0, mergeCost, resultItem };
                }
            }
        }

        // has a rename
        if (renameText != null && !renameText.isEmpty() && !renameText.equals(getItemName(baseItem))) {
            renameCost = 1;
            cost += renameCost;

            ItemMeta meta = resultItem.getItemMeta();
            meta.setDisplayName(renameText);
            resultItem.setItemMeta(meta);
        }

        int finalCost = newItemCount + cost;

        if (cost <= 0) {
            resultItem = null;
        }

        // Renaming alone stays below the maximum cost.
        if (renameCost == cost && renameCost > 0 && finalCost >= maxCost) {
            finalCost = maxCost - 1;
        }

        if (!SpawnerItemUtil.isEmpty(resultItem)) {
            int count = SpawnerItemUtil.getCount(resultItem);
            if (!SpawnerItemUtil.isEmpty(source) && count < SpawnerItemUtil.getCount(source)) {
                count = SpawnerItemUtil.getCount(source);
            }
            if (renameCost != cost || renameCost == 0) {
                count = doubleCost(count);
            }
            resultItem = SpawnerItemUtil.setCount(resultItem, count);
        }

        if (resultItem != null) {
            resultItem = Config.getRegistry().applyEnchants(resultItem, newEnchants);
        }

        return new Object[] { finalCost, mergeCost, resultItem };
    }

    class AnvilUpdateTask extends BukkitRunnable {
        // Contains the anvil this task works with
        private AnvilInventory anvilInventory;
        // Contains the player using the anvil
        private UUID playerId;
        private ItemStack resultItem;
        private Object sender;
        private static final String[] messages;

        static {
            String[] decoded = new String[6];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            char segmentLength = '\u0018';
            int index = -1;
            int base = 96;
            boolean lastPart = false;
            while (true) {
                index++;
                char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
                int pos = 0;
                do {
                    int key;
                    switch (pos % 7) {
                    case 0:
                        key = 75;
                        break;
                    case 1:
                        key = 51;
                        break;
                    case 2:
                        key = 91;
                        break;
                    case 3:
                        key = 20;
                        break;
                    case 4:
                        key = 86;
                        break;
                    case 5:
                        key = 21;
                        break;
                    default:
                        key = 10;
                        break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (base ^ key));
                    pos++;
                } while (pos < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((index += segmentLength) < encodedLength) {
                    segmentLength = encoded.charAt(index);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                // The remaining strings come from a second encoded part.
                encoded = "";
                encodedLength = "".length();
                segmentLength = '\u0003';
                index = -1;
                base = 51;
                lastPart = true;
            }
            messages = decoded;
        }

        AnvilUpdateTask(Object sender, AnvilInventory inv, UUID playerId, ItemStack oldResult) {
            this.anvilInventory = inv;
            this.playerId = playerId;
            this.resultItem = oldResult;
            this.sender = sender;

            this.runTask(TokenEnchant.getInstance());
        }

        @Override
        public void run() {

            if (anvilInventory.getViewers().size() == 0) {
                this.cancel();
                activeTasks.remove(anvilInventory);
            }

            // The current items in the table
            ItemStack newFirstSlotItem = anvilInventory.getItem(0);
            ItemStack newSecondSlotItem = anvilInventory.getItem(1);
            // The current result item
            ItemStack newResultItem = anvilInventory.getItem(2);

            String renameText = getRenameText(anvilInventory, getItemName(newFirstSlotItem));

            Object[] result = computeResult(newFirstSlotItem, newSecondSlotItem, renameText);
            if (TokenEnchant.DEBUG) {
                TokenEnchant.LOGGER.info(messages[3] + result[0]);
                TokenEnchant.LOGGER.info(messages[4] + result[1]);
                TokenEnchant.LOGGER.info(messages[5] + result[2]);
            }

            int actualCost = ((Integer) result[0]).intValue();
            ItemStack newResult = (ItemStack) result[2];

            // no result to show.
            if (actualCost <= 0 || newResult == null) {
                activeTasks.remove(anvilInventory);
                return;
            }

            // Get the player.
            Player player = Bukkit.getPlayer(playerId);

            // Cap the cost at the configured maximum, if any.
            int maxRepairCost = Config.getMaxRepairCost();

            if (maxRepairCost > -1 && actualCost > maxRepairCost) {
                actualCost = maxRepairCost;
            }
            // Send the price to the client
            InventorySnapshots.setAnvilRepairCost(player, anvilInventory, actualCost);

            boolean checkPermission = newResult.hasItemMeta()
                    && newResult.getItemMeta().hasDisplayName()
                    && player.hasPermission(messages[0]);

            if (checkPermission) {
                newResult = SpawnerItemUtil.setDisplayName(newResult,
                        ChatColor.translateAlternateColorCodes('&', newResult.getItemMeta().getDisplayName()));
            }

            newResult = settings.updateItem(newResult, true, true);

            if (TokenEnchant.DEBUG) {
                TokenEnchant.LOGGER.info(messages[1] + newResult);
            }
            anvilInventory.setItem(2, newResult);
            if (sender != null) {
                try {
                    ClassFinder.invoke(sender, messages[2], new Object[] { newResult });
                } catch (Throwable e) {
                    // Do nothing we tried
                }
            }

            activeTasks.remove(anvilInventory);
        }
    }

    private static final String[] lookupStrings2;

    static {
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u000b';
        int index = -1;
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 60;
                    break;
                case 4:
                    key = 37;
                    break;
                case 5:
                    key = 114;
                    break;
                default:
                    key = 114;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ (110 ^ key));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += segmentLength) >= encodedLength) {
                break;
            }
            segmentLength = encoded.charAt(index);
        }
        lookupStrings2 = decoded;
        activeTasks = new HashMap<>();
        playerEnchants = new HashMap<>();
    }

    private static int doubleCost(int cost) {
        return cost * 2 + 1;
    }

    // What the player typed in the text box, or the given name if unavailable.
    private static String getRenameText(AnvilInventory inv, String defaultName) {
        String s = defaultName;
        try {
            Object class_Anvil = ClassFinder.invoke(inv, lookupStrings2[2]);
            if (class_Anvil == null) {
                return s;
            }

            Object chatComponent = ClassFinder.invoke(class_Anvil, new String[] { lookupStrings2[1], "", "" });
            s = (String) chatComponent;

        } catch (Throwable e) {
            // Do nothing.
        }

        return s;
    }

    /* Get the current name of the item */
    private static String getItemName(ItemStack item) {
        String name = "";
        if (item == null) {
            return name;
        }
        name = SpawnerItemUtil.getEntityName(item);
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            name = item.getItemMeta().getDisplayName();
        }
        return name;
    }

    // Reads the byte flag stored in the item's NBT data.
    public boolean hasFlag(ItemStack item) {
        byte flag = NbtItemHelper.getByteTag(item, lookupStrings2[0]);
        return flag == 1;
    }

    /* Check if they are the same family */
    public boolean isSameFamily(ItemStack item, ItemStack toolItem) {
        // Same Item
        if (item.getType().name().equals(toolItem.getType().name())) {
            return false;
        }
        // Compares the start of both type names.
        return item.getType().name().startsWith(toolItem.getType().name().split("")[0]);
    }
}
