/*
 * Stand-in for the host's object API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fmeobjects;

public interface IFMEFeatureVectorOnDisk
{
   void append(IFMEFeature feature);

   void clear();

   int entries();

   IFMEFeature getAt(int index);
}
