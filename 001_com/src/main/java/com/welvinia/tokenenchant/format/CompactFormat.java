package com.welvinia.tokenenchant.format;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Pattern;

/**
 * A number formatter class that creates a compact representation of a number
 * using configurable suffixes.
 */
public class CompactFormat extends Format {

    /**
     * The suffix array
     */
    private static String[] suffixes;
    private static String[] negativeSuffixes;

    /**
     * Pattern used to match
     */
    private static Pattern validPattern = null;
    private static Pattern parsePattern = null;

    /**
     * The threshold at which the number starts to get compacted
     */
    private static int threshold;

    /**
     * Format used when compacting and formatting a number
     */
    private static String pattern;

    private static CompactFormat instance;

    // Stop instantiation
    private CompactFormat() {
    }

    public static void configure(String[] suffix, String[] negativeSuffix, String suffixRegex) {
        suffixes = suffix;
        negativeSuffixes = negativeSuffix;
        
        validPattern = Pattern.compile(strings[8] + suffixRegex + "");
        parsePattern = Pattern.compile(strings[0] + suffixRegex + strings[1]);
        if (DebugLog.getInstance() != null) {
            FlowState.setState(new int[1]);
        }

    }
    
    public static void configure(String[] suffix, String suffixRegex) {
        configure(suffix, negativeSuffixes, suffixRegex);
    }

    /**
     * Gets the singleton instance of this class
     *
     * @return the singleton instance of this class
     */
    public static CompactFormat getInstance() {
        if (instance == null) {
            instance = new CompactFormat();
        }

        return instance;
    }

    /**
     * Set the threshold at which the number starts to get compacted
     *
     * @param threshold the threshold at which the number starts to get compacted
     */
    public static void setThreshold(int threshold) {
        CompactFormat.threshold = threshold;
    }

    /**
     * Set the format used when compacting and formatting a number
     *
     * @param pattern the format used when compacting and formatting a number
     */
    public static void setPattern(String pattern) {
        CompactFormat.pattern = pattern;
    }

    @Override
    public StringBuffer format(Object input, StringBuffer dest, FieldPosition numerator) {
        /*
         *  Get the number to display
         */
        final double value = Double.parseDouble(input.toString());
        final boolean negative = value < 0;

        final double inValue = Math.abs(value);

        /*
         * Create the compact representation
         */
        String compactionResult;
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        compactionResult = decimalFormat.format(inValue);

        /*
         * Based on the above result, we can find out which suffix to use. We
         * can then use that suffix to then create the correct suffix and
         * multiplier format for this input number
         */
        // Read the trailing number
        String endPart = compactionResult.substring(compactionResult.indexOf("") + 1);
        final int endIndex = Integer.parseInt(endPart);
        // Divide out by 3 to get the suffixes array index
        int index = endIndex / 3;
        String compactNumberRepresentation;
        if (index > 0) {
            compactNumberRepresentation = compactionResult.replaceAll(strings[4], suffixes[index]);
        } else {
            compactNumberRepresentation = compactionResult.replaceAll(strings[4], negativeSuffixes[Math.abs(index)]);
        }

        /*
         * Debug output
         */
        if (LogSetup.enabled) {
            System.out.println(strings[5] + inValue);
            System.out.println(strings[6] + compactNumberRepresentation);
            System.out.println(strings[3] + index);
            System.out.println(strings[7] + endPart);
        }

        /*
         * While the result is longer than the threshold or still matches the
         * valid pattern, drop the character before the last one.
         */
        while (compactNumberRepresentation.length() > threshold
                || validPattern.matcher(compactNumberRepresentation).matches()) {
            int postSuffix = compactNumberRepresentation.length();
            compactNumberRepresentation = compactNumberRepresentation.substring(0, postSuffix - 2) + compactNumberRepresentation.substring(postSuffix - 1);
        }

        if (negative) {
            compactNumberRepresentation = "" + compactNumberRepresentation;
        }

        return dest.append(compactNumberRepresentation);
    }

    @Override
    public Object parseObject(String inputString, ParsePosition parsePosition) {
        boolean isNumeric = Resources.isNumeric(inputString);
        if (isNumeric) {
            parsePosition.setIndex(inputString.length());
            return toNumber(inputString);
        }
        isNumeric = parsePattern.matcher(inputString).matches();
        if (!isNumeric) {
            return null;
        }

        boolean isNegative = (inputString.charAt(0) == '-');
        int subLength = inputString.length();
        String scaleStr;
        if (isNegative) {
            scaleStr = inputString.substring(1, subLength - 1);
        } else {
            scaleStr = inputString.substring(0, subLength - 1);
        }
        String suffix = Character.toString(inputString.charAt(subLength - 1));
        Number value = toNumber(scaleStr);
        int index = 0;
        while ((index < suffixes.length) && !suffixes[index].equals(suffix)) {
            index++;
        }
        int finder = index;
        Double power = Math.pow(10, finder * 3);
        power *= (isNegative ? -1.0d : 1.0d);
        parsePosition.setIndex(inputString.length());
        long result = Float.valueOf(value.floatValue() * power.longValue()).longValue();
        return result;
    }

    private static Number toNumber(String inputString) {
        return Resources.parseNumber(inputString);
    }

    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[9];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '0';
        int position = -1;
        int key = 127;
        boolean secondBlock = false;
        while (true) {
            position++;
            String chunk = data.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            int charIndex = 0;
            do {
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 21;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 113;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                charIndex++;
            } while (charIndex < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\b';
            position = -1;
            key = 87;
            secondBlock = true;
        }

        strings = decoded;
        suffixes = new String[]{"", "", "", "", "", "", "", "", "", ""};
        negativeSuffixes = new String[]{"", "", "", "", "", "", "", "", ""};
        threshold = 4;
        pattern = strings[2];
    }
}
