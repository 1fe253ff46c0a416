/*
 * Stand-in for the host's on-disk feature vector, held in memory (the host program cannot be had here).
 * It stores a copy of each feature, as the writer that stashes features disposes them later.
 */
package COM.elrolix.fmeobjects;

import java.util.ArrayList;
import java.util.List;

public class FMEFeatureVectorOnDisk implements IFMEFeatureVectorOnDisk
{
   private final List<IFMEFeature> features_ = new ArrayList<>();

   @Override
   public void append(IFMEFeature feature)
   {
      FMEFeature copy = new FMEFeature();
      try
      {
         feature.clone(copy);
      }
      catch (FMEException e)
      {
         throw new IllegalStateException(e);
      }
      features_.add(copy);
   }

   @Override
   public void clear()
   {
      features_.clear();
   }

   @Override
   public int entries()
   {
      return features_.size();
   }

   @Override
   public IFMEFeature getAt(int index)
   {
      return features_.get(index);
   }
}
