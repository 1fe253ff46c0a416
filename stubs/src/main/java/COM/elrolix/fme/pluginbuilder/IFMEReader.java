/*
 * Stand-in for the host's plug-in API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fme.pluginbuilder;

import java.util.ArrayList;

import COM.elrolix.fmeobjects.IFMEFeature;

public interface IFMEReader
{
   void open(ArrayList<String> parameters) throws Exception;

   void abort() throws Exception;

   void close() throws Exception;

   int id();

   IFMEFeature read(IFMEFeature feature) throws Exception;

   IFMEFeature readSchema(IFMEFeature feature) throws Exception;

   boolean spatialEnabled() throws Exception;

   boolean getProperties(String propertyCategory, ArrayList<String> values) throws Exception;

   void setConstraints(IFMEFeature constraints) throws Exception;

   default boolean hasSupportFor(int id)
   {
      return false;
   }

   default IFMEFeature readNoOwnership(IFMEFeature feature) throws Exception
   {
      return read(feature);
   }
}
