/*
 * Breaks the blocks in the plugin's explode event for the player and hands out their drops. On the
 * handler's thread, each non-exempt block gets its state, a BlockInfo and its drops for the held
 * item recorded, and is then set to air. An asynchronous task scales each drop with FortuneCalc
 * when the held item has Fortune. When pickupDrops is off, each item is dropped at its block's
 * location in a separate main-thread task; when it is on, one main-thread task adds the gathered
 * items to the player's inventory.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.util.calc.FortuneCalc;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;
import com.welvinia.tokenenchant.event.TEBlockExplodeEvent;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;
import com.welvinia.tokenenchant.logging.impl.BlockInfos;
import com.welvinia.tokenenchant.logging.impl.console.BlockInfo;
import com.welvinia.tokenenchant.playerdata.PlayerItems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class BlockExplodeListener extends BaseListener {

    /**
     * Seven-entry table cycled by character index in this class's unmask, XORed with the key of
     * each call.
     */
    private static final int[] MASK = {110, 19, 43, 50, 46, 62, 23};

    public BlockExplodeListener(final TokenEnchant plugin, final PluginConfig config) {
        super(plugin, config);
    }

    /**
     * Snapshot of one broken block, taken before the block turns to air, so the later task reads
     * state and drops without touching the world.
     */
    class BlockDrop {
        BlockState          state;
        BlockInfo           blockInfo;
        Collection<ItemStack> drops;

        private static final String[] keys;

        static {
            final String[] strings = new String[5];
            // Filling with empty strings means slots that unpack does not write append nothing in
            // toString, instead of the text "null".
            java.util.Arrays.fill(strings, "");
            // The second unpack starts writing at the count returned by the first, so both sets of
            // pieces go into one array without overlap.
            final int count = unpack("", 2, 57, strings, 0);
            unpack("", 2, 71, strings, count);
            keys = strings;
        }

        @Override
        public String toString() {
            // keys[1] and keys[2] come before the state and keys[0] after it, and each drop is
            // wrapped in keys[4] and keys[3].
            final StringBuilder sb =
                    new StringBuilder(keys[1])
                            .append(keys[2])
                            .append(state.toString())
                            .append(keys[0])
                            ;
            for (final ItemStack is : drops) {
                sb.append(keys[4])
                        .append(is.toString())
                        .append(keys[3])
                    ;
            }
            return sb.toString();
        }
    }

    // The first piece has the given length; every later piece is preceded by a char holding its length.
    private static int unpack(final String packed, int length, final int key,
                              final String[] out, int count) {
        int pos = 0;
        // Unlike the cheque listener's loop, this one checks for an empty packed string first; in
        // that case nothing is written and count comes back unchanged.
        while (packed.length() > 0) {
            out[count++] = unmask(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length())
                return count;
            length = packed.charAt(pos);
            pos++;
        }
        return count;
    }

    private static String unmask(final String piece, final int key) {
        final char[] chars = piece.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ (key ^ MASK[i % 7]));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * The block is fetched again from its world at its location, so its current type is tested
     * against the exemption list.
     */
    private boolean isExemptBlock(final Block block, final List<Material> exemptions) {
        return exemptions
            .contains(block.getWorld().getBlockAt(block.getLocation()).getType());
    }

    /**
     * MONITOR runs after the other priorities, and ignoreCancelled skips events that an earlier
     * handler cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @PriorityOverride(key="TEBlockExplodeEvent")
    public void onBlockExplode(final TEBlockExplodeEvent event) {

        if (!PluginConfig.enabled)
            return;

        final Player player = event.getPlayer();
        final World world = player.getWorld();
        final List<Block> blocks = event.blockList();

        // A null or empty block list ends the handler before the held item is read.
        if (blocks == null || blocks.size() <= 0)
            return;

        // Spectators break nothing: blocks stay and no drops are made.
        if (player.getGameMode() == GameMode.SPECTATOR) return;

        final ItemStack stack = PlayerItems.getHeldItem(player);
        final List<BlockDrop> dropCache = new ArrayList<>();

        for (final Block block : blocks) {
            try {
                // Anything thrown by the exemption check, including a null exemption list, is
                // swallowed, and the block is then broken as if it were not exempt.
                if (isExemptBlock(block, event.getExemptions()))
                    continue;
            } catch (final Throwable ignored) {
            }
            final BlockDrop dropBlock = new BlockDrop();
            // State, info and drops must be read before setType below, or they would describe air.
            dropBlock.state = block.getState();
            dropBlock.blockInfo = BlockInfos.of(block);
            dropBlock.drops = block.getDrops(stack);
            dropCache.add(dropBlock);
            block.setType(Material.AIR);
        }

        // The Fortune flag and level are read here on the handler's thread and captured as finals
        // for the asynchronous task.
        final boolean fortune = stack.containsEnchantment(Enchantment.LOOT_BONUS_BLOCKS);
        final int fortunelevel = EnchantUtils.getLevel(stack, Enchantment.LOOT_BONUS_BLOCKS);

        // The drop loop runs off the main thread; world drops and inventory changes are
        // rescheduled with runTask, since the Bukkit API expects them on the main thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                final List<ItemStack> pickup = new ArrayList<>();
                for (final BlockDrop dc : dropCache) {
                    for (final ItemStack is : dc.drops) {

                        // Without Fortune the amount stays as it was; with it, FortuneCalc gets
                        // the level, the item type and the current amount.
                        final int amount = fortune ?
                                FortuneCalc.applyFortune(
                                        fortunelevel, is.getType(), is.getAmount()
                                ) : is.getAmount();

                        // The drop stack is changed in place, so the stack later dropped or added
                        // carries the new amount.
                        is.setAmount(amount);

                        if (PluginConfig.pickupDrops) pickup.add(is);
                        else new BukkitRunnable() {
                            @Override
                            public void run() {
                                world.dropItemNaturally(dc.state.getLocation(), is);
                            }
                        }.runTask(plugin);
                    }
                }
                // All gathered drops go to the inventory in one main-thread task, not one task per
                // item.
                if (PluginConfig.pickupDrops)
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.getInventory().addItem(pickup.toArray(new ItemStack[0]));
                        }
                    }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);
    }
}
