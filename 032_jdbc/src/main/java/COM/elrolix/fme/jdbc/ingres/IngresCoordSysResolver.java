/*
 * Configures the shared CoordSysResolver for Ingres with a default SRID and four single-parameter
 * queries on spatial_ref_sys: three look up an SRID by EPSG code, WKT or PROJ.4 text, and one
 * reads an SRID's metadata.
 */
package COM.elrolix.fme.jdbc.ingres;

import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMESession;

/**
 * Maps SRIDs to FME coordinate systems using the Ingres spatial_ref_sys table.
 */
public class IngresCoordSysResolver extends CoordSysResolver
{

  /**
   * Only the code is bound; the EPSG authority name is fixed in the SQL.
   */
  private static final String EPSG_QUERY_STRING = "SELECT srid FROM spatial_ref_sys WHERE auth_srid=? and auth_name='EPSG'";
  private static final String WKT_QUERY_STRING = "SELECT srid FROM spatial_ref_sys WHERE srtext=?";
  private static final String PROJ4_QUERY_STRING = "SELECT srid FROM spatial_ref_sys WHERE proj4text=?";
  private static final String METADATA_QUERY_STRING = "SELECT auth_name, auth_srid, srtext, proj4text FROM spatial_ref_sys WHERE srid=?";

  /**
   *
   * @param fmeSession The FMESession
   * @param jdbcLogger The JDBCLogger
   */
  public IngresCoordSysResolver ( IFMESession fmeSession, JdbcLogger jdbcLogger )
  {
    // All four queries are Strings, so swapping two arguments would still compile.
    super( fmeSession, jdbcLogger, IngresBackendHelper.DEFAULT_SRID, EPSG_QUERY_STRING, WKT_QUERY_STRING, PROJ4_QUERY_STRING,
            METADATA_QUERY_STRING );
  }
}
