/*
 * Redeems a held token cheque when the player interacts. It reads the cheque's value from config,
 * credits that amount through plugin.addTokens and sends a formatted confirmation. It then uses up
 * one cheque and cancels the event. Like the inventory listener, it checks ArmorEnchantListener's
 * cache. When that cache is null any action redeems, otherwise only right-clicks on air or a block
 * do.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.playerdata.PlayerItems;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class TokenChequeListener extends BaseListener
{
    /**
     * Holds the two-part lookup for the confirmation message. Entries 0 and 1 are passed together
     * to config.getMessage.
     */
    private static final String[] messageKeys;

    // string table decoded at class load
    static
    {
        String[] decoded = new String[2];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 15;
        int offset = -1;

        // Chunks are read the same way as in the inventory listener. The starting length is 15,
        // and each later length is the char that follows the chunk before.
        while ( encodedLength > 0 ) {
            offset++;
            char[] chars = encoded.substring( offset, offset + chunkLength ).toCharArray();

            int position = 0;
            do {
                int mask;
                switch ( position % 7 ) {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 70;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    case 4:
                        mask = 84;
                        break;
                    case 5:
                        mask = 45;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                // Each char is XORed with 71 combined with a mask that repeats every seven
                // positions.
                chars[position] = ( char ) ( chars[position] ^ ( 71 ^ mask ) );
                position++;
            } while ( position < chars.length );

            decoded[count++] = new String( chars ).intern();

            offset += chunkLength;
            if ( offset >= encodedLength ) {
                break;
            }
            chunkLength = encoded.charAt( offset );
        }
        messageKeys = decoded;
    }

    public TokenChequeListener( TokenEnchant plugin, PluginConfig config )
    {
        super( plugin, config );
    }

    @EventHandler( ignoreCancelled = false, priority = EventPriority.NORMAL )
    @PriorityOverride(key = "PlayerInteractEvent_TokenCheque")
    public void onPlayerInteract( PlayerInteractEvent e )
    {
        NbtTag[] tags = ArmorEnchantListener.getCache();
        EquipmentSlot hand = null;

        // Any error from getHand is swallowed and hand stays null. The off-hand filter is then
        // skipped instead of the handler aborting.
        try {
            hand = e.getHand();

            // The interact event can fire once per hand. Dropping the off-hand call keeps a single
            // click from redeeming twice.
            if ( hand == EquipmentSlot.OFF_HAND ) {
                return;
            }
        } catch ( Throwable t ) {
        }

        if ( tags == null || e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK ) {

            ItemStack item = PlayerItems.getHeldItem( e.getPlayer() );

            // With nothing in hand there is no cheque to redeem.
            if ( item == null ) {
                return;
            }

            if ( config.isCheque( item ) ) {
                double amount = config.getTokenValue( item );

                // A value of zero or less leaves the cheque in place and the event uncancelled.
                if ( amount > 0 ) {
                    Player p = e.getPlayer();

                    plugin.addTokens( p, amount );
                    String msg = config.getMessage( messageKeys[0], messageKeys[1] );
                    // The configured format fills the amount into the message text.
                    msg = plugin.getConf().format( msg, amount );

                    MessageSender.send( p, msg, PluginConfig.PREFIX );

                    // A stack of 3 drops to 2. While the cache is present, a lone cheque is taken
                    // out with removeItem rather than having its amount set. Without the cache,
                    // the amount is always lowered by one.
                    if ( tags == null || item.getAmount() > 1 ) {
                        item.setAmount( item.getAmount() - 1 );
                    } else {
                        e.getPlayer().getInventory().removeItem( item );
                    }

                    // The event is cancelled only after a successful redemption, so the click does
                    // not also use the item or block in the normal way.
                    e.setCancelled( true );
                }
            }
        }
    }

}
