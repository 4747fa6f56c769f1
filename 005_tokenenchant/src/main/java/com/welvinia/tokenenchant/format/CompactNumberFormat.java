/*
 * Formats a number by running its absolute value through a DecimalFormat pattern, reading an
 * exponent from the text after a marker, and swapping in a suffix taken from a positive or a
 * negative table. The result is then trimmed until it fits a digit limit and no longer matches a
 * configured pattern. Parsing works the other way: text that is already plain numeric is returned
 * directly, and otherwise a one-character suffix is looked up in the positive table, and its index
 * scales the value by a power of a thousand. All settings are static and shared by every caller,
 * so configure must run before either pattern is used, since both start as null.
 */
package com.welvinia.tokenenchant.format;

import com.welvinia.tokenenchant.a.LogHolder;
import com.welvinia.tokenenchant.remap.CacheHolder;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Pattern;

/**
 * Formats numbers with magnitude suffixes and parses such text back into numbers.
 */
public class CompactNumberFormat extends Format {

   /**
    * Indexed by exponent group, so entry e stands for a factor of 10 to the power 3e, both when
    * formatting and when parsing.
    */
   private static String[] positiveSuffixes = new String[] {"", "", "", "", "", "", "", "", "", ""};

   private static String[] negativeSuffixes = new String[] {"", "", "", "", "", "", "", "", ""};

   private static Pattern numberPattern = null;
   private static Pattern parsePattern   = null;

   /**
    * Longest the formatted text may stay before the trim loop starts dropping characters.
    */
   private static int digitLimit = 4;

   private static String decimalPattern;

   private static CompactNumberFormat instance = null;

   private CompactNumberFormat() {
      super();
   }

   /**
    * The given arrays are stored as passed, and both patterns are recompiled around the
    * expression, so later format and parse calls use the new values.
    */
   public static void configure(final String[] positive, final String[] negative, final String regularExpression) {
      positiveSuffixes = positive;
      negativeSuffixes = negative;
      numberPattern = Pattern.compile(strings[7] + regularExpression + "");
      parsePattern = Pattern.compile(strings[2] + regularExpression + strings[8]);
      if (CacheHolder.isActive()) {
         RomanNumerals.setState(RomanNumerals.getState() + 1);
      }
   }

   public static void configureSuffixes(final String[] suffixes, final String regularExpression) {
      configure(suffixes, negativeSuffixes, regularExpression);
   }

   /**
    * Created on the first call and reused afterwards.
    */
   public static CompactNumberFormat getInstance() {
      if (instance == null) {
         instance = new CompactNumberFormat();
      }

      return instance;
   }

   public static void setDigitLimit(final int digitLimit) {
      CompactNumberFormat.digitLimit = digitLimit;
   }

   public static void setDecimalPattern(final String decimalPattern) {
      CompactNumberFormat.decimalPattern = decimalPattern;
   }

   @Override
   public StringBuffer format(final Object number, final StringBuffer toAppendTo, final FieldPosition pos) {

      final double rawDouble = Double.parseDouble(number.toString());
      final boolean negativeDigit = rawDouble < 0;
      final double n = Math.abs(rawDouble);

      DecimalFormat df = new DecimalFormat(decimalPattern);

      String tmpStringNumber = df.format(n);

      String raw2 = tmpStringNumber.indexOf("") > 0 ? tmpStringNumber.substring(tmpStringNumber.indexOf("") + 1) : tmpStringNumber
            .substring(tmpStringNumber.indexOf("") + 1);

      // Integer division groups the exponent by thousands, so an exponent of 7 gives e = 2 and
      // picks positiveSuffixes[2]. An exponent of zero or below indexes the negative table by its
      // absolute value.
      int e = Integer.parseInt(raw2) / 3;

      String replace = strings[1];
      String with = e > 0 ? positiveSuffixes[e] : negativeSuffixes[Math.abs(e)];

      tmpStringNumber = tmpStringNumber.replaceAll(replace, with);

      if (LogHolder.initialized) {
         System.out.println(strings[4] + n);
         System.out.println(strings[0] + tmpStringNumber);
         System.out.println(strings[6] + e);
         System.out.println(strings[5] + raw2);
      }

      int check = tmpStringNumber.length();
      boolean tryStrip = true;

      while (tryStrip) {
         // Each pass removes the second-to-last character and keeps the final suffix character.
         // With limit 4, "12345K" becomes "1234K" and then "123K".
         tryStrip = (check > digitLimit) || numberPattern.matcher(tmpStringNumber).matches();

         if (tryStrip) {
            tmpStringNumber = tmpStringNumber.substring(0, check - 2) + tmpStringNumber.substring(check - 1);
            check = tmpStringNumber.length();
         }
      }

      return toAppendTo.append((negativeDigit ? "" + tmpStringNumber : tmpStringNumber));
   }

