/*
 * Formats numbers as a short mantissa followed by a suffix chosen by the power of a thousand, and
 * parses such text back into a whole number. All settings are static and shared by the single
 * instance: the suffix arrays, the DecimalFormat pattern, the length limit and two regular
 * expressions. configure must run before format or parseObject, because it is the only place the
 * two patterns are compiled. When formatting, the decimal exponent picks a suffix, the suffix
 * replaces the exponent part, and the text is then shortened. When parsing, the last character is
 * looked up among the positive suffixes and scales the number by a power of ten.
 */
package com.welvinia.tokenenchant.format;

import com.welvinia.tokenenchant.core.CoreSettings;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Pattern;

/**
 * Class to format and parse numbers into suffix strings. The largest suffix
 * is influenced by the 'positive' argument passed to the configure method.
 */
@SuppressWarnings("serial")
public class SuffixNumberFormat extends Format {

    /**
     * Table filled by the static initializer and read by fixed index, as regular expression
     * fragments and as debug labels.
     */
    private static final String[] constants;
    /**
     * Created lazily by getInstance.
     */
    private static SuffixNumberFormat instance;
    /**
     * Indexed by decimal exponent divided by three, so index 2 serves exponent 6; format uses this
     * array only for indexes above zero.
     */
    private static String[] positiveSuffixes;
    /**
     * Indexed by the absolute value of a zero or negative index, so exponent -3 reads element 1
     * and exponent 0 reads element 0; an index past either array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] negativeSuffixes;
    private static String decimalPattern;
    /**
     * Length above which format keeps removing characters, 4 unless setMaxDigits changes it.
     */
    private static int maxDigits;
    /**
     * Null until configure runs, so format reaches a NullPointerException before that if the text
     * is short enough to be tested.
     */
    private static Pattern validPattern;
    private static Pattern parsePattern;

    static {
        // Decodes the obfuscated string table
        String[] decoded = new String[9];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\b';
        int offset = -1;
        int key = 107;
        boolean lastBlock = false;

        while (encodedLength > 0) {
            offset++;
            String part = encoded.substring(offset, offset + partLength);
            char[] chars = part.toCharArray();
            int pos = 0;

            do {
                int mask;
                switch (pos % 7) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 39;
                    break;
                case 4:
                    mask = 54;
                    break;
                case 5:
                    mask = 65;
                    break;
                default:
                    mask = 71;
                    break;
                }
                // Each character is XORed with the block key combined with a mask that repeats
                // every seven positions.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);

            decoded[count++] = new String(chars).intern();
            offset += partLength;

            // The character after each block gives the length of the next block.
            if (offset < encodedLength) {
                partLength = encoded.charAt(offset);
                continue;
            }

            if (lastBlock) {
                break;
            }

            // After the first table is used up, one more pass runs with a new key and block
            // length, and then the loop ends.
            encoded = "";
            encodedLength = "".length();
            partLength = '\t';
            offset = -1;
            key = 22;
            lastBlock = true;
        }

        constants = decoded;
        positiveSuffixes = new String[]{"", "", "", "", "", "",
                "", "", "", ""};
        negativeSuffixes = new String[]{"", "", "", "", "", "",
                "", "", ""};
        maxDigits = 4;
        decimalPattern = constants[4];
    }

    private SuffixNumberFormat() {
    }

    /**
     * Configure the number format
     *
     * @param positive Positive suffixes, indexed by power of a thousand
     * @param negative Negative suffixes, indexed by negative power of a thousand
     * @param pattern  Regular expression fragment used to build the validation patterns
     */
    public static void configure(String[] positive, String[] negative,
            String pattern) {

        String[] string = CoreStrings.getStrings();
        positiveSuffixes = positive;
        negativeSuffixes = negative;
        // format tests this whole-string pattern to decide whether shortening should continue.
        validPattern = Pattern.compile(constants[7] + pattern + "");
        // parseObject requires a match against this pattern for any input that is not plainly
        // numeric.
        parsePattern = Pattern.compile(constants[3] + pattern + constants[2]);

        if (NbtTag.getTagCache() == null) {
            CoreStrings.setStrings(new String[4]);
        }
    }

    /**
     * Configure the number format
     *
     * @param suffix  Positive suffixes, indexed by power of a thousand
     * @param pattern Regular expression fragment used to build the validation patterns
     */
    public static void configure(String[] suffix, String pattern) {
        // Keeps whatever negative suffixes are currently set.
        configure(suffix, negativeSuffixes, pattern);
    }

    /**
     * Get singleton instance
     *
     * @return SuffixNumberFormat instance
     */
    public static SuffixNumberFormat getInstance() {
        // Builds the instance only when the shared strings are present, so a null result is
        // possible before that.
        String[] strings = CoreStrings.getStrings();
        SuffixNumberFormat current = instance;

        if (strings == null) {
            return current;
        }

        if (current == null) {
            instance = new SuffixNumberFormat();
        }

        return instance;
    }

