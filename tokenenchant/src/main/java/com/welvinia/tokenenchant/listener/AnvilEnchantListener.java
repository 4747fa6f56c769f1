/*
 * On servers older than 1.13, this listener hides custom (non-vanilla) enchantments from a
 * player's inventory while an anvil is open and restores them when it closes. When the anvil
 * opens, each stack that loses an enchantment is swapped for a stripped copy, and its levels are
 * stored in playerEnchants under that player's UUID, keyed by the stripped stack. CombineTask runs
 * once on a later tick. It reads the three anvil slots and asks combineItems to merge the
 * enchantment maps of the two inputs, which come either from the remembered entries or from the
 * items themselves. It then writes the result slot and its display name. Closing the anvil
 * reapplies the stored levels to every matching stack and then drops the player's entry, so the
 * open handler must run before the close handler for anything to be restored.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.itemutil.ItemHelper;
import com.welvinia.tokenenchant.version.VersionChecker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public abstract class AnvilEnchantListener extends BaseListener {

    /**
     * Shared by every listener instance, keyed by the anvil inventory; a task removes its own
     * entry when it finishes a run.
     */
    protected static Map<AnvilInventory, CombineTask> activeTasks;
    /**
     * Maps a player UUID to stripped stack to custom enchantment levels; lookups rely on ItemStack
     * equals and hashCode, so a stored key matches only a stack equal to it, including its amount.
     */
    protected static Map<UUID, Map<ItemStack, Map<CEHandler, Integer>>> playerEnchants;
    /**
     * Filled once in the static block; the debug logging reads indexes 0 to 11.
     */
    private static final String logMessages[];

    static {
        // Log messages are stored XOR-encoded in length-prefixed segments
        String[] messages = new String[12];
        // Gives every slot a non-null string even if decoding fills fewer than twelve.
        java.util.Arrays.fill(messages, "");
        // The first call returns the next free index, and the second call continues filling from
        // there.
        int count = decodeSegments("", 9, 16, messages, 0);
        decodeSegments("", 7, 20, messages, count);
        logMessages = messages;
        activeTasks = new HashMap<AnvilInventory, CombineTask>();
        playerEnchants = new HashMap<UUID, Map<ItemStack, Map<CEHandler, Integer>>>();
    }

    /**
     * Inner class, so it uses the enclosing listener's combineItems and getPlayerMap; building one
     * schedules it.
     */
    class CombineTask extends BukkitRunnable {

        /**
         * Only players with this permission have & color codes in the copied name translated.
         */
        private static final String colorPermission = decode("", 103, new int[]{8, 41, 70, 4, 105, 85, 71});
        private AnvilInventory inventory;
        private ItemStack firstItem;
        private ItemStack secondItem;
        private UUID playerId;
        /**
         * May be null; when it has item meta, its display name is used instead of the first
         * slot's.
         */
        private ItemStack sourceItem;

        CombineTask(AnvilInventory inventory, UUID playerId, ItemStack itemStack) {
            this.inventory = inventory;
            this.playerId = playerId;
            this.sourceItem = itemStack;
            // runTask schedules run() once on the next server tick.
            runTask(TokenEnchant.getInstance());
        }

        public void run() {
            // Cancelling and deregistering here does not return, so the rest of run() still
            // executes.
            if (inventory.getViewers().size() == 0) {

                this.cancel();
                activeTasks.remove(inventory);
            }

            ItemStack first = inventory.getItem(0);
            ItemStack second = inventory.getItem(1);
            ItemStack result = inventory.getItem(2);

            // Compares references with != rather than equals; both fields start null, so the first
            // run always recomputes.
            if (firstItem == null
                    || firstItem != first
                    || secondItem == null
                    || secondItem != second) {
                firstItem = first;
                secondItem = second;

                // Creates the player's map if absent before combineItems reads it.
                getPlayerMap(playerId);

                // combineItems repeats this same-type-or-enchanted-book test and returns null when
                // it fails.
                if (firstItem != null && secondItem != null
                        && (firstItem.getType() == secondItem.getType()
                        || secondItem.getType().equals(Material.ENCHANTED_BOOK))) {
                    // ret[0] is the result stack and ret[1] its enchantment map; null leaves slot
                    // 2 unchanged.
                    Object ret[] = combineItems(playerId, firstItem, secondItem, result);
                    if (ret != null) {
                        inventory.setItem(2, (ItemStack) ret[0]);
                    }
                }
                // Re-reads slot 2 because setItem may have replaced it.
                result = inventory.getItem(2);

                if (result != null && first != null) {
                    String name;
                    if (this.sourceItem != null
                            && this.sourceItem.getItemMeta() != null) {
                        name = this.sourceItem.getItemMeta().getDisplayName();
                    } else {
                        name = first.getItemMeta().getDisplayName();
                    }
                    if (name != null) {
                        Player p = Bukkit.getPlayer(playerId);
                        // Without the permission, the name is copied with its & codes left as they
                        // are.
                        name = (p.hasPermission(colorPermission)) ? ChatColor.translateAlternateColorCodes('&', name) : name;
                        ItemHelper.setDisplayName(result, name);
                    }
                }
            }
            // Removing the entry lets a new CombineTask be registered for this inventory later.
            activeTasks.remove(inventory);
            // When NbtTag has no cache, a three-element array is installed through
            // ArmorEnchantListener.
            if (NbtTag.getTagCache() == null) {
                ArmorEnchantListener.setCache(new NbtTag[3]);
            }
        }
    }

    public AnvilEnchantListener(TokenEnchant plugin, PluginConfig settings) {
        super(plugin, settings);
    }

    /**
     * Lazily creates the outer map and the per-player entry, so this never returns null.
     */
    private Map<ItemStack, Map<CEHandler, Integer>> getPlayerMap(UUID playerId) {
        if (playerEnchants == null) {
            playerEnchants = new HashMap<UUID, Map<ItemStack, Map<CEHandler, Integer>>>();
        }
        if (!playerEnchants.containsKey(playerId)) {
            playerEnchants.put(playerId, new HashMap<ItemStack, Map<CEHandler, Integer>>());
        }

        return playerEnchants.get(playerId);
    }

    private void clearPlayer(UUID playerId) {
        getPlayerMap(playerId).clear();
        playerEnchants.remove(playerId);
    }

    /**
     * LOWEST priority makes Bukkit call this before other listeners, so items are stripped early.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getInventory().getType().equals(InventoryType.ANVIL)) {
            if (TokenEnchant.DEBUG) {
                TokenEnchant.LOGGER.info(logMessages[9] + VersionChecker.getServerVersion());
                TokenEnchant.LOGGER.info(logMessages[8] + VersionChecker.isServerVersionAtLeast(1, 13));
            }

            // On 1.13 and newer, nothing is stripped or remembered.
            if (VersionChecker.isServerVersionAtLeast(1, 13)) {
                return;
            }

            HumanEntity he = event.getPlayer();
            // instanceof already rejects null; non-player viewers are skipped.
            if (he == null || !(he instanceof Player)) {
                return;
            }

            Player p = (Player) he;
            // The array is edited in place and written back with setContents once the loop ends.
            ItemStack ci[] = p.getInventory().getContents();

            Map<ItemStack, Map<CEHandler, Integer>> inventoryEnchantmentsMap = new HashMap<ItemStack, Map<CEHandler, Integer>>();

            for (int i = 0; i < ci.length; i++) {
                ItemStack itemStack = ci[i];
                if (itemStack == null) {
                    continue;
                }

                int amt = itemStack.getAmount();
                Map<CEHandler, Integer> ench = PluginConfig.getInstance().getEnchantments(itemStack, false);
                // Returns the same instance when no non-vanilla enchantment was removed.
                ItemStack itemStack2 = stripEnchants(itemStack, ench);

                if (TokenEnchant.DEBUG) {
                    TokenEnchant.LOGGER.info(logMessages[4] + itemStack2 + logMessages[6] + itemStack + logMessages[5] + itemStack2.equals(itemStack));
                }

                // Unchanged stacks are skipped, so the map holds only items that lost an
                // enchantment.
                if (itemStack2.equals(itemStack)) {
                    continue;
                }

                // remember the stripped custom enchantments so they can be restored when the anvil closes
                itemStack2.setAmount(amt);
                // Restoring the amount first makes the key equal to the stack the close handler
                // will find in the inventory.
                inventoryEnchantmentsMap.put(itemStack2, ench);

                ci[i] = itemStack2;
            }

            p.getInventory().setContents(ci);

            if (TokenEnchant.DEBUG) {
                for (Map.Entry<ItemStack, Map<CEHandler, Integer>> entry : inventoryEnchantmentsMap.entrySet()) {
                    TokenEnchant.LOGGER.info(logMessages[10] + entry.getKey());
                }
            }

            // Replaces any map already stored for this player.
            playerEnchants.put(
                    p.getUniqueId(),
                    inventoryEnchantmentsMap);
        }
    }

    /**
     * MONITOR priority runs last, after other listeners have reacted to the close.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!event.getInventory().getType().equals(InventoryType.ANVIL)
                || VersionChecker.isServerVersionAtLeast(1, 13)
                || !(event.getPlayer() instanceof Player)) {
            return;
        }

        Player p = (Player) event.getPlayer();
        ItemStack ci[] = p.getInventory().getContents();

        // If no map was stored on open, an empty one is created and the loop restores nothing.
        Map<ItemStack, Map<CEHandler, Integer>> inventoryEnchantmentsMap = getPlayerMap(p.getUniqueId());

        for (int i = 0; i < ci.length; i++) {
            ItemStack itemStack = ci[i];
            // Only stacks equal to a remembered stripped stack are restored.
            if (itemStack == null || !inventoryEnchantmentsMap.containsKey(itemStack)) {
                continue;
            }

            Map<CEHandler, Integer> enchants = inventoryEnchantmentsMap.get(itemStack);

            int amt = itemStack.getAmount();
            // Stored levels are applied first, then the item is rebuilt with flags true and false.
            itemStack = settings.applyEnchants(itemStack, enchants);
            itemStack = settings.rebuildItem(itemStack, true, false);

            ci[i] = itemStack;
        }

        p.getInventory().setContents(ci);
        // Drops the player's entry after restoring, so a later close finds nothing to reapply.
        clearPlayer(p.getUniqueId());
    }

    /**
     * Works on a copy made with the ItemStack copy constructor and keeps vanilla handlers; it
     * returns the original instance when nothing was removed, which callers detect with equals.
     */
    ItemStack stripEnchants(ItemStack itemStack, Map<CEHandler, Integer> ench) {
        ItemStack item = new ItemStack(itemStack);
        boolean hasRemoved = false;

        for (Map.Entry<CEHandler, Integer> entry : ench.entrySet()) {
            if (!entry.getKey().isVanilla()) {
                item.removeEnchantment(entry.getKey().getEnchantment());
                hasRemoved = true;
            }
        }

        return (hasRemoved) ? item : itemStack;
    }

    private void logEnchants(Map<CEHandler, Integer> ench) {
        if (ench == null) {
            return;
        }
        for (Map.Entry<CEHandler, Integer> entry : ench.entrySet()) {
            TokenEnchant.LOGGER.info(entry.getKey().getName() + logMessages[11] + entry.getValue());
        }
    }

    /**
     * Returns {result stack, its enchantment map}, or null when the inputs cannot combine or the
     * second adds nothing.
     */
    Object[] combineItems(UUID playerId, ItemStack src1, ItemStack src2, ItemStack destOld) {
        if (src1 == null || src2 == null) {
            return null;
        }
        if (!src1.getType().equals(src2.getType())
                && !src2.getType().equals(Material.ENCHANTED_BOOK)) {
            return null;
        }

        Map<ItemStack, Map<CEHandler, Integer>> itemEnchants = getPlayerMap(playerId);

        // An existing result stack is reused and mutated; otherwise a copy of the first input is
        // used.
        ItemStack destItem = ((destOld != null) ? destOld : new ItemStack(src1));
        destItem.setAmount(src1.getAmount());

        if (TokenEnchant.DEBUG) {
            TokenEnchant.LOGGER.info(logMessages[0] + itemEnchants.containsKey(src1));
            logEnchants(itemEnchants.get(src1));
            TokenEnchant.LOGGER.info(logMessages[3] + itemEnchants.containsKey(src2));
            logEnchants(itemEnchants.get(src2));
        }

        // A remembered stripped stack no longer carries its custom enchantments, so its stored
        // levels take priority over reading the item with flag true.
        Map<CEHandler, Integer> enchLevels1 = (itemEnchants.containsKey(src1)) ? itemEnchants.get(src1) : settings.getEnchantments(src1, true);
        Map<CEHandler, Integer> enchLevels2 = (itemEnchants.containsKey(src2)) ? itemEnchants.get(src2) : settings.getEnchantments(src2, true);

        if (TokenEnchant.DEBUG) {
            TokenEnchant.LOGGER.info(logMessages[7]);
            logEnchants(enchLevels1);
            TokenEnchant.LOGGER.info(logMessages[2]);
            logEnchants(enchLevels2);
        }

        // merge only when at least one side has enchantments; an unchanged merge kills the result
        if (enchLevels1.size() > 0 || enchLevels2.size() > 0) {
            Map<CEHandler, Integer> merged = settings.mergeEnchants(destItem, enchLevels1, enchLevels2);
            // If merging leaves the first item's levels unchanged, the second input contributed
            // nothing and no result is offered.
            if (enchLevels1.equals(merged)) {
                return null;
            }
            destItem = settings.applyEnchants(destItem, merged);

            // Rebuilt with both flags true, unlike the close handler, which passes true and false.
            destItem = settings.rebuildItem(destItem, true, true);
        }

        ItemStack result = destItem;

        Map<CEHandler, Integer> resEnch = PluginConfig.getInstance().getEnchantments(result, false);
        if (TokenEnchant.DEBUG) {
            TokenEnchant.LOGGER.info(logMessages[1]);
            logEnchants(resEnch);
        }

        // On 1.12 and older, the result is stripped and remembered like inventory items, so its
        // custom enchantments come back when the anvil closes.
        if (VersionChecker.isServerVersionAtMost(1, 12)) {
            destItem = stripEnchants(result, resEnch);
            // When the stripped copy equals the old result, the unstripped result is returned and
            // nothing new is remembered.
            if (destItem.equals(destOld)) {
                return new Object[]{result, resEnch};
            }

            // Copies the amount so the stored key matches the stack later found in the inventory.
            destItem.setAmount(result.getAmount());
            itemEnchants.put(destItem, resEnch);

            result = destItem;
        }

        return new Object[]{result, resEnch};
    }

    /**
     * Decodes the first firstLength chars, then reads the char after them as the next segment's
     * length and skips it. For example, with firstLength 9, chars 0–8 form segment one, char 9
     * holds length n, and chars 10 to 9+n form segment two. It returns the next free index in out.
     */
    private static int decodeSegments(String data, int firstLength, int key, String[] out, int count) {
        int length = firstLength;
        int pos = 0;
        while (data.length() > 0) {
            out[count++] = decode(data.substring(pos, pos + length), key, new int[]{97, 34, 61, 16, 41, 38, 86});
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            // the next segment's length is stored in the char before it
            length = data.charAt(pos);
            pos++;
        }
        return count;
    }

    /**
     * XORs each char with key ^ table[index % 7], so the table repeats every seven chars; XOR is
     * its own inverse, and the result is interned.
     */
    private static String decode(String text, int key, int[] table) {
        char[] chars = text.toCharArray();
        int index = 0;
        while (index < chars.length) {
            // For example, index 8 uses table[1], because 8 % 7 is 1.
            chars[index] = (char) (chars[index] ^ (key ^ table[index % 7]));
            index++;
        }
        return new String(chars).intern();
    }
}
