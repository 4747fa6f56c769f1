// Stand-in for the backpack plug-in VKBackPack (the maker's other plug-in): giveBackPack gives an online player a backpack item.
package com.welvinia.vkbackpack;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class VKBackPack {
    /** Gives the named online player a backpack of the given size; false when the player is not online. */
    public static boolean giveBackPack(String playerName, int size, String reason) {
        Player player = Bukkit.getPlayer(playerName);
        if (player == null || size <= 0) {
            return false;
        }
        ItemStack backpack = new ItemStack(Material.CHEST);
        ItemMeta meta = backpack.getItemMeta();
        meta.setDisplayName("Backpack (" + size + " slots)");
        backpack.setItemMeta(meta);
        player.getInventory().addItem(backpack);
        return true;
    }
}
