/*
 * Stand-in for the host's object API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fmeobjects;

public interface IFMESession
{
   IFMEFeature createFeature();

   IFMEStringArray createStringArray();

   String decodeFromFMEParsableText(String text);

   IFMEGeometryTools getGeometryTools();

   IFMECoordSysManager coordSysManager();

   IFMEFeatureVectorOnDisk createFeatureVectorOnDisk(int maxInMemory);

   void getProperties(String name, IFMEStringArray values) throws FMEException;

   String fmeHome() throws FMEException;

   void updateSettings(String name, String value) throws FMEException;
}
