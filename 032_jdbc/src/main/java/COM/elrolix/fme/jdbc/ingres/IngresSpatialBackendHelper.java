/*
 * Ingres backend for writing geometry: each non-null geometry is turned into 2D OGC WKB and bound
 * together with an SRID into the two placeholders of ST_GEOMETRYFROMWKB. The SRID comes from the
 * coordinate-system resolver, using the inherited connection and query timeout. Whenever that
 * lookup throws, a rate-limited log entry is written and DEFAULT_SRID is used instead. Column
 * definitions for new tables go through the same lookup, so a column and the values written into
 * it get the same SRID as long as the resolver answers consistently.
 */
package COM.elrolix.fme.jdbc.ingres;

import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMESession;

import COM.elrolix.fme.jdbc.CachedParameterMetadata;
import java.sql.PreparedStatement;

public class IngresSpatialBackendHelper extends IngresBackendHelper {

  public IngresSpatialBackendHelper(JdbcLogger logger, JdbcBackendHelper.Direction direction, IFMESession session,
      CoordSysResolver coordSysResolver, IConnectionSettingsBuilder connectionSettings) {
    super(logger, direction, session, coordSysResolver, connectionSettings);
  }

  @Override
  public boolean isSpatialWritingSupported() {
    return true;
  }
 
   /*
   * Use the predefined function of ingres ST_GEOMETRYFROMWKB(WKBgeometry,SRID)
   * It takes SRID as an argument.
   * Hence, send the srid as the second parameter
   */
  @Override
  public String getGeometryCreationCommand() {
    return "ST_GEOMETRYFROMWKB(?, ?)";
  }
  
  /*
   * Builds the column definition, e.g. "GEOM geometry SRID 4326"; the SRID clause
   * is left out when no SRID is known.
   */
  @Override
  public String createEntryForGeomCol(String col_name, String fme_coordsys) throws Exception {
    int srid;
    String param;
    try {
      // A failed lookup does not abort table creation; it falls back to DEFAULT_SRID, which then
      // also drops the SRID clause.
      srid = coordSysResolver.getSrid(fme_coordsys, jdbcConnection_, queryTimeout_);
    } catch (Exception ex) {
      limitedLogUsingDefaultSrid(DEFAULT_SRID, ex.getMessage(), MAX_LOG_COUNT_USING_DEFAULT_SRID);
      srid = DEFAULT_SRID;
    }
    // DEFAULT_SRID, whether resolved or fallen back to, gives a bare geometry type with no SRID
    // clause.
    if (srid == DEFAULT_SRID) {
      param = "";
    } else {
      param = " SRID " + srid;
    }
    return escapeAndQuoteIdentifier(col_name) + " " + "geometry" + param;
  }
  
  /*
   * The Ingres driver requires auto commit mode when reading the schema.
   */
  @Override
  public boolean requiresAutoCommitOnForSchemaRead() {
    return true;
  }

  /*
   * The geometry is refined, forced to 2D and exported as OGC WKB
   * through a temporary feature.
   */
  @Override
  public byte[] serializeGeometry(IFMEGeometry gm, String fme_coordsys, String param) throws Exception {
    IFMEFeature feat = session_.createFeature();
    IFMEGeometryTools gt = session_.getGeometryTools();
    try {
      // Refinement works on a copy, so the caller's geometry stays unchanged; the finally block
      // disposes of the copy even when refining throws.
      IFMEGeometry gm1 = gt.createGeometryCopy(gm);
      int refineOptions = 2192;
      IFMEGeometry refined;
      try {
        refined = gt.refineGeometry(gm1, refineOptions);
      }
      finally {
        gm1.dispose();
      }
      // 3D is tested on the original geometry; force2D drops Z, so the exported WKB carries only X
      // and Y.
      if (gm.is3D()) {
        refined.force2D();
      }
      // The WKB is exported through a temporary feature; the finally block releases it and the
      // geometry tools whether or not the export succeeds.
      feat.setGeometry(refined);
      return feat.exportGeometryToOGCWKB();
    } finally {
      feat.dispose();
      gt.dispose();
    }
  }

  @Override
  protected int bindSpatialAttribute(String col_name, IFMEFeature feat, int write_col, PreparedStatement stmt,
      CachedParameterMetadata parameter_meta_data, String param_to_not_use) throws Exception {
    final JdbcCommon.GeomAndCoordSys gcs = JdbcCommon.getGeometryAndCoordSys(feat, col_name);
    final IFMEGeometry gm = gcs.getGeom_();
    final String fme_coordsys = gcs.getCoordSys_();
    // An IFMENull geometry is handled like a missing one and written as SQL NULL.
    if (gm != null && (!(gm instanceof IFMENull))) {
      // The WKB fills the first placeholder and the SRID the next one, matching the argument order
      // of ST_GEOMETRYFROMWKB(?, ?).
      stmt.setBytes(write_col, serializeGeometry(gm, fme_coordsys, param_to_not_use));
      int srid;
      try {
        srid = coordSysResolver.getSrid(fme_coordsys, jdbcConnection_, queryTimeout_);
      } catch (Exception ex) {
        limitedLogUsingDefaultSrid(DEFAULT_SRID, ex.getMessage(), MAX_LOG_COUNT_USING_DEFAULT_SRID);
        srid = DEFAULT_SRID;
      }
      stmt.setInt(write_col + 1, srid);      
    } else {
      // Both placeholders must still be bound when there is no geometry, so the SRID slot gets
      // DEFAULT_SRID.
      stmt.setNull(write_col, java.sql.Types.LONGVARBINARY);
      stmt.setInt(write_col + 1, DEFAULT_SRID);
    }
    
    return 1;
  }
}
