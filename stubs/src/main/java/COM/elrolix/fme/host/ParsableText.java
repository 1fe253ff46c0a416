/*
 * Part of the host stand-in in stubs/ (the host program cannot be had here): the escape used for the
 * host's "parsable text". It is the stand-in's own reversible escape: every character outside
 * letters, digits and _ . : / @ = + - is written <uXXXX>; plain words are unchanged by decode, and
 * decode(null) is null.
 */
package COM.elrolix.fme.host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParsableText
{
   private static final Pattern kEscape = Pattern.compile("<u([0-9a-fA-F]{4})>");

   private ParsableText()
   {
   }

   public static String decode(String text)
   {
      if (text == null)
      {
         return null;
      }
      Matcher m = kEscape.matcher(text);
      StringBuilder out = new StringBuilder();
      while (m.find())
      {
         m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
      }
      m.appendTail(out);
      return out.toString();
   }
}
