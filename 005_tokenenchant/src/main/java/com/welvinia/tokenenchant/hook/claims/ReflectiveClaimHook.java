/*
 * Connects to a separate land-claim plugin entirely through reflection, using class, method and
 * plugin names decoded once into lookupNames when the class loads. register joins the shared hook
 * set only when isActive() holds and the plugin named by lookupNames[3] is enabled. queryAccess
 * and isWilderness resolve the foreign classes and methods on every call and invoke static methods
 * on them. When isActive() holds, failures turn into a deny for access and a wilderness answer for
 * isWilderness. Owner, member and id lookups return empty lists or null, and getChunks reports
 * only the location's own chunk.
 */
package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.a.LogHolder;

class ReflectiveClaimHook extends ProtectionHook {
   /**
    * Indexes 0 to 10 are filled by the two decodeBlock calls, the second continuing at the slot
    * count the first returned.
    */
   private static final String[] lookupNames;

   static {
      String[] names = new String[11];
      int count = decodeBlock("", '/', 75, names, 0);
      decodeBlock("", '1', 78, names, count);
      lookupNames = names;
   }

   // Decodes a block of length-prefixed chunks; the first chunk length is passed in,
   // every following length is the character right after the previous chunk.
   private static int decodeBlock(String data, char chunkLength, int seed, String[] names, int count) {
      // Each chunk is the chunkLength characters that follow its length character, so pos starts
      // at -1 and is advanced before every read.
      int dataLength = data.length();
      int pos = -1;

      while (true) {
         pos++;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;

         do {
            int key;
            switch (index % 7) {
               case 0:
                  key = 108;
                  break;
               case 1:
                  key = 113;
                  break;
               case 2:
                  key = 64;
                  break;
               case 3:
                  key = 119;
                  break;
               case 4:
                  key = 65;
                  break;
               case 5:
                  key = 76;
                  break;
               default:
                  key = 90;
                  break;
            }
            // Each character is XORed with seed combined with a key that cycles every seven
            // positions within the chunk, so position 7 reuses the key of position 0.
            chars[index] = (char)(chars[index] ^ (seed ^ key));
            index++;
         } while (index < chars.length);

         // Interning lets equal decoded names share one String instance.
         names[count++] = new String(chars).intern();
         pos += chunkLength;
         // Returns the next free slot in names, which the static block passes as the start index
         // of the second block.
         if (pos >= dataLength) {
            return count;
         }

         chunkLength = data.charAt(pos);
      }
   }

   @Override
   String getName() {
      return lookupNames[10];
   }

   @Override
   boolean register(Set<ProtectionHook> hooks) {
      boolean active = isActive();
      boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[3]);
      // When inactive, the plugin's enabled state is returned without adding this hook to the set.
      if (!active) {
         return enabled;
      } else if (!enabled) {
         return false;
      } else {
         if (!hooks.contains(this)) {
            hooks.add(this);
         }

         return true;
      }
   }

   @Override
   boolean checkAccess(Player player, Location loc, int interactId, byte accessType) {
      return this.queryAccess(player, loc, interactId, accessType);
   }

   @Override
   boolean queryAccess(Player player, Location loc, int interactId, byte accessType) {
      boolean active = isActive();

      try {
         // Classes and methods are resolved again on every call, since no reflective handle is
         // cached.
         Class accessClass = Class.forName(lookupNames[5]);
         Class typeClass = Class.forName(lookupNames[7]);
         Method typeNameMethod = typeClass.getMethod(lookupNames[6]);
         Method accessMethod = accessClass.getMethod(
            lookupNames[8], new Class[]{Player.class, Location.class, Integer.TYPE, Byte.TYPE, typeClass}
         );
         // only checks that the class and method exist
         Class.forName(lookupNames[0]).getMethod(lookupNames[4], String.class);
         // Scans the enum constants for the one whose name method matches lookupNames[1] ignoring
         // case; if none matches, selected stays null and null is passed to the access method.
         Object[] constants = typeClass.getEnumConstants();
         int constantCount = constants.length;
         int index = 0;
         Object selected = null;

         Object constant;
         while (index < constantCount) {
            constant = constants[index];

            try {
               if (!active) {
                  continue;
               }

               if (((String)typeNameMethod.invoke(constant)).equalsIgnoreCase(lookupNames[1])) {
                  selected = constant;
                  break;
               }
            } catch (Exception e) {
               // passThrough returns the exception unchanged, so the rethrow reaches the outer
               // handler.
               throw passThrough(e);
            }

            index++;
         }

         // Static call with a null receiver; a null or non-Boolean result throws here and lands in
         // the handler below.
         return ((Boolean)accessMethod.invoke(null, new Object[]{player, loc, interactId, accessType, selected})).booleanValue();
      } catch (Exception | Error e) {
         // When active, any failure denies access, and the stack trace is printed only once
         // LogHolder.initialized is true.
         boolean logged = LogHolder.initialized;
         if (!active) {
            return logged;
         } else {
            if (logged) {
               e.printStackTrace();
            }

            return false;
         }
      }
   }

   @Override
   boolean isWilderness(Player player, Location location) {
      boolean active = isActive();

      try {
         Method lookupMethod = Class.forName(lookupNames[9]).getMethod(lookupNames[2], new Class[]{Location.class});
         // A null result from the lookup means no claim covers the location.
         return lookupMethod.invoke(null, new Object[]{location}) == null;
      } catch (Exception | Error e) {
         boolean logged = LogHolder.initialized;
         if (!active) {
            return logged;
         } else {
            if (logged) {
               e.printStackTrace();
            }

            // When active, a failed lookup counts as wilderness, the opposite default from
            // queryAccess, which denies.
            return true;
         }
      }
   }

   @Override
   List<Chunk> getChunks(Location location, boolean chunkSkip) {
      // chunkSkip is not read, so the list always holds exactly one chunk.
      ArrayList chunks;
      (chunks = new ArrayList()).add(location.getChunk());
      return chunks;
   }

   @Override
   List<UUID> getOwners(Location location) {
      return new ArrayList();
   }

   @Override
   List<UUID> getOwnersByName(String owner) {
      // Returns null instead of an empty list, so callers must check for null.
      return null;
   }

   @Override
   List<UUID> getMembers(Location location) {
      return new ArrayList();
   }

   @Override
   List<UUID> getPlayerIds(Player player) {
      return new ArrayList();
   }

   @Override
   List<UUID> getIdsByName(String name) {
      return null;
   }

   private static Exception passThrough(Exception e) {
      return e;
   }
}
