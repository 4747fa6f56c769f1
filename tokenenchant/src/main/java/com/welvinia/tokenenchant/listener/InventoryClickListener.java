/*
 * Stops a player from taking the output of their 2x2 crafting grid, a crafting table or a villager
 * trade when an input has custom enchants, and tells them why. The handler reads the shared NbtTag
 * cache from ArmorEnchantListener. When that cache is present it checks the ingredients. When it
 * is null it cancels every click in those three inventory types. Each case only sets one stop
 * flag, so a single cancel-and-message step at the end serves all of them.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickListener extends BaseListener
{
    /**
     * Holds two entries, built by the static block below. Entries 0 and 1 are passed together to
     * config.getMessage as the lookup pair for the refusal message.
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
        int chunkLength = 18;
        int offset = -1;

        // Each pass takes one chunk. The first chunk's length is the starting chunkLength, and
        // each later length is the char that follows the previous chunk. That is why offset is
        // bumped by one before every substring.
        while ( encodedLength > 0 ) {
            offset++;
            char[] chars = encoded.substring( offset, offset + chunkLength ).toCharArray();

            int position = 0;
            do {
                int mask;
                switch ( position % 7 ) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 12;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 32;
                        break;
                }
                // Each char is XORed with 94 combined with a mask. The mask cycles through seven
                // values by position, so position 7 reuses the mask of position 0.
                chars[position] = ( char ) ( chars[position] ^ ( 94 ^ mask ) );
                position++;
            } while ( position < chars.length );

            decoded[count++] = new String( chars ).intern();

            offset += chunkLength;
            if ( offset >= encodedLength ) {
                break;
            }
            // The char just past the chunk is read as the next chunk's length. The pre-increment
            // at the top of the loop then steps over it.
            chunkLength = encoded.charAt( offset );
        }
        messageKeys = decoded;
    }

    public InventoryClickListener( TokenEnchant plugin, PluginConfig config )
    {
        super( plugin, config );
    }

    @EventHandler(priority = EventPriority.MONITOR)
    @PriorityOverride(key = "InventoryClickEvent_StopCrafting")
    public void onInventoryClick( InventoryClickEvent event )
    {
        // getWhoClicked returns a HumanEntity, and this cast relies on the clicker being a Player.
        Player player = ( Player ) event.getWhoClicked();

        NbtTag[] tags = ArmorEnchantListener.getCache();

        Inventory clickedInventory = event.getClickedInventory();
        // A click outside any inventory window has no clicked inventory, so there is nothing to
        // check.
        if ( clickedInventory == null ) {
            return;
        }

        boolean stop = false;
        int raw = event.getRawSlot();
        InventoryView view = event.getView();

        if ( tags != null ) {
            // Raw slots number the top inventory first, so only a top-inventory slot equals its
            // converted slot. While the cache is present, any other click is ignored.
            if ( raw != view.convertSlot( raw ) ) {
                return;
            }
        }

        switch ( clickedInventory.getType() )
        {
            case CRAFTING:
                if ( tags != null ) {
                    // the player's own crafting grid:
                    if ( raw == 0 ) { // the result
                        // refuse if any ingredient is an enchantable item
                        for ( int i = 1; i < 5; i++ ) {
                            // Slots 1 to 4 hold the 2x2 grid. The first enchanted ingredient ends
                            // the scan, because one is enough to cancel.
                            ItemStack item = clickedInventory.getItem( i );

                            if ( item != null && config.hasCustomEnchants( item ) ) {
                                stop = true;
                                break;
                            }
                        }
                    }
                } else {
                    // Without the cache, every click in the player's crafting view is cancelled,
                    // not only the result slot.
                    stop = true;
                }
                break;
            case WORKBENCH:
                if ( tags != null ) {
                    if ( raw == 0 ) {
                        // A workbench's result is slot 0 and its 3x3 grid is slots 1 to 9, so this
                        // loop covers nine ingredients.
                        for ( int i = 1; i < 10; i++ ) {
                            ItemStack item = clickedInventory.getItem( i );

                            if ( item != null && config.hasCustomEnchants( item ) ) {
                                stop = true;
                                break;
                            }
                        }
                    }
                } else {
                    stop = true;
                }
                break;
            case MERCHANT:
                if ( tags != null ) {
                    // A merchant's result is slot 2 and the two trade inputs are slots 0 and 1.
                    if ( raw == 2 ) {
                        for ( int i = 0; i < 2; i++ ) {
                            ItemStack item = clickedInventory.getItem( i );

                            if ( item != null && config.hasCustomEnchants( item ) ) {
                                stop = true;
                                break;
                            }
                        }
                    }
                } else {
                    stop = true;
                }
                break;
            default:
                // Other inventory types never set stop, so clicks there pass through untouched.
                break;
        }

        if ( stop ) {
            // Cancelling leaves the result where it is. The message is sent once for each
            // cancelled click.
            event.setCancelled( true );
            MessageSender.send( player, config.getMessage( messageKeys[0], messageKeys[1] ),
                    PluginConfig.PREFIX );
        }
    }

}
