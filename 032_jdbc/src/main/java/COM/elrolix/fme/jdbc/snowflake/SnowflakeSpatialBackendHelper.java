/*
 * Adds spatial support to the Snowflake backend helper. It declares geometry columns as GEOGRAPHY
 * and turns a bounding box into an ST_INTERSECTS filter. Geometry is written as OGC WKB, but only
 * when its coordinate system, if named, resolves to EPSG 4326. That lookup is memoized per name in
 * a map owned by the instance, and each geometry is refined on a copy before export.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of JdbcBackEndHelper to be used for spatial capable readers / writers.
 * This implementation provides methods required to support spatial reading and writing.
 */
public class SnowflakeSpatialBackendHelper extends SnowflakeBackendHelper{

  /**
   * Keyed by coordinate system name; a null value records a lookup that failed, so it is not
   * retried.
   */
  private final Map<String, String> coordSysToEpsgCache_ = new HashMap<>();

  public SnowflakeSpatialBackendHelper(JdbcLogger jdbcLogger, JdbcBackendHelper.Direction direction, IFMESession session, CoordSysResolver coordSysResolver,
                                              ResultSetReader resultSetReader, FeatureBinder featureBinder, SnowflakeConnectionSettingsBuilder connectionSettingsBuilder) {
    super(jdbcLogger, direction, session, coordSysResolver, resultSetReader, featureBinder, connectionSettingsBuilder);
  }

  @Override
  public boolean isSpatialWritingSupported() {
    return true;
  }

  @Override
  public boolean isEnvelopeIntersectsSupported() { return true;}

  @Override
  public String buildSpatialEnvelopeClause(String spatialFunction, String shapeFieldName, String userEnteredGeomColName, int srid, JdbcReader.Envelope bboxEnvelope, ArrayList<String> prepStmtParameters) throws SQLException {
    // The ring runs min/min, min/max, max/max, max/min and back to the start, which closes it. For
    // example, minx 0, miny 1, maxx 2, maxy 3 gives POLYGON((0.000000 1.000000, 0.000000 3.000000,
    // 2.000000 3.000000, 2.000000 1.000000, 0.000000 1.000000)).
    String polygonDefinition = String.format("POLYGON((%1$f %2$f, %1$f %3$f, %4$f %3$f, %4$f %2$f, %1$f %2$f))" ,
        bboxEnvelope.getMinx_(), bboxEnvelope.getMiny_(),
        bboxEnvelope.getMaxy_(), bboxEnvelope.getMaxx_()
    );

    shapeFieldName = escapeAndQuoteIdentifier(shapeFieldName);
    // The polygon is inlined as a string literal, so no prepared-statement parameters are added.
    return String.format("ST_INTERSECTS(%s, TO_GEOGRAPHY('%s'))", shapeFieldName, polygonDefinition);
  }

  @Override
  public String createEntryForGeomCol(String geomColName, String writerFeatureType) throws Exception
  {
    return escapeAndQuoteIdentifier(geomColName) + " GEOGRAPHY";
  }

  @Override
  public byte[] serializeGeometry(IFMEGeometry geom, String coordSysName, String writerFeatureType) throws FMEException
  {
    // With no coordinate system name, no EPSG check is made and the geometry is written as is.
    if (coordSysName != null && !coordSysName.isEmpty()) {
      // A sentinel is used because a cached failure is stored as null, and getOrDefault returns
      // that null rather than the default.
      String coordsysInEPSG = coordSysToEpsgCache_.getOrDefault(coordSysName, "cacheMiss");
      if ("cacheMiss".equals(coordsysInEPSG)) {
        try {
          coordsysInEPSG = session_.coordSysManager().getCoordSysAsOGCDefWithHint(coordSysName, "EPSG");
        } catch (FMEException ex) {
          coordsysInEPSG = null;
        }
        coordSysToEpsgCache_.put(coordSysName, coordsysInEPSG);
      }

      // A failed lookup (null) or any other code also throws, so only geometry resolving to
      // exactly "4326" gets through.
      if (!"4326".equals(coordsysInEPSG)) {
        throw new IllegalArgumentException("Geometry is not in EPSG 4326");
      }
    }

    // A temporary feature is needed because WKB export is done from a feature; the finally block
    // disposes it even if refinement or export throws.
    IFMEFeature feature = session_.createFeature();
    try {
      IFMEGeometry surfaceGeom = refineGeometry(geom);
      feature.setGeometry(surfaceGeom);
      return feature.exportGeometryToOGCWKB();
    } finally {
      feature.dispose();
    }
  }

  /**
   * The copy and the geometry tools are disposed on the way out, after the refined result has been
   * obtained.
   */
  private IFMEGeometry refineGeometry(IFMEGeometry geometry) {
    //Passes a copy of the geometry through the IFMEGeometryTools refineGeometry method.
    int surface = 2192 ;  //refinement option passed to refineGeometry.
    IFMEGeometryTools goemTools = session_.getGeometryTools();
    try {
      IFMEGeometry geomCopy = goemTools.createGeometryCopy(geometry);
      try {
        return goemTools.refineGeometry(geomCopy, surface);
      } finally {
        geomCopy.dispose();
      }
    } finally {
      goemTools.dispose();
    }
  }

}