   @Override
   public Object parseObject(final String source, final ParsePosition pos) {

      boolean simpleNumeric = Numeric.isNumeric(source);

      if (simpleNumeric) {
         pos.setIndex(source.length());
         return parseNumber(source);
      } else {
         simpleNumeric = parsePattern.matcher(source).matches();
      }

      // Returns null without moving pos, which is how Format reports a failed parse.
      if (!simpleNumeric) {
         return null;
      }

      // Character 45 is '-'. The sign and the trailing suffix character are both cut from the
      // digits.
      final char possibleMinus = source.charAt(0);
      boolean negative = possibleMinus == 45;
      final int len = source.length();
      final String stringValue = negative ? source.substring(1, len - 1) : source.substring(0, len - 1);
      final String suffix = Character.toString(source.charAt(len - 1));

      Number returnNumber = parseNumber(stringValue);

      int i = 0;
      boolean lastFound = false;

      while (i < positiveSuffixes.length && !lastFound) {

         lastFound = positiveSuffixes[i].equals(suffix);
         if (!lastFound) {
            i++;
         }

      }
      // If no suffix matches, i ends at the table length. A match at index 1 gives 10^3, so "1.5"
      // with that suffix yields 1500, or -1500 when negative.
      i = i * 3;
      final Double multiplier = Math.pow(10, i) * (negative ? -1.0 : 1.0);
      pos.setIndex(source.length());
      // The multiplier is truncated to a long before the multiply, and the product is a float, so
      // large results lose precision.
      return Float.valueOf(returnNumber.floatValue() * multiplier.longValue()).longValue();

   }

   private static Number parseNumber(final String source) {
      return Numeric.toNumber(source);
   }

   private static final String[] strings;

   // Decodes the string table from two encoded blocks, each with its own key.
   static {
      final String[] p = new String[9];
      int pi = 0;
      String s = "";
      int sn = s.length();
      int l = 9;
      int k = -1;
      char key = 99;
      boolean secondBlock = false;
      while (true) {
         k++;
         final char[] cc = s.substring(k, k + l).toCharArray();
         int ce = 0;
         do {
            // Each character is XORed with the block key combined with a value that repeats every
            // seven positions.
            cc[ce] = (char) ((int) cc[ce] ^ (key ^ (ce % 7 == 0 ? 89
                  : ce % 7 == 1 ? 25
                        : ce % 7 == 2 ? 115 : ce % 7 == 3 ? 18 : ce % 7 == 4 ? 116 : ce % 7 == 5 ? 50 : 61)));
            ce++;
         } while (ce < cc.length);
         String clean = new String(cc).intern();
         p[pi++] = clean;
         // After a segment, the next character gives the length of the following segment. Once the
         // first block is used up, the second block is decoded with its own key.
         if ((k += l) < sn) {
            l = s.charAt(k);
            continue;
         }
         if (secondBlock) {
            break;
         }
         s = "";
         sn = s.length();
         l = 9;
         k = -1;
         key = 88;
         secondBlock = true;
      }

      strings = p;
      // Gives format a usable default until setDecimalPattern is called.
      decimalPattern = strings[3];
   }
}
