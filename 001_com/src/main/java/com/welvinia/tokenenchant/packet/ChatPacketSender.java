package com.welvinia.tokenenchant.packet;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.logging.impl.console.NameMapper;
import com.welvinia.tokenenchant.lib.util.messages.ColorCodes;
import com.welvinia.tokenenchant.reflect.ServerReflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

public class ChatPacketSender {

    private static boolean enabled = true;
    private static Method serializeMethod;
    private static Constructor packetConstructor;
    private static Method getHandleMethod;
    private static Field playerConnectionField;
    private static Method sendPacketMethod;
    private static Class constructorParamType = byte.class;
    private static Class chatTypeClass;
    private static Method chatTypeFromByteMethod;
    private static boolean initialized = false;
    private static final String[] strings;

    // decodes the string table used for the reflective lookups
    static {
        String[] decoded = new String[27];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\n';
        int position = -1;
        int key = 124;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 67;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0002';
            position = -1;
            key = 123;
            lastPart = true;
        }
        strings = decoded;
    }

    public static void sendMessage(Player player, String msg) {
        initReflection();
        sendText(player, msg);
    }

    private static void sendText(Player player, String msg) {
        boolean isDisabled = isDisabled();

        try {
            Object icbc = serializeMethod.invoke(null, strings[13] + msg + strings[15]);

            Object packet = null;
            if (isDisabled) {
                // while disabled only the chat-type form is tried, and only for the first constructor type
                if (constructorParamType == UUID.class) {
                    packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 1));
                }
            } else if (constructorParamType == UUID.class) {
                packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 1), player.getUniqueId());
            } else if (constructorParamType == byte.class) {
                packet = packetConstructor.newInstance(icbc, (byte) 1);
            } else if (constructorParamType == int.class) {
                packet = packetConstructor.newInstance(icbc, 1);
            } else if (constructorParamType == boolean.class) {
                packet = packetConstructor.newInstance(icbc, true);
            } else if (constructorParamType == chatTypeClass) {
                packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 1));
            }
            if (Objects.nonNull(packet)) {
                sendPacket(player, packet);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        boolean isDisabled = isDisabled();
        initReflection();
        try {
            sendTitlePacket(player, fadeIn, stay, fadeOut, title, subtitle);
        } catch (Exception ex) {
            throw ex;
        }

        if (isDisabled) {
            DebugLog.log("");
        }
    }

    private static void sendTitlePacket(Player player, Integer fadeIn, Integer stay, Integer fadeOut, String title, String subtitle) {
        boolean isDisabled = isDisabled();
        try {
            // while disabled the raw title is passed as the action and the subtitle is sent unformatted
            Object e = title;
            Object chatTitle;
            Constructor subtitleConstructor;

            if (!isDisabled) {
                if (title != null) {
                    title = ColorCodes.colorize(title);
                    title = title.replaceAll(strings[12], player.getDisplayName());
                    // title text
                    Class<?> titleActionClass = ServerReflector.loadNmsClass(strings[24]).getDeclaredClasses()[0];
                    e = titleActionClass.getField(NameMapper.mapFieldName(titleActionClass, strings[2])).get(null);
                    chatTitle = getChatTitlePacket(title);
                    subtitleConstructor = ServerReflector
                            .loadNmsClass(strings[6])
                            .getConstructor(
                                    ServerReflector.loadNmsClass(strings[6]).getDeclaredClasses()[0],
                                    ServerReflector.loadNmsClass(strings[17]),
                                    Integer.TYPE,
                                    Integer.TYPE,
                                    Integer.TYPE
                            );
                    Object packet = subtitleConstructor.newInstance(e, chatTitle, fadeIn, stay, fadeOut);
                    sendPacket(player, packet);
                }

                if (subtitle == null) {
                    return;
                }
                subtitle = ColorCodes.colorize(subtitle);
                subtitle = subtitle.replaceAll(strings[10], player.getDisplayName());
                // subtitle text
                Class<?> subtitleActionClass = ServerReflector.loadNmsClass(strings[6]).getDeclaredClasses()[0];
                e = subtitleActionClass.getField(NameMapper.mapFieldName(subtitleActionClass, strings[4])).get(null);
            }

            chatTitle = getChatSubtitlePacket(subtitle);
            subtitleConstructor = ServerReflector
                    .loadNmsClass(strings[6])
                    .getConstructor(
                            ServerReflector.loadNmsClass(strings[6]).getDeclaredClasses()[0],
                            ServerReflector.loadNmsClass(strings[17]),
                            Integer.TYPE,
                            Integer.TYPE,
                            Integer.TYPE
                    );
            Object packet = subtitleConstructor.newInstance(e, chatTitle, fadeIn, stay, fadeOut);
            sendPacket(player, packet);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object getChatTitlePacket(String title) throws Exception {
        Class<?> craftPlayerClass = ServerReflector.loadNmsClass(strings[17]).getDeclaredClasses()[0];
        final Class<?>[] types = new Class<?>[]{String.class};
        Method craftPlayerA = craftPlayerClass.getMethod(NameMapper.mapMethodName("", craftPlayerClass, types), types);
        return craftPlayerA.invoke(null, new Object[]{strings[3] + title + strings[15]});
    }

    private static Object getChatSubtitlePacket(String subtitle) throws Exception {
        Class<?> craftPlayerClass = ServerReflector.loadNmsClass(strings[17]).getDeclaredClasses()[0];
        final Class<?>[] types = new Class<?>[]{String.class};
        Method craftPlayerA = craftPlayerClass.getMethod(NameMapper.mapMethodName("", craftPlayerClass, types), types);
        return craftPlayerA.invoke(null, strings[11] + subtitle + strings[15]);
    }

    public static void sendPacket(Player player, Object packet) {
        initReflection();
        try {
            Object handle = getHandleMethod.invoke(player);
            Object playerConnection = playerConnectionField.get(handle);
            sendPacketMethod.invoke(playerConnection, packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void sendActionBar(Player player, String message) {
        boolean isDisabled = isDisabled();

        initReflection();
        try {
            Object icbc = serializeMethod.invoke(null, strings[23] + message + strings[25]);

            Object packet = null;
            if (isDisabled) {
                // while disabled only the chat-type form is tried, and only for the first constructor type
                if (constructorParamType == byte.class) {
                    packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 2));
                }
            } else if (constructorParamType == UUID.class) {
                packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 2), player.getUniqueId());
            } else if (constructorParamType == byte.class) {
                packet = packetConstructor.newInstance(icbc, (byte) 2);
            } else if (constructorParamType == int.class) {
                packet = packetConstructor.newInstance(icbc, 2);
            } else if (constructorParamType == boolean.class) {
                packet = packetConstructor.newInstance(icbc, true);
            } else if (constructorParamType == chatTypeClass) {
                packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 2));
            }

            if (Objects.nonNull(packet)) {
                sendPacket(player, packet);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void sendSystemMessage(Player player, String message) {
        boolean isEnabled = isEnabled();

        initReflection();
        try {
            Object icbc = serializeMethod.invoke(null, message);

            Object packet = null;
            if (!isEnabled) {
                // while disabled only the chat-type form is tried, and only for the first constructor type
                if (constructorParamType == byte.class) {
                    packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 1));
                }
            } else if (constructorParamType == UUID.class) {
                packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 1), player.getUniqueId());
            } else if (constructorParamType == byte.class) {
                packet = packetConstructor.newInstance(icbc, (byte) 1);
            } else if (constructorParamType == int.class) {
                packet = packetConstructor.newInstance(icbc, 1);
            } else if (constructorParamType == boolean.class) {
                packet = packetConstructor.newInstance(icbc, true);
            } else if (constructorParamType == chatTypeClass) {
                packet = packetConstructor.newInstance(icbc, chatTypeFromByteMethod.invoke(null, (byte) 1));
            }
            if (Objects.nonNull(packet)) {
                sendPacket(player, packet);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void initReflection() {
        if (initialized) {
            return;
        }

        try {
            Class<?> clazz = ServerReflector.loadNmsClass(strings[16]);
            final Class<?>[] types = new Class<?>[]{String.class};
            serializeMethod = clazz.getMethod(NameMapper.mapMethodName("", clazz, types), types);
        } catch (Exception e) {
            try {
                Class<?> clazz = ServerReflector.loadNmsClass(strings[9]);
                final Class<?>[] types = new Class<?>[]{String.class};
                serializeMethod = clazz.getMethod(NameMapper.mapMethodName("", clazz, types), types);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        try {
            chatTypeClass = ServerReflector.loadNmsClass(strings[21]);
            final Class<?> clazz = chatTypeClass;
            final Class<?>[] types = new Class<?>[]{byte.class};
            chatTypeFromByteMethod = clazz.getMethod(NameMapper.mapMethodName("", clazz, types), types);
            packetConstructor = ServerReflector
                    .loadNmsClass(strings[18])
                    .getConstructor(
                            ServerReflector.loadNmsClass(strings[19]),
                            chatTypeClass, UUID.class
                    );
            constructorParamType = UUID.class;
        } catch (Exception e2) {
            try {
                packetConstructor = ServerReflector
                        .loadNmsClass(strings[26])
                        .getConstructor(
                                ServerReflector.loadNmsClass(strings[17]),
                                Byte.TYPE
                        );
                constructorParamType = byte.class;
            } catch (Exception e3) {
                try {
                    packetConstructor = ServerReflector
                            .loadNmsClass(strings[26])
                            .getConstructor(
                                    ServerReflector.loadNmsClass(strings[17]),
                                    Integer.TYPE
                            );
                    constructorParamType = int.class;
                } catch (Exception e4) {
                    try {
                        packetConstructor = ServerReflector
                                .loadNmsClass(strings[26])
                                .getConstructor(
                                        ServerReflector.loadNmsClass(strings[17]),
                                        Boolean.TYPE
                                );
                        constructorParamType = boolean.class;
                    } catch (Exception e5) {
                        try {
                            chatTypeClass = ServerReflector.loadNmsClass(strings[22]);
                            final Class<?> clazz = chatTypeClass;
                            final Class<?>[] types = new Class<?>[]{byte.class};
                            chatTypeFromByteMethod = clazz.getMethod(NameMapper.mapMethodName("", clazz, types), types);
                            packetConstructor = ServerReflector
                                    .loadNmsClass(strings[26])
                                    .getConstructor(
                                            ServerReflector.loadNmsClass(strings[17]),
                                            chatTypeClass
                                    );
                            constructorParamType = chatTypeClass;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        try {
            final Class<?> clazz = ServerReflector.loadCraftClass(strings[1]);
            final Class<?>[] noTypes = new Class<?>[0];
            getHandleMethod = clazz.getMethod(NameMapper.mapMethodName(strings[5], clazz, noTypes), noTypes);
            Class<?> clazz1 = ServerReflector.loadNmsClass(strings[14]);
            Class<?> clazz2 = ServerReflector.loadNmsClass(strings[8]);
            playerConnectionField = clazz2.getField(NameMapper.mapFieldName(clazz2, strings[7]));
            final Class<?>[] packetTypes = new Class<?>[]{ServerReflector.loadNmsClass(strings[20])};
            sendPacketMethod = clazz1.getMethod(
                    NameMapper.mapMethodName(strings[0], clazz1, packetTypes),
                    packetTypes
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        initialized = true;
    }

    public static void setEnabled(boolean enabled) {
        ChatPacketSender.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }

}
