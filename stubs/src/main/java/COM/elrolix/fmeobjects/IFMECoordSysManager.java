/*
 * Stand-in for the host's object API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fmeobjects;

public interface IFMECoordSysManager
{
   String defineCoordSysFromOGCDef(String definition, String hint) throws FMEException;

   String getCoordSysAsOGCDef(String coordSys) throws FMEException;

   String getCoordSysAsOGCDefWithHint(String coordSys, String hint) throws FMEException;

   void getCoordSysParmsAsFeature(String coordSys, IFMEFeature parameters) throws FMEException;
}
