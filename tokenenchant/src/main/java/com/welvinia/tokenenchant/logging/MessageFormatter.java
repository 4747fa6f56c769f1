/*
 * Formats a record as a level label, then the logger name followed by a label, then the raw
 * message and a closing label. The labels come from a seven-slot table built once when the class
 * loads. While the Loggers messages array is non-null, it returns only the logger name and stores
 * a new three-slot NbtTag cache.
 */
package com.welvinia.tokenenchant.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

public class MessageFormatter extends Formatter {
    private static final String[] labels;
    static {
        // Decodes the label table: each chunk is XOR-ed with a per-table key and a repeating 7-value mask
        String[] decoded = new String[7];
        // Slots that the decoding does not reach stay non-null, so format never appends null.
        java.util.Arrays.fill(decoded, "");
        int partNr = 0;
        String decodeMe = "";
        int decodeMeLength = "".length();
        int chunkSize = 5;
        int index = -1;
        int key = 126;
        boolean secondTable = false;

        while (decodeMeLength > 0) {
            // Starting from -1, this step lands on the first chunk, and after that it skips the
            // length character that comes before each later chunk.
            index++;
            char[] chars = decodeMe.substring(index, index + chunkSize).toCharArray();

            int i = 0;
            do {
                int n;
                switch (i % 7) {
                    case 0:
                        n = 'Z';
                        break;
                    case 1:
                        n = '@';
                        break;
                    case 2:
                        n = '\5';
                        break;
                    case 3:
                        n = 'f';
                        break;
                    case 4:
                        n = 'i';
                        break;
                    case 5:
                        n = 'G';
                        break;
                    default:
                        n = '{';
                        break;
                }
                // The mask value depends on the position within the chunk modulo 7; for example,
                // position 8 uses the case-1 value.
                chars[i] = (char) (chars[i] ^ (key ^ n));
                i++;
            } while (i < chars.length);

            decoded[partNr++] = new String(chars).intern();
            // If data remains, the character right after this chunk gives the length of the next
            // chunk.
            if ((index += chunkSize) < decodeMeLength) {
                chunkSize = decodeMe.charAt(index);
                continue;
            }
            // The first table, keyed with 126 and starting at chunk size 5, is followed by a
            // single second table keyed with 95 and starting at chunk size 2. More than seven
            // chunks in total would overflow decoded.
            if (secondTable) {
                break;
            }
            decodeMe = "";
            decodeMeLength = "".length();
            chunkSize = 2;
            index = -1;
            key = 95;
            secondTable = true;
        }
        labels = decoded;
    }

    @Override
    public String format(LogRecord logRecord) {
        // The array is read once, so both later checks see the same value.
        final String[] messages = Loggers.getMessages();
        String loggerName = logRecord.getLoggerName();
        StringBuilder sb = new StringBuilder();

        String levelName;
        Level level = logRecord.getLevel();
        if (messages != null) {
            levelName = level == Level.SEVERE ? labels[2] : labels[4];
        } else if (level == Level.SEVERE) {
            levelName = labels[6];
        } else if (level == Level.WARNING) {
            levelName = labels[3];
        } else if (level == Level.INFO) {
            levelName = labels[0];
        } else if (level == Level.CONFIG) {
            levelName = labels[2];
        } else {
            levelName = labels[4];
        }

        sb.append(levelName);

        String result;
        if (messages != null) {
            result = loggerName;
        } else {
            if(loggerName != null && !loggerName.isEmpty()) {
                sb.append("" + loggerName + labels[5]);
            }
            // getMessage returns the raw text, so record parameters are not substituted.
            sb.append(logRecord.getMessage());
            sb.append(labels[1]);
            result = sb.toString();
        }
        if (messages != null) {
            NbtTag.setTagCache(new NbtTag[3]);
        }
        return result;
    }
}
