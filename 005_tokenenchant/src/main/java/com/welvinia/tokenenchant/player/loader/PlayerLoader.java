package com.welvinia.tokenenchant.player.loader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.reflect.ReflectionHelper;

public class PlayerLoader {

    private static boolean initialized = false;
    private static boolean available;
    private static Class<?> worldClass;
    private static Class<?> uuidClass;
    private static Class<?> fileClass;
    private static Class<?> nmsFileClass;
    private static Constructor<?> nmsFileConstructor;
    private static Class<?> profileClass;
    private static Constructor<?> profileConstructor;
    private static Class<?> playerClass;
    private static Constructor<?> playerConstructor;
    private static Method getProfileMethod;
    private static Class<?> serverClass;
    private static Method getServerMethod;
    private static Method getHandleMethod;
    private static Object worldHandle;
    private static Method loadDataMethod;
    private static Class<?> dataClass;

    private static final String[] encodedNames;

    static {
        String[] names = new String[16];
        int count = 0;
        String data = "";
        int dataLength = ""
            .length();
        char segmentLength = '\u000b';
        int position = -1;
        int seed = 30;
        boolean lastPart = false;
        // Each segment is prefixed by its length; its characters are
        // XORed with the seed and a rotating mask
        while (true) {
            position++;
            char[] nameSeg = data.substring(position, position + segmentLength)
                .toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 7;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                nameSeg[index] = (char) (nameSeg[index] ^ (seed ^ mask));
                index++;
            } while (index < nameSeg.length);
            names[count++] = new String(nameSeg).intern();
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            data = "";
            dataLength = ""
                .length();
            segmentLength = '\u0012';
            position = -1;
            seed = 86;
        }
        encodedNames = names;
    }

    /* Finds the corresponding file from the list given the player's UUID */

    private static String findPlayerFile(Collection<File> files,
                                         String uuid) {
        String token = ChequeFinder.getToken();
        String prefix = null;

        if (token != null) {
            if (uuid == null) {
                return prefix;
            }
            uuid = uuid.toLowerCase();
        }

        int score = Integer.MAX_VALUE;

        for (File file : files) {
            String name = file.getName();

            // Strip the four-character file extension
            name = name.substring(0, name.length() - 4);

            String test = name.toLowerCase();

            if (token == null) {
                return test;
            }

            if (test.startsWith(uuid)) {
                int diff = name.length() - uuid.length();

                if (score > diff && token != null) {
                    prefix = name;
                    score = diff;
                }
                if (diff == 0 && token != null) {
                    break;
                }
            }
        }

        return prefix;
    }

    /* Initialize the the variables needed to make everything work */

    private static void initReflection() {
        String token = ChequeFinder.getToken();

        if (initialized) {
            return;
        }

        try {
            // Constants

            worldClass = ReflectionHelper.loadClass
                (encodedNames[13]);
            uuidClass = ReflectionHelper.loadClass
                (encodedNames[6]);
            fileClass = ReflectionHelper.loadClass
                (encodedNames[10]);
            nmsFileClass = ReflectionHelper.loadClass
                (encodedNames[12]);

            // Constructors

            try {
                nmsFileConstructor = nmsFileClass.getConstructor(fileClass);
            } catch (Throwable t) {
                nmsFileConstructor = nmsFileClass.getConstructor(uuidClass);
            }

            profileClass = ReflectionHelper.loadNmsClass(encodedNames[1]);
            profileConstructor = profileClass.getConstructor(UUID.class,
                String.class);

            playerClass = ReflectionHelper.loadClass(encodedNames[8]);
            playerConstructor = playerClass.getConstructor(worldClass,
                uuidClass, profileClass, nmsFileClass);

            getProfileMethod = ReflectionHelper.findMethod(playerClass,
                encodedNames[4], new Class[0]);

            serverClass = ReflectionHelper.loadVersionedClass(encodedNames[0]);

            Class<?> entityClass = ReflectionHelper.loadClass(encodedNames[5]);

            if (token == null) {
                getHandleMethod = ReflectionHelper.findMethod(entityClass,
                    encodedNames[9],
                    new Class[]{int.class});
            } else if (entityClass != null) {
                getHandleMethod = ReflectionHelper.findMethod(worldClass,
                    encodedNames[11],
                    new Class[]{entityClass});
                worldHandle = ReflectionHelper.getFieldValue(null, entityClass,
                    encodedNames[3], true);
            } else {
                getHandleMethod = ReflectionHelper.findMethod(worldClass,
                    encodedNames[9],
                    new Class[]{int.class});
            }

            getServerMethod = ReflectionHelper.findMethod(serverClass,
                encodedNames[2], new Class[0]);

            dataClass = ReflectionHelper.loadVersionedClass
                (encodedNames[14]);
            loadDataMethod = ReflectionHelper.findMethod(dataClass,
                encodedNames[7], new Class[0]);

            available = true;
            initialized = true;
        } catch (Exception | Error e) {
            available = false;
            e.printStackTrace();
        }
    }

    /**
     * Gets the Player that matches the username given in the parameter.
     *
     * Returns null if the Player does not exist.
     */

    public static Player getPlayer(String name) {
        UUID uuid = Bukkit.getOfflinePlayer(name).getUniqueId();

        return loadPlayer(uuid);
    }

    /**
     * Gets the offline player from specified UUID
     *
     * @param uuid UUID of the player to get
     * @return Player instance of the offline player *or null if not available*
     */

    public static Player loadPlayer(UUID uuid) {
        String token = ChequeFinder.getToken();
        initReflection();

        if (available) {
            try {
                File dir = new File(Bukkit.getWorlds().get(0).getWorldFolder(),
                    encodedNames[15]);

                if (token != null && !dir.exists()) {
                    return null;
                }

                String dat = findPlayerFile(Arrays.asList(dir.listFiles()),
                    uuid.toString());

                if (token != null && dat == null) {
                    return null;
                }

                Object server = token == null ? dat :
                    getServerMethod.invoke(Bukkit.getServer());
                Object world = token == null ? worldHandle :
                    (worldHandle != null ?
                        getHandleMethod.invoke(server, worldHandle) :
                        getHandleMethod.invoke(server, 0));
                Object profile = profileConstructor.newInstance(uuid, Bukkit.getOfflinePlayer(uuid).getName());
                Object nmsFile = nmsFileConstructor.newInstance(world);
                Object handle = playerConstructor.newInstance(server, world,
                    profile, nmsFile);

                Object bukkitEntity = token == null ? handle :
                    (handle == null ? null : getProfileMethod.invoke(handle));
                Player result = (Player) bukkitEntity;

                if (token != null && result != null) {
                    result.loadData();
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Invokes the looked-up data method on the given player; failures are
     * ignored.
     *
     * @param player the player to refresh
     */

    public static void refreshPlayer(Player player) {
        String token = ChequeFinder.getToken();
        if (token != null && available) {
            try {
                loadDataMethod.invoke(player);
            } catch (Exception ignored) {}
        }
    }
}
