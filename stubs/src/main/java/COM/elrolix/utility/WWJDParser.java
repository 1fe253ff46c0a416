/*
 * Stand-in for the host library's parameter-text decoder (the host library cannot be had here):
 * hands on to the stand-in's own parsable-text escape.
 */
package COM.elrolix.utility;

import COM.elrolix.fme.host.ParsableText;

public final class WWJDParser
{
   public static String wwjdDecode(String text)
   {
      return ParsableText.decode(text);
   }
}
