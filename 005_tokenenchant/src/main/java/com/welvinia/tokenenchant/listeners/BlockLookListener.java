/*
 * On every player movement, casts a ray along the player's line of sight for up to 5 blocks and
 * looks for a token sign. A token sign is a block whose material matches the marker key mrk and
 * whose sign text holds the primary or alternate keyword from SignKeywords. The first such block
 * found triggers updateSign for that player and location and ends the scan. Any Exception raised
 * during the scan, including a failed cast to Sign, is caught and printed only in debug mode, so
 * it does not propagate out of the move handler.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.util.MaterialKeys;
import com.welvinia.tokenenchant.core.util.annotation.EventKey;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BlockIterator;

public class BlockLookListener extends PluginContext {
    
    /**
     * Marker key passed to MaterialKeys.Matcher to pick which block materials are inspected as
     * signs; it is set once in the static block.
     */
    private static final String mrk;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // each character is XORed with the seed 40 and a key cycling over seven positions
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 43;
                    break;
                case 4:
                    key = 112;
                    break;
                case 5:
                    key = 9;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (40 ^ key));
            index++;
        } while (index < chars.length);
        mrk = new String(chars).intern();
    }

    public BlockLookListener(TokenEnchant enchant, Config config) { super(enchant, config); }

    /**
     * PlayerMoveEvent
     *
     * USES SPIGOT-API EVENT PRIORITY: LOWEST
     *
     * @param event
     */
    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.LOWEST)
    @EventKey(key="PlayerMoveEvent")
    public void onPlayerMove(PlayerMoveEvent event) {
        int counter = EnchantEffectListener.getCounter();
        try {
            //player to raycast
            final Player player = event.getPlayer();

            //setup raycast (5 blocks max distance)
            BlockIterator bit = new BlockIterator(player, 5);

            //iterate trough ray
            while (bit.hasNext()) {
                Block block = bit.next();
                Material type = block.getType();
                // A non-zero counter ends the handler at the first block the ray yields, before
                // any material or sign check.
                if (counter != 0) {
                    return;
                }

                //check if block material matches the marker key
                if (MaterialKeys.Matcher.matches(type, mrk)) {
                    //check if sign has token sign keywords
                    if (isTokenSign(block)) {
                        updateSign(player, block.getLocation(), null);
                        // BlockIterator yields blocks from the eye outward, so returning here
                        // means the nearest matching sign within reach is updated and farther ones
                        // are not checked.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            if (TokenEnchant.debug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether any line of the sign at block contains SignKeywords' primary or alternate
     * keyword, testing each line for the primary keyword first. The block state must be a Sign;
     * otherwise the cast throws and the caller's catch handles it.
     */
    private boolean isTokenSign(Block block) {
        int counter = EnchantEffectListener.getCounter();
        Sign signTile = (Sign) block.getState();
        boolean enabledTokenSign = false;
        for (String s : signTile.getLines()) {
            // with a non-zero counter only the first line's primary keyword decides
            if (counter != 0) {
                return s.contains(SignKeywords.getKeyword());
            }
            if (s.contains(SignKeywords.getKeyword())) {
                enabledTokenSign = true;
                break;
            } else if (s.contains(SignKeywords.getAltKeyword())) {
                enabledTokenSign = true;
                break;
            }
        }
        // False when no line holds either keyword.
        return enabledTokenSign;
    }

}
