/*
 * Static string helpers that capitalise words, truncate with an ellipsis, detect a leading URL,
 * replace a fixed set of named HTML entities, and break text into fixed-width lines. The only
 * shared state is the entity table. The static initialiser fills it once when the class loads, and
 * unescapeHTML only reads it. No method depends on another being called first.
 */
package com.solronex.helper.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Miscellaneous operations on strings that are not found in the Android
 * String utilities.
 */
public class StringUtils
{
    /**
     * Maps each named entity, written with its ampersand and semicolon, to the single character it
     * stands for. Iteration follows HashMap hashing, not the order of the put calls.
     */
    private static HashMap<String, String> htmlEntityTable = new HashMap<>();
    
    /**
     * Private, so the class is used only through its static methods.
     */
    private StringUtils()
    {
    }
    
    static
    {
        htmlEntityTable.put("&quot;", "\"");
        htmlEntityTable.put("&gt;", ">");
        htmlEntityTable.put("&lt;", "<");
        // "&amp;" is one key among many. Its place in the replacement pass depends on HashMap
        // order, not on where it appears here.
        htmlEntityTable.put("&amp;", "&");
        htmlEntityTable.put("&nbsp;", " ");
        
        htmlEntityTable.put("&euro;", "\u20ac");
        htmlEntityTable.put("&agrave;", "\u00e0");
        htmlEntityTable.put("&Agrave;", "\u00c0");
        htmlEntityTable.put("&acirc;", "\u00e2");
        htmlEntityTable.put("&auml;", "\u00e4");
        htmlEntityTable.put("&Auml;", "\u00c4");
        htmlEntityTable.put("&Acirc;", "\u00c2");
        htmlEntityTable.put("&aring;", "\u00e5");
        htmlEntityTable.put("&Aring;", "\u00c5");
        htmlEntityTable.put("&aelig;", "\u00e6");
        htmlEntityTable.put("&AElig;", "\u00c6");
        htmlEntityTable.put("&ccedil;", "\u00e7");
        htmlEntityTable.put("&Ccedil;", "\u00c7");
        htmlEntityTable.put("&eacute;", "\u00e9");
        htmlEntityTable.put("&Eacute;", "\u00c9");
        htmlEntityTable.put("&egrave;", "\u00e8");
        htmlEntityTable.put("&Egrave;", "\u00c8");
        htmlEntityTable.put("&ecirc;", "\u00ea");
        htmlEntityTable.put("&Ecirc;", "\u00ca");
        htmlEntityTable.put("&euml;", "\u00eb");
        htmlEntityTable.put("&Euml;", "\u00cb");
        htmlEntityTable.put("&iuml;", "\u00ef");
        htmlEntityTable.put("&Iuml;", "\u00cf");
        htmlEntityTable.put("&ocirc;", "\u00f4");
        htmlEntityTable.put("&Ocirc;", "\u00d4");
        htmlEntityTable.put("&ouml;", "\u00f6");
        htmlEntityTable.put("&Ouml;", "\u00d6");
        htmlEntityTable.put("&oslash;", "\u00f8");
        htmlEntityTable.put("&Oslash;", "\u00d8");
        htmlEntityTable.put("&szlig;", "\u00df");
        htmlEntityTable.put("&ugrave;", "\u00f9");
        htmlEntityTable.put("&Ugrave;", "\u00d9");
        htmlEntityTable.put("&ucirc;", "\u00fb");
        htmlEntityTable.put("&Ucirc;", "\u00db");
        htmlEntityTable.put("&uuml;", "\u00fc");
        htmlEntityTable.put("&Uuml;", "\u00dc");
        htmlEntityTable.put("&copy;", "\u00a9");
        htmlEntityTable.put("&reg;", "\u00ae");
    }
    
    /**
     * Uppercases a letter only when it is the first letter seen or directly follows whitespace,
     * and leaves every other character as it is. For example, "it's a test" becomes "It's A Test".
     * The apostrophe clears the flag, so the s stays lower case. "1st" stays "1st" because the
     * digit also clears the flag.
     */
    public static String UppercaseFirstLetters(String arg)
    {
        boolean space = true;
        char[] chars = arg.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (Character.isLetter(chars[i]))
            {
                if (space)
                {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                space = false;
            }
            else
            {
                // Only whitespace re-arms capitalisation. Any other non-letter, such as
                // punctuation or a digit, disarms it.
                space = Character.isWhitespace(chars[i]);
            }
        }
        return new String(chars);
    }
    
    /**
     * Returns the input unchanged when it fits. Otherwise it keeps cutLength - 3 characters and
     * appends three dots, so the result is exactly cutLength long. For example, "abcdefgh" with 6
     * gives "abc...". When the input is longer, cutLength must be at least 3, or subSequence
     * throws.
     */
    public static String cutString(String input, int cutLength)
    {
        String output = "";
        if (input.length() > cutLength)
        {
            output = input.subSequence(0, cutLength - 3) + "...";
        } else
        {
            output = input;
        }
        return output;
    }
    
    public static boolean hasUrls(String input)
    {
        boolean result = false;
        
        // The ^ anchor means only text that starts with an http, https, ftp or file URL matches,
        // so a URL later in the string is not found. The last character must come from the
        // narrower class, which excludes characters such as '.', ',', ';', '!' and '?'.
        String pattern = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        
        // A null input counts as having no URL.
        if (input == null) return result;
        
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);
        if (m.find())
        {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Unescape HTML ampersand entities.
     *
     * @param str is the {@link String} to process.
     * @param start the index from which to look for entities.
     * @return the processed {@link String} with HTML ampersand entities replaced with their equivalents.
     */
    public static final String unescapeHTML(String str, int start)
    {
        // Both an ampersand and a semicolon must appear at or after start before any work is done.
        // The replacements themselves then cover the whole string, not just the part from start.
        if (str.indexOf("&", start) > -1 && str.indexOf(";", start) > 0)
        {
            // Each entity is replaced everywhere it occurs with String.replace. The loop stops
            // early once no ampersand remains at or after start.
            for (String entity : htmlEntityTable.keySet())
            {
                String value = htmlEntityTable.get(entity);
                str = str.replace(entity, value);
                if (str.indexOf("&", start) == -1) break;
            }
        }
        return str;
    }
    
    /**
     * Splits content into chunks of length characters, each followed by a newline. For example,
     * "abcde" with 2 gives "ab\ncd\ne\n". A null or empty content gives "". length must be
     * positive for the index to advance.
     */
    public static CharSequence wrapHTMLString(String content, int length)
    {
        String newString = "";
        
        if (content == null) return "";

        // Math.min clamps both the index step and the last substring, so a final short chunk is
        // kept rather than overrunning the string.
        for (int i = 0; i < content.length(); i = Math.min(i + length, content.length()))
            newString += content.substring(i, Math.min(i + length, content.length())) + "\n";
        
        return newString;
    }
}
