/*
 * Stand-in for the host's object API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fmeobjects;

public class FMEAttributeProperties
{
   private final boolean missing_;
   private final boolean null_;

   public FMEAttributeProperties(boolean missing, boolean isNull)
   {
      missing_ = missing;
      null_ = isNull;
   }

   public boolean isMissing()
   {
      return missing_;
   }

   public boolean isNull()
   {
      return null_;
   }

   public boolean isMissingOrNull()
   {
      return missing_ || null_;
   }
}
