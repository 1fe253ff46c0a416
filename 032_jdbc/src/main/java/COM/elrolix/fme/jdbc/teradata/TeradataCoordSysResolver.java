/*
 * Supplies CoordSysResolver with the Teradata lookup SQL and default SRID; the base class does the
 * resolving. The queries find an SRID by EPSG code, WKT text or PROJ.4 text, and the last returns
 * the authority name, authority code and both texts for a known SRID.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMESession;

/**
 * Maps SRIDs to FME coordinate systems using the Teradata SYSSPATIAL.spatial_ref_sys table.
 */
public class TeradataCoordSysResolver extends CoordSysResolver
{
	/**
	 * Each query takes a single parameter.
	 */
	private static final String EPSG_QUERY_STRING = "SELECT srid FROM SYSSPATIAL.spatial_ref_sys WHERE auth_srid=CAST(? AS INTEGER) AND auth_name='EPSG'";
	/**
	 * Unlike the SAP HANA queries, none of these orders its rows, so the order of several matches
	 * is left to the database.
	 */
	private static final String WKT_QUERY_STRING = "SELECT srid FROM SYSSPATIAL.spatial_ref_sys WHERE srtext=?";
	private static final String PROJ4_QUERY_STRING = "SELECT srid FROM SYSSPATIAL.spatial_ref_sys WHERE proj4text=?";
	private static final String METADATA_QUERY_STRING = "SELECT auth_name, auth_srid, srtext, proj4text FROM SYSSPATIAL.spatial_ref_sys WHERE srid=?";

	public TeradataCoordSysResolver( IFMESession fmeSession, JdbcLogger jdbcLogger )
	{
		super( fmeSession, jdbcLogger, TeradataBackendHelper.DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM, EPSG_QUERY_STRING, WKT_QUERY_STRING,
				PROJ4_QUERY_STRING, METADATA_QUERY_STRING );
	}
}
