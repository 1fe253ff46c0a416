/*
 * Extends the HANA backend helper for writing geometry: it builds geometry column definitions and
 * create-table types that carry an SRID, and turns geometries into bytes for a parameterised
 * insert. SRIDs come from the shared coordinate system resolver, using the helper's connection and
 * query timeout. When the coordinate system is missing or the lookup throws, SRID 0 is used
 * instead. Serialization works on a refined copy held by a throw-away feature, which is disposed
 * in a finally block.
 */
package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMEPoint;
import COM.elrolix.fmeobjects.IFMESession;

import org.apache.commons.lang.StringUtils;

public class SapHanaSpatialBackendHelper extends SapHanaBackendHelper {

  SapHanaSpatialBackendHelper(JdbcLogger logger_, JdbcBackendHelper.Direction direction,
      IFMESession session_,
      SapHanaConverter converter_,
      CoordSysResolver coordSysResolver_,
      IConnectionSettingsBuilder connectionSettingsBuilder_) {
    super(logger_, direction, session_, converter_, coordSysResolver_, connectionSettingsBuilder_);
  }

  @Override public boolean isSpatialWritingSupported() {
    return true;
  }

  @Override public String createEntryForGeomCol(String geometryColumnName, String coordSys) throws Exception {
    // The %0 marker is replaced with the SRID below. A column with no coordinate system gives the
    // quoted name followed by ST_GEOMETRY(0), and a resolved SRID of 4326 gives ST_GEOMETRY(4326).
    String geoEntry = escapeAndQuoteIdentifier(geometryColumnName) + " " + "ST_GEOMETRY" + "(%0)";

    int srid;
    try {
      if (coordSys == null || coordSys.isEmpty()) {
        srid = 0;
      } else {
        srid = coordSysResolver.getSrid(coordSys, jdbcConnection_, queryTimeout_);
      }
    } catch (Exception e) {
      srid = 0;
    }

    return geoEntry.replace("%0", String.valueOf(srid));
  }

  @Override
  public String specializeCreateTableType(String name, String typeName, IFMEFeature feature) {
    String retVal = typeName;

    // Spatial types get the feature's SRID appended, so ST_GEOMETRY becomes ST_GEOMETRY(4326). A
    // feature without a coordinate system makes getSridFromFeature throw, which gives
    // ST_GEOMETRY(0).
    if (columnIsSpatial(retVal)) {
      int srid;
      try {
        srid = getSridFromFeature(name, feature);
      } catch (Exception e) {
        srid = 0;
      }
      retVal = String.format("%s(%d)", retVal, srid);
    } else {
      retVal = super.specializeCreateTableType(name, typeName, feature); // handle standard cases
    }

    return retVal;
  }

  @Override
  public byte[] serializeGeometry(IFMEGeometry fmeGeom, String srcCsys, String vendorTypeName) throws Exception {
    //Create a temporary feature to be used for exporting geometry
    IFMEFeature tempFeature = session_.createFeature();
    IFMEGeometryTools geomTools = session_.getGeometryTools();
    try {
      // Only ST_POINT columns are checked. A non-point geometry throws, and a point is flattened
      // to 2D with its measures cleared on the caller's geometry before the copy is taken.
      if (vendorTypeName.equalsIgnoreCase("ST_POINT")) {
        handleStPointVendorType(vendorTypeName, fmeGeom);
      }

      // Refinement flags passed to refineGeometry
      int refineFlags = 0;
      refineFlags += 16;
      refineFlags += 128;
      refineFlags += 2048;

      // Refinement runs on a copy. The finally block disposes the copy even if refineGeometry
      // throws, and only the refined result goes into the temporary feature.
      IFMEGeometry copiedGeom = geomTools.createGeometryCopy(fmeGeom);
      IFMEGeometry modifiedGeom = null;
      try {
        modifiedGeom = geomTools.refineGeometry(copiedGeom, refineFlags);
      } finally {
        copiedGeom.dispose();
      }

      tempFeature.setGeometry(modifiedGeom);//Will not modify fmeGeom

      int srid;
      try {
        // A missing coordinate system and a lookup error both fall back to SRID 0, and the log
        // calls are capped by MAX_LOG_COUNT_USING_DEFAULT_SRID.
        if (!StringUtils.isEmpty(srcCsys)) {
          srid = coordSysResolver.getSrid(srcCsys, jdbcConnection_, queryTimeout_);
        } else {
          srid = 0;
          limitedLogUsingDefaultSrid(srid, "no coordinate system specified", MAX_LOG_COUNT_USING_DEFAULT_SRID);
        }
      } catch (Exception e) {
        srid = 0;
        limitedLogUsingDefaultSrid(srid, e.getMessage(), MAX_LOG_COUNT_USING_DEFAULT_SRID);
      }
      tempFeature.setIntAttribute("_postgis_ewkb_srid_", srid);
      byte[] postGISEWKB = tempFeature.exportGeometryToOGCWKB2(3);

      return ewkbConverter.convertPostGISToSapHanaEWKB(postGISEWKB, 0);
    } finally {
      tempFeature.dispose();
    }
  }

  private void handleStPointVendorType(String chosenEsriGeomType_, IFMEGeometry fmeGeom) throws Exception {
    if (fmeGeom instanceof IFMEPoint) {
      fmeGeom.force2D();
      fmeGeom.clearMeasures();
    } else {
      throw new Exception("ST_Point columns cannot store geometries of type " + fmeGeom.getClass().getSimpleName());
    }
  }

  @Override
  public String getGeometryCreationCommand() {
    return "ST_GeomFromEWKB(?)";
  }

  /**
   * Throws, rather than returning 0, when the feature's geometry for destGeomName has no
   * coordinate system. Callers such as specializeCreateTableType choose the default.
   */
  public int getSridFromFeature(String destGeomName, IFMEFeature fmeFeature) throws Exception {
    JdbcCommon.GeomAndCoordSys geomAndCoordSys = JdbcCommon.getGeometryAndCoordSys(fmeFeature, destGeomName);
    if (geomAndCoordSys.getCoordSys_().isEmpty()) {
      throw new Exception("No coordinate system found for geometry");
    }
    return coordSysResolver.getSrid(geomAndCoordSys.getCoordSys_(), jdbcConnection_, queryTimeout_);
  }
}
