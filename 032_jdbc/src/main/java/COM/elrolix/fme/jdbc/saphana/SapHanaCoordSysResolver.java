/*
 * Supplies CoordSysResolver with SAP HANA's lookup SQL and its default SRID; the base class does
 * the resolving with these strings. Three queries find an SRID by EPSG code, by WKT definition or
 * by PROJ.4 definition. The fourth fetches the organization, the code and both definitions for a
 * known SRID.
 */
package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMESession;

/**
 * Maps SRIDs to FME coordinate systems using the SAP HANA st_spatial_reference_systems view.
 */
public class SapHanaCoordSysResolver extends CoordSysResolver
{
    /**
     * When several rows match, the one with round_earth descending comes first, as in the 005
     * helper's lookups. Each query takes a single parameter.
     */
    private static final String EPSG_QUERY_STRING = "SELECT srs_id FROM st_spatial_reference_systems WHERE organization='EPSG' AND organization_coordsys_id=CAST(? AS INTEGER) ORDER BY round_earth DESC";
    /**
     * Matching is exact string equality on the stored definition, so a WKT that differs only in
     * spacing finds no row.
     */
    private static final String WKT_QUERY_STRING = "SELECT srs_id FROM st_spatial_reference_systems WHERE definition=? ORDER BY round_earth DESC";
    private static final String PROJ4_QUERY_STRING = "SELECT srs_id FROM st_spatial_reference_systems WHERE transform_definition=? ORDER BY round_earth DESC";
    private static final String METADATA_QUERY_STRING = "SELECT organization, organization_coordsys_id, definition, transform_definition FROM st_spatial_reference_systems WHERE srs_id=?";

    public SapHanaCoordSysResolver( IFMESession fmeSession, JdbcLogger jdbcLogger )
    {
        // The four strings are passed in EPSG, WKT, PROJ.4 and metadata order, next to the default
        // SRID taken from SapHanaBackendHelper.
        super( fmeSession, jdbcLogger, SapHanaBackendHelper.DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM, EPSG_QUERY_STRING, WKT_QUERY_STRING,
                PROJ4_QUERY_STRING, METADATA_QUERY_STRING );
    }
}
