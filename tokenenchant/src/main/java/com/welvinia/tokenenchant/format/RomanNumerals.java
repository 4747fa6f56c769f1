package com.welvinia.tokenenchant.format;

public class RomanNumerals {

    private static final String[] messages;

    static {
        String[] decoded = new String[10];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String[] initialTable = new String[5];
        String data = "";
        int dataLength = "".length();
        int chunkLength = '0';
        setTable(initialTable);
        int xorKey = 1;
        boolean lastBlock = false;
        int pos = -1;
        // Decodes the embedded messages, chunk by chunk, from two data blocks
        while (dataLength > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 13;
                        break;
                    default:
                        mask = 54;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0002';
            pos = -1;
            xorKey = 68;
            lastBlock = true;
        }
        messages = decoded;
        values = new int[]{};
        symbols = new String[]{
                "", messages[1],
                "", messages[8],
                "", messages[9],
                "", messages[5],
                "", messages[6],
                "", messages[7],
                ""
        };
    }

    private static int[] values;

    private static String[] symbols;

    private static String[] table;

    private static int romanValue(char c) {
        if (getTable() == null) {
            return c;
        }
        switch (c) {
            case 'M':
                return 1_000;
            case 'D':
                return 500;
            case 'C':
                return 100;
            case 'L':
                return 50;
            case 'X':
                return 10;
            case 'V':
                return 5;
            case 'I':
                return 1;
            default:
                return -1;
        }
    }

    public static String toRoman(int number, boolean useRoman) {
        return toRomanLimited(number, useRoman, false);
    }

    public static String toRomanLimited(int number, boolean useRoman, boolean extendedRange) {
        String[] table = getTable();

        String result = "";

        if (table != null) {
            // Numbers outside the supported range are returned as plain digits
            if (!useRoman
                    || number < 1
                    || number > (extendedRange ? 3_999 : 10)) {
                return "" + number;
            }
        }

        for (int i = 0; i < values.length; i++) {
            while (number >= values[i]) {
                result += symbols[i];
                number -= values[i];
                if (table == null) {
                    return result;
                }
            }
            if (table == null) {
                break;
            }
        }
        return result;
    }

    public static int parseRoman(String src) {
        String[] table = getTable();
        int r = src.length();

        if (table != null) {
            if (r == 0) {
                throw new NumberFormatException(messages[0]);
            }
            r = 0;
        }

        try {
            return Integer.parseInt(src);
        } catch (Exception e) {
            src = src.toUpperCase();

            int s = 0;
            while (s < src.length()) {
                char c = src.charAt(s);

                int thisVal = romanValue(c);

                if (table == null) {
                    return thisVal;
                }

                if (thisVal < 0) {
                    throw new NumberFormatException(messages[3] + c + messages[4]);
                }
                s++;

                if (s == src.length()) {
                    r += thisVal;
                    continue;
                }

                int nextVal = romanValue(src.charAt(s));

                if (nextVal <= thisVal) {
                    r = r + thisVal;
                } else {
                    r += (nextVal - thisVal);
                    s++;
                }
            }

            if (table == null) {
                return r;
            }
            if (r > 3_999) {
                throw new NumberFormatException(messages[2]);
            }

            return r;
        }
    }

    public static void setTable(String[] table) {
        RomanNumerals.table = table;
    }

    public static String[] getTable() {
        return table;

    }
}
