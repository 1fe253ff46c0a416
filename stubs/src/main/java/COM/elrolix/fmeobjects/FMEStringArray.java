/*
 * Stand-in for the host's string array (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

import java.util.ArrayList;
import java.util.List;

public class FMEStringArray implements IFMEStringArray
{
   private final List<String> values_ = new ArrayList<>();

   @Override
   public void append(String value)
   {
      values_.add(value);
   }

   @Override
   public void clear()
   {
      values_.clear();
   }

   @Override
   public void dispose()
   {
   }

   @Override
   public int entries()
   {
      return values_.size();
   }

   @Override
   public String getElement(int index)
   {
      return values_.get(index);
   }
}
