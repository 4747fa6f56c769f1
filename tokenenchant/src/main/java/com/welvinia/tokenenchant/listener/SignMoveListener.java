/*
 * Refreshes signs that a player looks at while moving. On each move it walks up to five blocks
 * along the player's line of sight. At the first block whose type matches marker and whose sign
 * text holds a configured tag, it calls refreshSign and stops. Any exception raised during the
 * scan is swallowed and printed only in debug mode.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.internal.material.MaterialMatcher;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BlockIterator;

public class SignMoveListener extends BaseListener {
    
    public SignMoveListener(TokenEnchant plugin, PluginConfig settings) {
        super(plugin, settings);
    }
    
    @EventHandler(priority = EventPriority.LOWEST)
    @PriorityOverride( key = "PlayerMoveEvent" )
    public void onPlayerMove(PlayerMoveEvent e) {
        try {
            final Player player = e.getPlayer();
            // The iterator starts at the player's eye and follows the view direction, yielding
            // blocks out to a distance of five.
            BlockIterator iterator = new BlockIterator(player, 5);
            while(iterator.hasNext()) {
                Block block = iterator.next();
                Material material = block.getType();
                if(ArmorEnchantListener.getCache() == null) {
                    return;
                }
                // The material test runs first, so the Sign cast in hasMarkerSign is reached only
                // for matching blocks; only the nearest marked sign in view is refreshed per move.
                if(MaterialMatcher.matches(material, marker) && hasMarkerSign(block)) {
                    refreshSign(player, block.getLocation(), null);
                    return;
                }
            }
        }
        catch(final Exception exception) {
            // Move events fire constantly, so failures stay silent unless debugging is on.
            if(TokenEnchant.debug()) {
                exception.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true as soon as any line contains the primary or secondary sign tag; a sign with
     * neither tag gives false.
     */
    private boolean hasMarkerSign(Block block) {
        // The cast throws if the block state is not a sign; the caller's catch absorbs that.
        Sign sign = (Sign) block.getState();
        for(String line : sign.getLines()) {
            if(ArmorEnchantListener.getCache() == null) {
                return line.contains(settings.getSignTag());
            }
            if(line.contains(settings.getSignTag())) {
                return true;
            }
            if(line.contains(settings.getSecondarySignTag())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Set once in the static block below and compared against block materials by MaterialMatcher.
     */
    private static final String marker;
    
    // Decodes the stored key at class load.
    static {
        final char[] chars = "".toCharArray();
        int i = 0;
        // Each character is XORed with 42 combined with a key picked by its index modulo 7, so the
        // seven keys repeat every seven characters.
        while(i < chars.length) {
            int key;
            switch(i % 7) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 108;
                    break;
                case 4:
                    key = 37;
                    break;
                case 5:
                    key = 10;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] ^= (char)(42 ^ key);
            i++;
        }
        // Interning shares one instance for every comparison made against it.
        marker = new String(chars).intern();
    }
}
