/*
 * Handles a sub-command that flips the plugin-wide custom enchant display flag and tells the
 * sender the new value. onCommand checks that the command matches, then hands off to
 * executeCommand. That method lets in permitted players and console senders, toggles the static
 * setting through TokenEnchant, and sends a configured message with a placeholder replaced by the
 * new value. All text it uses comes from the strings9 table, which the static initializer fills
 * once at class load through decode.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

class ToggleDisplayCommand extends BaseTokenCommand
{
    
    public ToggleDisplayCommand( TokenEnchant plugin, BaseCommand parent )
    {
        super( plugin, parent );
    }
    
    
    @Override
    protected String getUsage()
    {
        return strings9[4].toLowerCase();
    }
    
    
    @Override
    protected String getSubCommandName()
    {
        return strings9[5];
    }
    
    
    @Override
    public boolean onCommand( CommandSender sender, Command command, String label, String[] args )
    {
        if( matchesCommand( command, args ) )
        {
            return executeCommand( sender, args );
        }
        
        return false;
    }
    
    
    @Override
    public List<String> onTabComplete( CommandSender sender, Command command, String label, String[] args )
    {
        // Only senders passing checkSenderAccess with both flags false get suggestions; returning
        // null otherwise lets Bukkit fall back to its default completion.
        if( checkSenderAccess( sender, false, false ) )
        {
            List<String> list = new ArrayList<>();
            // Only the first argument gets suggestions from the base class; any deeper argument
            // yields an empty list.
            if( args.length == 1 )
            {
                list = super.onTabComplete( sender, command, label, args );
            }
            Collections.sort( list );
            return list;
        }
        return null;
    }
    
    
    private boolean executeCommand( CommandSender sender, String[] args )
    {
        // Players also need the permission node held in strings9[0], while local and remote
        // console senders pass without a permission check.
        boolean washandled = ( sender instanceof Player && sender.hasPermission( strings9[0] ) )
                || sender instanceof ConsoleCommandSender
                || sender instanceof RemoteConsoleCommandSender;
        
        // the command counts as handled even when the sender or arguments do not match
        if( washandled && args.length > 0 && args[0].equalsIgnoreCase( getSubCommandName() ) )
        {
            // The old value is read once so the setter and the message both use its inverse; for
            // example, true becomes false and the message reports "false".
            final boolean currentSetting = TokenEnchant.customEnchantDisplay();
            TokenEnchant.setCustomEnchantDisplay( !currentSetting );
            final Config conf = plugin.getConf();
            // strings9[1] is the fallback text when the config has no entry under the key
            // strings9[3].
            final String message = conf.getString( strings9[3], strings9[1] );
            
            // A null or empty message only suppresses the reply; the setting has already been
            // flipped by this point.
            if( message != null && !message.isEmpty() )
            {
                final String togglefinalmsg =
                        message.replace( strings9[2], "" + !currentSetting );
                Config.sendMessage( sender, strings9[6], togglefinalmsg );
            }
        }
        // Returning true in every case means Bukkit never prints the command's usage text, even
        // for a denied sender.
        return true;
    }
    
    
    private static final String[] strings9;
    
    
    static
    {
        // Both blocks write into this one array through the shared count, so together they must
        // yield exactly seven parts.
        final String[] strings = new String[7];
        int count = 0;
        
        // first encoded block
        String encoded = "";
        int encodedLength = encoded.length();
        int partLength = 26;
        int position = -1;
        for( ; ; )
        {
            // The pre-increment skips the length character, the part is cut from there, and the
            // character right after the part gives the next part's length.
            strings[count++] = decode( encoded.substring( ++position, position + partLength ), 72 );
            position += partLength;
            if( position >= encodedLength )
            {
                break;
            }
            partLength = encoded.charAt( position );
        }
        
        // second encoded block
        encoded = "";
        encodedLength = encoded.length();
        partLength = 13;
        position = -1;
        for( ; ; )
        {
            // This block repeats the same walk but starts with a part length of 13 and decodes
            // with key 14.
            strings[count++] = decode( encoded.substring( ++position, position + partLength ), 14 );
            position += partLength;
            if( position >= encodedLength )
            {
                break;
            }
            partLength = encoded.charAt( position );
        }
        
        strings9 = strings;
    }
    
    
    private static String decode( String part, int key )
    {
        final char[] chars = part.toCharArray();
        int index = 0;
        // the first character is always processed, even for empty input
        do
        {
            final int mask;
            // The mask cycles with the character index modulo 7, so index 8 reuses the index 1
            // mask of 60. XOR with the same key and mask is its own inverse.
            switch( index % 7 )
            {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 103;
                    break;
                case 3:
                    mask = 119;
                    break;
                case 4:
                    mask = 122;
                    break;
                case 5:
                    mask = 37;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[index] = (char)( chars[index] ^ ( key ^ mask ) );
            index++;
        }
        while( index < chars.length );
        // Interning returns the pooled canonical instance, so equal decoded strings share one
        // object.
        return new String( chars ).intern();
    }
}
