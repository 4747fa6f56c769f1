package com.welvinia.tokenenchant.message;

import com.welvinia.tokenenchant.core.internal.io.stream.NameResolver;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Centralizes NMS-based messaging (chat, action bar and title packets).
 */
public class NmsMessenger {

    private static Method componentFromText;
    private static Constructor<?> packetConstructor;
    private static Method getHandle;
    private static Field connectionField;
    private static Method sendMethod;
    private static Class<?> argType;
    private static Class<?> packetClass;
    private static Method chatTypeFromByte;
    private static boolean initialized;
    private static boolean enabled;
    private static final String[] encodedStrings;

    static {
        String[] decoded = new String[27];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        NmsMessenger.setEnabled(true);

        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0002';
        int position = -1;
        int key = 109;
        boolean secondBlock = false;

        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();

            int index = 0;
            do {
                int mask = switch (index % 7) {
                    case 0 -> 18;
                    case 1 -> 34;
                    case 2 -> 23;
                    case 3 -> 121;
                    case 4 -> 91;
                    case 5 -> 123;
                    default -> 93;
                };
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);

            decoded[count++] = new String(chars).intern();

            // each following chunk is preceded by its length
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }

            // switch over to the second encoded block
            data = "";
            dataLength = "".length();
            chunkLength = '\t';
            position = -1;
            key = 54;
            secondBlock = true;
        }

        encodedStrings = decoded;
        componentFromText = null;
        packetConstructor = null;
        getHandle = null;
        connectionField = null;
        sendMethod = null;
        argType = byte.class;
        initialized = false;
    }

    private static void initReflection() {
        if (initialized) {
            return;
        }
        Class<?> chatComponentText;
        try {
            chatComponentText = ReflectionHelper.loadCraftClass(encodedStrings[5]);
            Class<?>[] params = {String.class};
            componentFromText = chatComponentText.getMethod(NameResolver.remapMethodName("", chatComponentText, params), params);
        } catch (Exception e) {
            try {
                chatComponentText = ReflectionHelper.loadCraftClass(encodedStrings[20]);
                Class<?>[] params = {String.class};
                componentFromText = chatComponentText.getMethod(NameResolver.remapMethodName("", chatComponentText, params), params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            packetClass = ReflectionHelper.loadCraftClass(encodedStrings[7]);
            Class<?>[] params = {byte.class};
            chatTypeFromByte = packetClass.getMethod(NameResolver.remapMethodName("", packetClass, params), params);
            Class<?> clientboundSystem = ReflectionHelper.loadCraftClass(encodedStrings[16]);
            packetConstructor = clientboundSystem.getConstructor(ReflectionHelper.loadCraftClass(encodedStrings[13]), packetClass, UUID.class);
            argType = UUID.class;
        } catch (Exception e1) {
            try {
                Class<?> packetChatClass = ReflectionHelper.loadCraftClass(encodedStrings[8]);
                packetConstructor = packetChatClass.getConstructor(ReflectionHelper.loadCraftClass(encodedStrings[3]), byte.class);
                argType = byte.class;
            } catch (Exception e2) {
                try {
                    Class<?> packetChatClass = ReflectionHelper.loadCraftClass(encodedStrings[8]);
                    packetConstructor = packetChatClass.getConstructor(ReflectionHelper.loadCraftClass(encodedStrings[3]), int.class);
                    argType = int.class;
                } catch (Exception e3) {
                    try {
                        Class<?> packetChatClass = ReflectionHelper.loadCraftClass(encodedStrings[8]);
                        packetConstructor = packetChatClass.getConstructor(ReflectionHelper.loadCraftClass(encodedStrings[3]), boolean.class);
                        argType = boolean.class;
                    } catch (Exception e4) {
                        try {
                            packetClass = ReflectionHelper.loadCraftClass(encodedStrings[1]);
                            Class<?>[] params = {byte.class};
                            chatTypeFromByte = packetClass.getMethod(NameResolver.remapMethodName("", packetClass, params), params);
                            Class<?> packetChatClass = ReflectionHelper.loadCraftClass(encodedStrings[8]);
                            packetConstructor = packetChatClass.getConstructor(ReflectionHelper.loadCraftClass(encodedStrings[3]), packetClass);
                            argType = packetClass;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        try {
            Class<?> craftPlayer = ReflectionHelper.loadNmsClass(encodedStrings[19]);
            String handleHint = encodedStrings[25];
            Class<?>[] noParams = new Class[0];
            getHandle = craftPlayer.getMethod(NameResolver.remapMethodName(handleHint, craftPlayer, noParams), noParams);

            Class<?> connection = ReflectionHelper.loadCraftClass(encodedStrings[2]);
            Class<?> nmsPlayer = ReflectionHelper.loadCraftClass(encodedStrings[17]);
            connectionField = nmsPlayer.getField(NameResolver.remapFieldName(nmsPlayer, encodedStrings[4]));
            String sendHint = encodedStrings[10];
            Class<?>[] sendParams = {ReflectionHelper.loadCraftClass(encodedStrings[22])};
            sendMethod = connection.getMethod(NameResolver.remapMethodName(sendHint, connection, sendParams), sendParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initialized = true;
    }

    public static void sendActionBar(Player player, String message) {
        initReflection();
        boolean disabled = isDisabled();

        try {
            Object chatPacket = null;
            Object actionbar = componentFromText.invoke(null, new StringBuilder().append(encodedStrings[14]).append(message).append(encodedStrings[18]).toString());
            if (disabled) {
                if (argType == UUID.class) {
                    chatPacket = packetConstructor.newInstance(actionbar, chatTypeFromByte.invoke(null, (byte) 2));
                }
            } else if (argType == UUID.class) {
                chatPacket = packetConstructor.newInstance(actionbar, chatTypeFromByte.invoke(null, (byte) 2), player.getUniqueId());
            } else if (argType == byte.class) {
                chatPacket = packetConstructor.newInstance(actionbar, (byte) 2);
            } else if (argType == int.class) {
                chatPacket = packetConstructor.newInstance(actionbar, 2);
            } else if (argType == boolean.class) {
                chatPacket = packetConstructor.newInstance(actionbar, true);
            } else if (argType == packetClass) {
                chatPacket = packetConstructor.newInstance(actionbar, chatTypeFromByte.invoke(null, (byte) 2));
            }
            if (chatPacket != null) {
                sendPacket(player, chatPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        boolean enabled = NmsMessenger.isEnabled();
        NmsMessenger.initReflection();

        sendTitlePacket(player, fadeIn, stay, fadeOut, title, subtitle);

        if (!enabled) {
            NbtTag.setTagCache(new NbtTag[4]);
        }
    }

    private static void sendTitlePacket(Player player, Integer fadeIn, Integer stay, Integer fadeOut, String title, String subtitle) {
        boolean disabled = isDisabled();
        try {
            Object action = title;
            if (!disabled) {
                if (title != null) {
                    title = ChatColor.translateAlternateColorCodes('&', title).replaceAll(encodedStrings[15], player.getDisplayName());
                    Class<?> paramsClass = ReflectionHelper.loadCraftClass(encodedStrings[26])
                            .getDeclaredClasses()[0];
                    Object titleAction = paramsClass.getField(NameResolver.remapFieldName(paramsClass, encodedStrings[21]))
                            .get(null);
                    Class<?> serializerClass = ReflectionHelper.loadCraftClass(encodedStrings[3])
                            .getDeclaredClasses()[0];
                    Class<?>[] params = {String.class};
                    Object titleObj = serializerClass.getMethod(NameResolver.remapMethodName("", serializerClass, params), params)
                            .invoke(null, encodedStrings[6] + title + encodedStrings[18]);
                    Object titlePacket = ReflectionHelper.loadCraftClass(encodedStrings[23])
                            .getConstructor(ReflectionHelper.loadCraftClass(encodedStrings[23])
                                    .getDeclaredClasses()[0], ReflectionHelper.loadCraftClass(encodedStrings[3]), int.class, int.class, Integer.TYPE).newInstance(titleAction, titleObj, fadeIn, stay, fadeOut);
                    sendPacket(player, titlePacket);
                }
                if (subtitle == null) {
                    return;
                }
                subtitle = ChatColor.translateAlternateColorCodes('&', subtitle).replaceAll(encodedStrings[9], player.getDisplayName());
                Class<?> actionClass = ReflectionHelper.loadCraftClass(encodedStrings[23])
                        .getDeclaredClasses()[0];
                action = actionClass.getField(NameResolver.remapFieldName(actionClass, encodedStrings[12]))
                        .get(null);
            }
            Class<?> serializerClass = ReflectionHelper.loadCraftClass(encodedStrings[3])
                    .getDeclaredClasses()[0];
            Class<?>[] params = {String.class};
            Object subtitleObj = serializerClass.getMethod(NameResolver.remapMethodName("", serializerClass, params), params)
                    .invoke(null, encodedStrings[11] + subtitle + encodedStrings[18]);
            Object titlePacket = ReflectionHelper.loadCraftClass(encodedStrings[23])
                    .getConstructor(ReflectionHelper.loadCraftClass(encodedStrings[23])
                            .getDeclaredClasses()[0], ReflectionHelper.loadCraftClass(encodedStrings[3]), int.class, int.class, Integer.TYPE).newInstance(action, subtitleObj, fadeIn, stay, fadeOut);
            sendPacket(player, titlePacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendPacket(Player player, Object packet) {
        initReflection();
        try {
            Object nmsPlayer = getHandle.invoke(player);
            Object connection = connectionField.get(nmsPlayer);
            sendMethod.invoke(connection, packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendJsonMessage(Player player, String json) {
        boolean enabled = NmsMessenger.isEnabled();
        NmsMessenger.initReflection();

        try {
            Object chatPacket = null;
            Object serialized = componentFromText.invoke(null, new StringBuilder().append(encodedStrings[24]).append(json).append(encodedStrings[0]).toString());
            if (!enabled) {
                if (argType == byte.class) {
                    chatPacket = packetConstructor.newInstance(serialized, chatTypeFromByte.invoke(null, (byte) 1));
                }
            } else if (argType == UUID.class) {
                chatPacket = packetConstructor.newInstance(serialized, chatTypeFromByte.invoke(null, (byte) 1), player.getUniqueId());
            } else if (argType == byte.class) {
                chatPacket = packetConstructor.newInstance(serialized, (byte) 1);
            } else if (argType == int.class) {
                chatPacket = packetConstructor.newInstance(serialized, 1);
            } else if (argType == boolean.class) {
                chatPacket = packetConstructor.newInstance(serialized, true);
            } else if (argType == packetClass) {
                chatPacket = packetConstructor.newInstance(serialized, chatTypeFromByte.invoke(null, (byte) 1));
            }
            if (chatPacket != null) {
                sendPacket(player, chatPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendRawJsonMessage(Player player, String json) {
        boolean enabled = NmsMessenger.isEnabled();
        NmsMessenger.initReflection();

        try {
            Object chatPacket = null;
            Object serialized = componentFromText.invoke(null, json);
            if (!enabled) {
                if (argType == byte.class) {
                    chatPacket = packetConstructor.newInstance(serialized, chatTypeFromByte.invoke(null, (byte) 1));
                }
            } else if (argType == UUID.class) {
                chatPacket = packetConstructor.newInstance(serialized, chatTypeFromByte.invoke(null, (byte) 1), player.getUniqueId());
            } else if (argType == byte.class) {
                chatPacket = packetConstructor.newInstance(serialized, (byte) 1);
            } else if (argType == int.class) {
                chatPacket = packetConstructor.newInstance(serialized, 1);
            } else if (argType == boolean.class) {
                chatPacket = packetConstructor.newInstance(serialized, true);
            } else if (argType == packetClass) {
                chatPacket = packetConstructor.newInstance(serialized, chatTypeFromByte.invoke(null, (byte) 1));
            }
            if (chatPacket != null) {
                sendPacket(player, chatPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setEnabled(boolean enabled) {
        NmsMessenger.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !NmsMessenger.isEnabled();
    }

}
