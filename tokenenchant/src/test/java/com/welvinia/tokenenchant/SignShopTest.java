/*
 * Exercises shop signs, PvP handling and the protection check through the events the plugin
 * listens to. A sign is written by firing a SignChangeEvent and copying the event's lines back
 * onto the block, so the sign shows what the listeners left. Players are made ops where the
 * listener needs permission. The remaining tests fire damage events or call a handler's break
 * check directly.
 */
package com.welvinia.tokenenchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.core.integration.hook.ProtectionHook;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Shop signs, the PvP filter and the protection hooks. */
class SignShopTest extends PluginTest {

    /** The player writes the lines on a sign block; the sign keeps what the listeners leave of them. */
    private static Block writeSign(Player player, int x, String... lines) {
        // Each test passes its own x, so no two tests use the same sign block.
        Block block = player.getWorld().getBlockAt(x, 64, 3);
        block.setType(Material.OAK_SIGN);
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        server.getPluginManager().callEvent(event);
        // If a listener removed the block, its state is no longer a sign and nothing is copied.
        if (block.getState() instanceof Sign sign) {
            for (int i = 0; i < 4; i++) {
                sign.setLine(i, event.getLine(i));
            }
        }
        return block;
    }

    @Test
    void sellSignTakesHeldTokenItemsForAToken() {
        Player player = server.join("Seller");
        player.setOp(true);
        Block block = writeSign(player, 1, "[SellItems]", "{cost} for one", "", "");
        assertEquals("10 for one", ((Sign) block.getState()).getLine(1));

        ItemStack tokens = plugin.getConf().getTokenItem();
        tokens.setAmount(10);
        // Ten token items, the cost on the sign, go into the player's hand.
        player.setItemInHand(tokens);
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, tokens, block,
                EquipmentSlot.HAND));
        // All ten are taken, which leaves an empty hand, and one token is credited.
        assertEquals(Material.AIR, player.getItemInHand().getType());
        assertEquals(1, plugin.getTokens(player));
    }

    @Test
    void sneakingLeftClickOnEnchantSignRefundsALevel() {
        Player player = server.join("Sneaker");
        player.setOp(true);
        plugin.getConfig().set("enchants.Glow.price", 10);
        Block block = writeSign(player, 3, "[Enchant]", "Glow", "", "");
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addUnsafeEnchantment(plugin.getEnchantment("Glow").getEnchantment(), 2);
        player.setItemInHand(sword);

        PlayerInteractEvent click = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, sword, block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(click);
        // Without sneaking, a left click refunds nothing.
        assertEquals(0, plugin.getTokens(player));
        player.setSneaking(true);
        server.getPluginManager().callEvent(click);
        // Sneaking, the same click lowers Glow from 2 to 1 and pays back half its price: 5.
        assertEquals(1, player.getItemInHand().getEnchantmentLevel(plugin.getEnchantment("Glow").getEnchantment()));
        assertEquals(10 * 0.5, plugin.getTokens(player));
    }

    @Test
    void signNeedsPermission() {
        Player player = server.join("Vandal");
        Block block = writeSign(player, 2, "[TokenShop]", "", "", "");
        // A non-op player's shop sign is broken, leaving air.
        assertEquals(Material.AIR, block.getType());
    }

    @Test
    void pvpDamageLetThroughWithoutRules() {
        Player a = server.join("Attacker");
        Player b = server.join("Victim");
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(a, b, 4);
        // With no team rules, the hit goes through with its damage of 4 unchanged.
        server.getPluginManager().callEvent(hit);
        assertFalse(hit.isCancelled());
        assertEquals(4, hit.getDamage());
        // a projectile that hits its own shooter loses the shooter (ignore-self-projectiles)
        Projectile arrow = new Projectile(a.getLocation(), a);
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(arrow, a, 2));
        assertNull(arrow.getShooter());
    }

    @Test
    void noProtectionPluginLetsHandlersBreak() throws Exception {
        Player player = server.join("Digger");
        Block block = player.getWorld().getBlockAt(0, 60, 0);
        // A handler named Dig built inline, so the test can reach its protected canBreak.
        var handler = new EnchantHandler(plugin) {
            @Override
            public String getName() {
                return "Dig";
            }

            boolean digs() {
                return canBreak(player, block);
            }
        };
        // No protection hook is loaded, so canBreak allows the break.
        assertNull(ProtectionHook.getInstance());
        assertTrue(handler.digs());
    }
}
