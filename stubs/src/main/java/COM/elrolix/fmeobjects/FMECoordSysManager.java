/*
 * Stand-in for the host's coordinate-system manager (the host program cannot be had here). It knows
 * coordinate systems by EPSG code only: names are "EPSG:<code>", OGC WKT is read for its EPSG authority.
 */
package COM.elrolix.fmeobjects;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMECoordSysManager implements IFMECoordSysManager
{
   private static final Pattern kAuthority = Pattern.compile("AUTHORITY\\[\"EPSG\",\\s*\"?(\\d+)\"?\\]\\s*\\]\\s*$", Pattern.CASE_INSENSITIVE);
   private static final Set<String> kGeographic = Set.of("4326", "4269", "4258", "4267", "4283", "4617");

   /** Returns "EPSG:<code>" for an EPSG code (hint "EPSG") or an OGC WKT with an EPSG authority, else "". */
   @Override
   public String defineCoordSysFromOGCDef(String definition, String hint) throws FMEException
   {
      if (definition == null)
      {
         return "";
      }
      String d = definition.trim();
      if (d.matches("(?i)(EPSG:)?\\d+") && ("EPSG".equalsIgnoreCase(hint) || d.toUpperCase().startsWith("EPSG:")))
      {
         return "EPSG:" + d.replaceAll("(?i)EPSG:", "");
      }
      Matcher m = kAuthority.matcher(d);
      return m.find() ? "EPSG:" + m.group(1) : "";
   }

   private static String code(String coordSys) throws FMEException
   {
      if (coordSys == null || !coordSys.matches("(?i)EPSG:\\d+"))
      {
         throw new FMEException("Unknown coordinate system '" + coordSys + "'", 0, null);
      }
      return coordSys.substring(5);
   }

   @Override
   public String getCoordSysAsOGCDef(String coordSys) throws FMEException
   {
      if ("".equals(coordSys))
      {
         return null; // no coordinate system, no definition
      }
      String code = code(coordSys);
      return kGeographic.contains(code)
         ? "GEOGCS[\"EPSG:" + code + "\",DATUM[\"unknown\",SPHEROID[\"unknown\",6378137,298.257223563]],"
           + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433],AUTHORITY[\"EPSG\",\"" + code + "\"]]"
         : "PROJCS[\"EPSG:" + code + "\",UNIT[\"metre\",1],AUTHORITY[\"EPSG\",\"" + code + "\"]]";
   }

   /** With hint "EPSG" the code alone (e.g. "4326"); otherwise the OGC WKT. */
   @Override
   public String getCoordSysAsOGCDefWithHint(String coordSys, String hint) throws FMEException
   {
      return "EPSG".equalsIgnoreCase(hint) ? code(coordSys) : getCoordSysAsOGCDef(coordSys);
   }

   /** Sets PROJ to "LL" for a geographic system, else "TM". */
   @Override
   public void getCoordSysParmsAsFeature(String coordSys, IFMEFeature parameters) throws FMEException
   {
      parameters.setStringAttribute("PROJ", kGeographic.contains(code(coordSys)) ? "LL" : "TM");
   }
}
