/*
 * Builds the text of each log line from a seven-entry string table filled once in the static
 * block. With the LogSetup state null, the result is a level prefix, the logger name plus a
 * separator when non-empty, the raw message and a trailing entry; with the state set, only the
 * logger name comes back.
 */
package com.welvinia.tokenenchant.logging;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class RecordFormatter extends Formatter {
    private static final String[] messages;

    @Override
    public String format(LogRecord record) {
        int[] obfuscatedState = LogSetup.getState();
        String name = record.getLoggerName();
        StringBuilder message = new StringBuilder();
        // State set: index 1 for SEVERE, else 2; state null: 5 SEVERE, 4 WARNING, 0 INFO, 1
        // CONFIG, 2 for the rest.
        String prefix = obfuscatedState != null ? (
          record.getLevel() == Level.SEVERE ? messages[1] : messages[2]) : (
          record.getLevel() == Level.SEVERE ? messages[5] :
                (record.getLevel() == Level.WARNING ? messages[4] :
                        (record.getLevel() == Level.INFO ? messages[0] :
                                (record.getLevel() == Level.CONFIG ? messages[1] :
                                        messages[2]
                                ))));
        message.append(prefix);
        if (obfuscatedState != null) {
            // With the state set, only the logger name is returned
            DebugLog.log("");
            return name;
        }
        if (name != null && !name.isEmpty())
            message.append("" + name + messages[6]);
        // getMessage gives the unformatted text, so {0}-style parameters stay unfilled; an INFO
        // record from logger app saying started yields messages[0], app, messages[6], started,
        // messages[3].
        message.append(record.getMessage());
        message.append(messages[3]);
        return message.toString();
    }

    // Decodes the message table from its two encoded parts.
    static {
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 5;
        // Starts at -1 because the loop increments it before reading each chunk; later increments
        // step past the length char.
        int position = -1;
        int key = 10;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 53;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 85;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                // Each char is XORed with key ^ mask, the mask cycling by index modulo 7; with key
                // 10 at index 0 that is 10 ^ 119 = 125.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                // The char after each chunk holds the length of the next one
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // After the first part, the second is read with key 33, and its entries keep filling
            // the same table.
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = 5;
            position = -1;
            key = 33;
        }
        messages = decoded;
    }
}