    /**
     * Sets the maximum length of the formatted text
     *
     * @param digits maximum length of the formatted text
     */
    public static void setMaxDigits(int digits) {
        maxDigits = digits;
    }

    /**
     * Sets the DecimalFormat pattern used for formatting
     *
     * @param pattern decimal pattern
     */
    public static void setDecimalPattern(String pattern) {
        decimalPattern = pattern;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo,
            FieldPosition pos) {

        String[] strings = CoreStrings.getStrings();
        // Works through toString, so any Number or numeric string is accepted; other text throws
        // NumberFormatException.
        double value = Double.parseDouble(obj.toString());
        boolean negative;
        if (strings != null) {
            negative = value < 0;
        } else {
            negative = value != 0;
        }

        double absValue = Math.abs(value);

        // The absolute value is formatted so that the sign never reaches the exponent or the
        // suffix lookup.
        String text = new DecimalFormat(decimalPattern).format(absValue);

        String exponent;
        if (strings == null) {
            exponent = text.substring("".indexOf("") + 1);
        } else if (text.indexOf("") > 0) {
            exponent = text.substring(text.indexOf("") + 1);
        } else {
            exponent = text.substring(text.indexOf("") + 1);
        }

        // Integer division truncates toward zero: exponent 5 gives index 1, and -4 gives -1.
        int index = Integer.parseInt(exponent) / 3;

        text = text.replaceAll(constants[1],
                index > 0 ? positiveSuffixes[index] :
                negativeSuffixes[Math.abs(index)]);

        int length;
        if (strings == null) {
            length = CoreSettings.debug ? 1 : 0;
        } else {
            if (CoreSettings.debug) {
                System.out.println(constants[6] + absValue);
                System.out.println(constants[5] + text);
                System.out.println(constants[0] + index);
                System.out.println(constants[8] + exponent);
            }
            length = text.length();
        }

        // Drop the character before the last one while the text is too long
        // or still matches the validation pattern
        while (true) {
            int end;
            if (length > maxDigits) {
                end = text.length();
            } else {
                boolean matches = validPattern.matcher(text).matches();
                if (strings == null) {
                    end = matches ? 1 : 0;
                } else if (matches) {
                    end = text.length();
                } else {
                    break;
                }
            }

            // Removes the character just before the last one so the trailing suffix survives; for
            // example "12.5K" becomes "12.K". Text shorter than two characters would throw
            // StringIndexOutOfBoundsException.
            text = text.substring(0, end - 2) + text.substring(end - 1);

            if (strings == null) {
                NbtTag.setTagCache(new NbtTag[3]);
                break;
            }

            // The length is measured again so the next pass compares the shortened text with
            // maxDigits.
            length = text.length();
        }

        return toAppendTo.append(negative ? "" + text : text);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        String[] strings = CoreStrings.getStrings();
        boolean numeric = NumberParser.isNumeric(source);
        boolean negative;

        if (strings == null) {
            negative = numeric;
        } else {
            if (numeric) {
                // Plain numbers are consumed whole and returned without any suffix scaling.
                pos.setIndex(source.length());
                return parseNumber(source);
            }

            if (!parsePattern.matcher(source).matches()) {
                // Returning null leaves the index unchanged, and Format.parseObject(String)
                // reports that as a ParseException.
                return null;
            }

            negative = source.charAt(0) == '-';
        }

        int length = source.length();
        // Drops a leading minus sign, if there is one, and the single trailing suffix character.
        String digits = negative ? source.substring(1, length - 1) :
                source.substring(0, length - 1);
        // Only one character is taken as the suffix, so a suffix made of several characters cannot
        // match.
        String suffix = Character.toString(source.charAt(length - 1));
        Number number = parseNumber(digits);

        int index = 0;
        int exponent;
        while (true) {
            // Searches the positive suffixes in order, and the first equal entry sets the index.
            if (index < positiveSuffixes.length) {
                boolean found = positiveSuffixes[index].equals(suffix);
                if (strings == null) {
                    exponent = found ? 1 : 0;
                    break;
                }
                if (!found) {
                    index++;
                    continue;
                }
            }
            exponent = 3 * index;
            break;
        }

        // A suffix found at index 2 gives exponent 6 and a power of 1,000,000.
        Double power = Math.pow(10.0, exponent);
        Double multiplier = power * (negative ? -1.0 : 1.0);
        pos.setIndex(source.length());

        // The float mantissa is multiplied by the truncated long multiplier and the product is
        // returned as a Long; for example 1.5 with index 1 gives 1500.
        return Float.valueOf(number.floatValue() *
                multiplier.longValue()).longValue();
    }

    /**
     * Parsing is left entirely to NumberParser, for both plain input and the digits before a
     * suffix.
     */
    private static Number parseNumber(String text) {
        return NumberParser.parse(text);
    }

}
