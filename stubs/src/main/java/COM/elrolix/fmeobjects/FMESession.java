/*
 * Stand-in for the host's session: the in-memory host of stubs/ (the host program cannot be had here).
 * Session properties are given by the runner from the mapping file.
 */
package COM.elrolix.fmeobjects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import COM.elrolix.fme.host.ParsableText;

public class FMESession implements IFMESession
{
   private final IFMECoordSysManager coordSysManager_ = new FMECoordSysManager();
   private final Map<String, List<String>> properties_ = new HashMap<>();

   /** Sets a session property that getProperties answers (the runner reads them from the mapping file). */
   public void setProperty(String name, List<String> values)
   {
      properties_.put(name, values);
   }

   @Override
   public IFMEFeature createFeature()
   {
      return new FMEFeature();
   }

   @Override
   public IFMEStringArray createStringArray()
   {
      return new FMEStringArray();
   }

   @Override
   public String decodeFromFMEParsableText(String text)
   {
      return ParsableText.decode(text);
   }

   @Override
   public IFMEGeometryTools getGeometryTools()
   {
      return new FMEGeometryTools();
   }

   @Override
   public IFMECoordSysManager coordSysManager()
   {
      return coordSysManager_;
   }

   @Override
   public IFMEFeatureVectorOnDisk createFeatureVectorOnDisk(int maxInMemory)
   {
      return new FMEFeatureVectorOnDisk();
   }

   @Override
   public void getProperties(String name, IFMEStringArray values) throws FMEException
   {
      values.clear();
      properties_.getOrDefault(name, List.of()).forEach(values::append);
   }

   /** The host's installation folder: the system property fme.home, else the working folder. */
   @Override
   public String fmeHome() throws FMEException
   {
      return System.getProperty("fme.home", System.getProperty("user.dir"));
   }

   /** The stand-in keeps no host settings: there is no host behaviour for them to change. */
   @Override
   public void updateSettings(String name, String value) throws FMEException
   {
   }
}
