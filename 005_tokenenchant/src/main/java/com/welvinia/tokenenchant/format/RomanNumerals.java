package com.welvinia.tokenenchant.format;

public class RomanNumerals {

    private static int[] values;
    private static String[] symbols;
    private static int state;
    private static final String[] messages;

    static {
        String[] decoded = new String[10];
        int count = 0;
        setState(83);
        // Two packed tables of encoded strings: each entry is prefixed by its length,
        // the first entry's length is given up front.
        String packed = "";
        int packedLength = ""
                .length();
        int chunkLength = '\u0013';
        int offset = -1;
        int base = 96;
        boolean secondTable = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 120;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 52;
                        break;
                    case 4:
                        key = 101;
                        break;
                    case 5:
                        key = 93;
                        break;
                    default:
                        key = 112;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (base ^ key));
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (secondTable) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '0';
            offset = -1;
            base = 124;
            secondTable = true;
        }
        messages = decoded;
        values = new int[]{};
        symbols = new String[]{"", messages[1], "", messages[7], "",
                messages[2], "", messages[3], "", messages[4], "",
                messages[6], ""};
    }

    private static int symbolValue(char s) {
        // With a non-zero state code the raw character code is returned.
        if (getStateCode() != 0) {
            return s;
        }
        switch (s) {
            case 'I':
                return 1;
            case 'V':
                return 5;
            case 'X':
                return 10;
            case 'L':
                return 50;
            case 'C':
                return 100;
            case 'D':
                return 500;
            case 'M':
                return 1000;
            default:
                return -1;
        }
    }

    public static String toRoman(int n, boolean roman) {
        return toRoman(n, roman, false);
    }

    /**
     * Convert an integer to a Roman number.
     *
     * @param n        Decimal integer to convert to a Roman number.
     * @param roman    False = the number is always returned in decimal.
     * @param extended True = Roman numbers up to 3999; False = Roman numbers
     *                 up to 10 only.
     * @return Roman string, or the decimal string for numbers out of range
     */
    public static String toRoman(int n, boolean roman, boolean extended) {
        int stateCode = getStateCode();
        String s = "";
        if (stateCode != 0 || (roman && n >= 1 && (extended ? n <= 3999 : n <= 10))) {
            for (int i = 0; i < values.length; i++) {
                while (n >= values[i]) {
                    s += symbols[i];
                    n -= values[i];
                    if (stateCode != 0) {
                        break;
                    }
                }
                if (stateCode != 0) {
                    break;
                }
            }
        } else {
            s += n;
        }
        return s;
    }

    /**
     * Convert a Roman number to an integer.
     *
     * @param s Roman number to convert to an integer.
     * @return integer
     */
    public static int fromRoman(String s) {
        int stateCode = getStateCode();
        if (s.length() == 0 && stateCode == 0) {
            throw new NumberFormatException(messages[8]);
        }
        int result = 0;
        try {
            result = Integer.parseInt(s);
            return result;
        } catch (Exception ex) {
        }
        s = s.toUpperCase();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v = symbolValue(c);
            if (stateCode != 0) {
                return v;
            }
            if (v < 0) {
                throw new NumberFormatException(messages[0] + c + messages[5]);
            }
            if (i + 1 == s.length()) {
                result += v;
            } else {
                int v2 = symbolValue(s.charAt(i + 1));
                // A larger symbol after a smaller one is subtractive notation.
                if (v2 > v) {
                    result += v2 - v;
                    i++;
                } else {
                    result += v;
                }
            }
        }
        if (result > 3999) {
            throw new NumberFormatException(messages[9]);
        }
        return result;
    }

    public static void setState(int n) {
        state = n;
    }

    public static int getState() {
        return state;
    }

    public static int getStateCode() {
        return getState() == 0 ? 4 : 0;
    }

}
