/*
 * Takes the text in the constructor, where detect() checks for the packer header and argument list
 * and unpack() rebuilds the script. unpack() first undoes the quoting of the payload and splits
 * the keyword list, keeping its empty entries. It then replaces each run of word characters with
 * the keyword that the run's value in the given radix indexes. Each run is decoded once and
 * replacements are not rescanned, so a keyword that itself looks like a number stays as it is.
 */
package com.ixvaria.easyplexsupportedhosts.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unpacks scripts in Dean Edwards' P.A.C.K.E.R. format:
 * eval(function(p,a,c,k,e,d){...}('payload',radix,count,'w0|w1|...'.split('|'))).
 * Each word of the payload, read as a number in the radix, is replaced by that keyword where the
 * keyword is not empty.
 */
public class JSUnpacker {

    /**
     * Group 1 is greedy under DOTALL, so a payload holding quotes or newlines still stretches to
     * the last "'," that is followed by two numbers and the .split('|') list.
     */
    private static final Pattern PACKED = Pattern.compile(
            "\\}\\s*\\('(.*)',\\s*(\\d+),\\s*(\\d+),\\s*'(.*?)'\\.split\\('\\|'\\)", Pattern.DOTALL);
    private static final Pattern WORD = Pattern.compile("\\b\\w+\\b");
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String packedJS;

    public JSUnpacker(String packedJS) {
        this.packedJS = packedJS;
    }

    /**
     * Needs both the header, compared with spaces removed, and the full argument pattern. A null
     * text gives false before either check runs.
     */
    public boolean detect() {
        return packedJS != null
                && packedJS.replace(" ", "").contains("eval(function(p,a,c,k,e,")
                && PACKED.matcher(packedJS).find();
    }

    /**
     * Returns the unpacked script, or null when the text is not packed.
     */
    public String unpack() {
        // A null text is matched as "", so unpack gives null instead of throwing.
        Matcher packed = PACKED.matcher(packedJS == null ? "" : packedJS);
        if (!packed.find()) {
            return null;
        }
        String payload = unescape(packed.group(1));
        int radix = Integer.parseInt(packed.group(2));
        // Limit -1 keeps trailing empty entries, so indexes past the last named keyword still fall
        // inside the array and leave their word unchanged.
        String[] keywords = packed.group(4).split("\\|", -1);

        Matcher word = WORD.matcher(payload);
        StringBuffer unpacked = new StringBuffer();
        while (word.find()) {
            int index = decode(word.group(), radix);
            // A word outside the radix, past the list, or with an empty keyword stays as written.
            // In UtilsTest's radix-62 script, "b" is 11 and becomes "m3u8", while "a" is 10, has
            // an empty keyword and stays.
            String keyword = index >= 0 && index < keywords.length && !keywords[index].isEmpty()
                    ? keywords[index] : word.group();
            // quoteReplacement stops a '$' or '\' inside a keyword from being read as a group
            // reference.
            word.appendReplacement(unpacked, Matcher.quoteReplacement(keyword));
        }
        word.appendTail(unpacked);
        return unpacked.toString();
    }

    /** Reads word as a number in radix, or -1 when it holds a character outside the radix. */
    private static int decode(String word, int radix) {
        long value = 0;
        for (char c : word.toCharArray()) {
            int digit = DIGITS.indexOf(c);
            // Digits run 0-9, then a-z, then A-Z, as in base 62. With radix 10, 'a' is digit 10
            // and fails, so that word is kept.
            if (digit < 0 || digit >= radix) {
                return -1;
            }
            value = value * radix + digit;
            // Checked after every digit so the int cast below cannot overflow. A word too long for
            // an int is left unchanged.
            if (value > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) value;
    }

    /** Undoes the backslash escapes of the single-quoted payload literal. */
    private static String unescape(String literal) {
        StringBuilder text = new StringBuilder(literal.length());
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // The backslash is dropped and the next character is kept literally, so \' gives ' and
            // \\ gives \, and \n gives n rather than a newline. A lone backslash at the end is
            // kept.
            if (c == '\\' && i + 1 < literal.length()) {
                c = literal.charAt(++i);
            }
            text.append(c);
        }
        return text.toString();
    }
}
