/*
 * Stand-in for the host's parsable-text helper (the host library cannot be had here): decodes the
 * host's escaped parameter text, the same as IFMESession.decodeFromFMEParsableText.
 */
package COM.elrolix.utility;

import COM.elrolix.fme.host.ParsableText;

public final class FMEParsableTextUtil
{
   private FMEParsableTextUtil()
   {
   }

   public static String FMEParsableTextDecode(String text)
   {
      return ParsableText.decode(text);
   }
}
