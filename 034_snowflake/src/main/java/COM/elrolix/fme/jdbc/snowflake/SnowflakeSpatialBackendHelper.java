/*
 * Snowflake backend helper with GEOGRAPHY support. It reports spatial writing and envelope
 * filtering as supported, builds ST_INTERSECTS clauses from a query envelope, and writes
 * geometries as OGC WKB. Serialization accepts only geometries whose coordinate system resolves to
 * EPSG 4326, or that carry none, and it refines a copy of each geometry before export.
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
import java.util.Locale;
import java.util.Map;

public class SnowflakeSpatialBackendHelper extends SnowflakeBackendHelper {

  /**
   * Caches the EPSG lookup per coordinate-system spec, including null for specs that could not be
   * resolved, so a failed lookup is not repeated.
   */
  private final Map<String, String> coordSysToEpsgCache_ = new HashMap<>();

  public SnowflakeSpatialBackendHelper(
      JdbcLogger logger,
      JdbcBackendHelper.Direction direction,
      IFMESession session,
      CoordSysResolver coordSysResolver,
      ResultSetReader resultSetReader,
      FeatureBinder featureBinder,
      SnowflakeConnectionSettingsBuilder connectionSettingsBuilder) {
    super(
        logger,
        direction,
        session,
        coordSysResolver,
        resultSetReader,
        featureBinder,
        connectionSettingsBuilder);
  }

  @Override
  public boolean isSpatialWritingSupported() {
    return true;
  }

  @Override
  public boolean isEnvelopeIntersectsSupported() {
    return true;
  }

  /**
   * Builds a closed five-point ring from the envelope, each point as x y; Locale.ROOT keeps a dot
   * decimal separator with six decimals, so minx 1, miny 2, maxx 3, maxy 4 gives POLYGON((1.000000
   * 2.000000, 1.000000 4.000000, 3.000000 4.000000, 3.000000 2.000000, 1.000000 2.000000)).
   */
  @Override
  public String buildSpatialEnvelopeClause(
      String tableName,
      String geometryColumnName,
      String velimColumnName,
      int forceToDim,
      JdbcReader.Envelope envelope,
      ArrayList<String> dbParams)
      throws SQLException {
    // TODO what about Long/Lat order ?
    String envelopePolygon =
        String.format(
            Locale.ROOT,
            "POLYGON((%1$f %2$f, %1$f %3$f, %4$f %3$f, %4$f %2$f, %1$f %2$f))",
            envelope.getMinx_(),
            envelope.getMiny_(),
            envelope.getMaxy_(),
            envelope.getMaxx_());
    String quotedGeometryColumnName = escapeAndQuoteIdentifier(geometryColumnName);
    return String.format(
        "ST_INTERSECTS(%s, TO_GEOGRAPHY('%s'))", quotedGeometryColumnName, envelopePolygon);
  }

  /**
   * The geometry type name is ignored; every geometry column becomes GEOGRAPHY.
   */
  @Override
  public String createEntryForGeomCol(String geomColName, String geomTypeName) throws Exception {
    return escapeAndQuoteIdentifier(geomColName) + " GEOGRAPHY";
  }

  @Override
  public byte[] serializeGeometry(
      IFMEGeometry geometry, String coordSysSpec, String wktDialectHint) throws FMEException {
    // A null or empty spec skips the check entirely.
    if (coordSysSpec != null && !coordSysSpec.isEmpty()) {
      String sourceCoordSysToEpsg = coordSysToEpsgCache_.getOrDefault(coordSysSpec, "cacheMiss");
      // The sentinel tells a missing key apart from a cached null, since getOrDefault returns that
      // null for a cached failure.
      if ("cacheMiss".equals(sourceCoordSysToEpsg)) {
        try {
          sourceCoordSysToEpsg =
              session_
                  .coordSysManager()
                  .getCoordSysAsOGCDefWithHint(coordSysSpec, "EPSG");
        } catch (FMEException ex) {
          // Coordinate system cannot parse by EPSG hint coord sys manager
          sourceCoordSysToEpsg = null;
        }
        coordSysToEpsgCache_.put(coordSysSpec, sourceCoordSysToEpsg);
      }

      // Any other result, including a spec that failed to resolve, is rejected, and the cache
      // makes every later geometry with that spec fail the same way.
      if (!"4326".equals(sourceCoordSysToEpsg)) {
        throw new IllegalArgumentException("Geometry is not in EPSG 4326");
      }
    }

    // A temporary feature serves only to export the WKB and is disposed even when the export
    // fails.
    IFMEFeature tempFeature = session_.createFeature();
    try {
      tempFeature.setGeometry(refineGeometry(geometry));
      return tempFeature.exportGeometryToOGCWKB();
    } finally {
      tempFeature.dispose();
    }
  }

  /**
   * Refines a copy so the caller's geometry is left untouched; the copy and the geometry tools are
   * disposed afterwards, and only the refined result is returned.
   */
  private IFMEGeometry refineGeometry(IFMEGeometry geometry) {
    final int REFINE_OPTIONS = 2192;
    IFMEGeometry result;
    IFMEGeometryTools geometryTools = session_.getGeometryTools();
    try {
      IFMEGeometry geomCopy = geometryTools.createGeometryCopy(geometry);
      try {
        result = geometryTools.refineGeometry(geomCopy, REFINE_OPTIONS);
      } finally {
        geomCopy.dispose();
      }
    } finally {
      geometryTools.dispose();
    }
    return result;
  }
}
