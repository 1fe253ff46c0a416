/*
 * Maps FME coordinate-system names to database SRIDs and back, using SQL supplied at construction,
 * and caches the results in per-instance maps. getSrid renders the FME name as an EPSG, WKT and
 * then PROJ4 definition, runs each through its query, and takes the first non-null integer it gets
 * back. getCoordSysForSrid reads one metadata row for an SRID and tries its EPSG code, WKT and
 * PROJ4 text in turn to define an FME coordinate system. Failures in either direction are cached
 * too, so a repeated lookup does not query the database again.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

public class CoordSysResolver {

    /**
     * Authority hints passed to the FME coordinate-system manager and repeated in log messages and
     * errors.
     */
    private static final String EPSG_ABBR = "EPSG";
    private static final String WKT_ABBR = "WKT";
    private static final String PROJ4_ABBR = "PROJ4";

    /**
     * Stores "" for SRIDs that could not be resolved, so repeated lookups return the empty result
     * straight away.
     */
    private final Map< Integer, String > sridToCoordSysCache = new HashMap<>();
    /**
     * Positive cache for getSrid, filled only when one of the three queries returns a value.
     */
    private final Map< String, Integer > coordSysToSridCache = new HashMap<>();
    /**
     * Negative cache for getSrid. A name listed here makes getSrid return defaultSrid without
     * querying.
     */
    private final Set< String > coordSysWithNoSrid = new HashSet<>();

    private final IFMESession fmeSession;
    private final JdbcLogger logger;

    /**
     * Returned for an empty coordinate-system name and for a name whose lookup failed earlier.
     */
    private final int defaultSrid;
    /**
     * Each of these queries takes one parameter. An empty query string skips that authority, which
     * then counts as not found.
     */
    private final String epsgQueryString;
    private final String wktQueryString;
    private final String proj4QueryString;
    private final String sridMetadataQueryString;

    protected CoordSysResolver( final IFMESession fmeSession,
                                final JdbcLogger logger,
                                final int defaultSrid,
                                final String epsgQueryString,
                                final String wktQueryString,
                                final String proj4QueryString,
                                final String sridMetadataQueryString) {
        this.fmeSession = fmeSession;
        this.logger = logger;
        this.defaultSrid = defaultSrid;
        this.epsgQueryString = epsgQueryString;
        this.wktQueryString = wktQueryString;
        this.proj4QueryString = proj4QueryString;
        this.sridMetadataQueryString = sridMetadataQueryString;
    }

    /**
     * Tries EPSG, then WKT, then PROJ4, and returns the first SRID found. The first time all three
     * fail, it throws an Exception that lists each definition tried. After that, the same name
     * returns defaultSrid instead of throwing.
     */
    public int getSrid( final String fmeCoordSys, final Connection jdbcConnection, final int queryTimeout ) throws Exception {
        if( isEmpty( fmeCoordSys ) )
            return defaultSrid;

        // Check if we already established the association between this FME CoordSys name and a database specific SRID
        final Integer sridFromCache = coordSysToSridCache.get( fmeCoordSys );
        if( sridFromCache != null )
            return sridFromCache;

        if( coordSysWithNoSrid.contains( fmeCoordSys ) )
            return defaultSrid;

        try {
            return attemptToGetSrid( EPSG_ABBR, fmeCoordSys, epsgQueryString, jdbcConnection, queryTimeout );
        }
        catch( final SridNotFoundException e1 ) {
            // Each catch keeps the definition that was tried so the final error message can show
            // all three.
            final String epsg = e1.coordSysDefinition;

            try {
                return attemptToGetSrid( WKT_ABBR, fmeCoordSys, wktQueryString, jdbcConnection, queryTimeout );
            }
            catch( final SridNotFoundException e2 ) {
                final String wkt = e2.coordSysDefinition;

                try {
                    return attemptToGetSrid( PROJ4_ABBR, fmeCoordSys, proj4QueryString, jdbcConnection, queryTimeout );
                }
                catch( final SridNotFoundException e3 ) {
                    final String proj4 = e3.coordSysDefinition;

                    // Recording the failure before throwing is what turns later calls for this
                    // name into quick defaultSrid returns.
                    coordSysWithNoSrid.add( fmeCoordSys );
                    throw new Exception( String.format( "SRID could not be found for '%s' (EPSG:%s, PROJ4:%s, WKT:%s)",
                            fmeCoordSys,
                            epsg,
                            proj4,
                            wkt ) );
                }
            }
        }
    }

    /**
     * Get the SRID of a projection
     *
     * @param authority The authority hint of the definition (WKT, PROJ4, EPSG)
     * @param coordSysDescriptor The FME coordinate system to use as input
     * @param queryString The query to execute
     * @param jdbcConnection The JDBC connection to the database
     * @param queryTimeout The query timeout
     *
     * @return The SRID of the projection
     *
     * @throws FMEException An error occurred during the processing.
     * @throws SridNotFoundException The SRID for the specified projection was not found.
     */
    private int attemptToGetSrid( final String authority, final String coordSysDescriptor, final String queryString, final Connection jdbcConnection, final int queryTimeout ) throws FMEException, SridNotFoundException {
        // "n/a" appears in the final error message for an authority whose query was not
        // configured.
        if( isEmpty( queryString ) )
            throw new SridNotFoundException( "n/a" );

        // An FMEException from the manager propagates out of getSrid without anything being
        // cached.
        final String coordSysOgcDef = fmeSession.coordSysManager().getCoordSysAsOGCDefWithHint( coordSysDescriptor, authority );
        if( isEmpty(coordSysOgcDef) ) {
            // "undefined" marks an authority for which the manager produced no definition.
            throw new SridNotFoundException( "undefined" );
        }

        final Integer sridFromDb = executeGetSridQuery( coordSysOgcDef, queryString, jdbcConnection, queryTimeout );
        if( sridFromDb != null ) {
            logger.logMessage( 932951, 0, coordSysDescriptor, sridFromDb, authority, coordSysOgcDef );
            // Caching happens only here, keyed by the FME name rather than by the definition text.
            coordSysToSridCache.put( coordSysDescriptor, sridFromDb );
            return sridFromDb;
        }

        throw new SridNotFoundException( coordSysOgcDef );
    }

    /**
     * Returns null when there is no row, when the first column is SQL NULL, or on any
     * SQLException, so a database error is treated as not found and the next authority is tried.
     * Only the first row is read.
     */
    private Integer executeGetSridQuery( final String coordSysOgcDef, final String queryString, final Connection jdbcConnection, final int queryTimeout ) {
        try {
            try (
                PreparedStatement preparedStatement = jdbcConnection.prepareStatement( queryString )
            ) {
                preparedStatement.setQueryTimeout( queryTimeout );
                // The definition is bound to the first placeholder, and the SRID is read from the
                // first result column.
                preparedStatement.setString( 1, coordSysOgcDef );
                try (
                    ResultSet resultSet = preparedStatement.executeQuery()
                ) {
                    if( resultSet.next() ) {
                        final int sridValue = resultSet.getInt(1);
                        if( !resultSet.wasNull() )
                            return sridValue;
                        // Continue here if the value was null
                    }
                    // Continue here if no row was returned
                }
            }
        }
        catch( final SQLException ignored ) {
        }

        return null;
    }

    /**
     * The cached value can be "", which means an earlier attempt for this SRID resolved nothing.
     * That result is returned without querying again.
     */
    public String getCoordSysForSrid( final IFMECoordSysManager coordSysManager, final int srid, final Connection jdbcConnection, final int queryTimeout ) {
        final String candidateCoordSysFromCache = sridToCoordSysCache.get( srid );
        if( candidateCoordSysFromCache != null )
            return candidateCoordSysFromCache;

        final SpatialReference spatialReference = querySpatialRefMetadataTable( srid, jdbcConnection, queryTimeout );
        if( spatialReference != null ) {
            /* Try the authority code first when the authority is EPSG, then fall back
             * to the WKT and PROJ4 definitions.
             */
            final String authSrid = spatialReference.getAuthSrid();
            // The authority name is matched case-insensitively, and the EPSG path is taken only
            // when an authority code is present.
            if( EPSG_ABBR.equalsIgnoreCase( spatialReference.getAuthName() ) && isNotEmpty( authSrid ) ) {
                final String candidateCoordSysFromEpsg = getEpsgCoordSystem( coordSysManager, authSrid );
                if( isNotEmpty( candidateCoordSysFromEpsg ) ) {
                    logAndCacheCoordSystem( srid, candidateCoordSysFromEpsg, EPSG_ABBR, authSrid );
                    return candidateCoordSysFromEpsg;
                }
            }

            final String srWkt = spatialReference.getSrWkt();
            if( isNotEmpty( srWkt ) ) {
                try {
                    // WKT is passed with an empty hint, whereas PROJ4 text below is passed with
                    // the PROJ4 hint.
                    final String candidateCoordSysFromWkt = coordSysManager.defineCoordSysFromOGCDef( srWkt, "" );
                    if( isNotEmpty( candidateCoordSysFromWkt ) ) {
                        logAndCacheCoordSystem( srid, candidateCoordSysFromWkt, WKT_ABBR, srWkt );
                        return candidateCoordSysFromWkt;
                    }
                }
                catch( final FMEException e ) {
                    // A definition failure is logged and the PROJ4 definition is tried next
                    // instead of aborting.
                    logger.logMessage( 932954, 1, srid, WKT_ABBR, srWkt );
                }
            }

            final String proj4Transformation = spatialReference.getProj4Transformation();
            if( isNotEmpty( proj4Transformation ) ) {
                try {
                    final String candidateCoordSysFromProj4 = coordSysManager.defineCoordSysFromOGCDef( proj4Transformation, PROJ4_ABBR );
                    if( isNotEmpty( candidateCoordSysFromProj4 ) ) {
                        logAndCacheCoordSystem( srid, candidateCoordSysFromProj4, PROJ4_ABBR, proj4Transformation );
                        return candidateCoordSysFromProj4;
                    }
                }
                catch( final FMEException e ) {
                    logger.logMessage( 932954, 1, srid, PROJ4_ABBR, proj4Transformation );
                }
            }
        }

        /* No FME coordinate system could be resolved for this SRID; cache the
         * empty result so the lookup is not repeated.
         */
        if( srid != defaultSrid ) {
            // Distinguishes a metadata row that existed but gave no usable definition from an SRID
            // with no metadata row at all.
            if( spatialReference != null ) {
                logger.logMessage( 932953, 1, srid,
                        spatialReference.getAuthName(), spatialReference.getAuthSrid(),
                        spatialReference.getSrWkt(), spatialReference.getProj4Transformation() );
            }
            else {
                logger.logMessage( 932968, 1, srid );
            }
        }

        final String noCoordSys = "";
        sridToCoordSysCache.put( srid, noCoordSys );
        return noCoordSys;
    }

    /**
     * Caching here means later calls for this SRID skip the metadata query entirely.
     */
    private void logAndCacheCoordSystem( final int srid, final String coordSys, final String authority, final String authValue ) {
        logger.logMessage( 932952, 0, srid, coordSys, authority, authValue );
        sridToCoordSysCache.put( srid, coordSys );
    }

    /**
     * Returns the manager's name for the EPSG code. If the manager returns an empty name, it falls
     * back to authority-prefixed text: code "1234" becomes "EPSG:1234". It returns null on
     * FMEException so the caller moves on to WKT.
     */
    private String getEpsgCoordSystem( final IFMECoordSysManager coordSysManager, final String authSrid ) {
        try {
            final String csByName = coordSysManager.defineCoordSysFromOGCDef( authSrid, EPSG_ABBR );
            return isEmpty( csByName ) ? EPSG_ABBR + ":" + authSrid : csByName; // default to FME format
        }
        catch( final FMEException e ) {
            return null;
        }
    }

    /**
     * The metadata query takes the SRID as its only parameter and must return authority name,
     * authority code, WKT and PROJ4 text in columns 1 to 4. Returns null when there is no row or
     * on SQLException.
     */
    private SpatialReference querySpatialRefMetadataTable( final int srid, final Connection jdbcConnection, final int queryTimeout ) {
        try {
            try (
                final PreparedStatement preparedStatement = jdbcConnection.prepareStatement( sridMetadataQueryString )
            ) {
                preparedStatement.setQueryTimeout( queryTimeout );
                preparedStatement.setInt( 1, srid );
                try (
                    final ResultSet resultSet = preparedStatement.executeQuery()
                ) {
                    if( resultSet.next() ) {
                        return new SpatialReference(
                                getColumnValue( resultSet, 1 ),
                                getColumnValue( resultSet, 2 ),
                                getColumnValue( resultSet, 3 ),
                                getColumnValue( resultSet, 4 )
                        );
                    }
                }
            }
        }
        catch( final SQLException ignored ) {
        }

        return null;
    }

    /**
     * A failure reading one column yields null for that field only, so the other columns of the
     * row remain usable.
     */
    private String getColumnValue( final ResultSet resultSet, final int columnIndex ) {
        try {
            return resultSet.getString( columnIndex );
        }
        catch( final SQLException ignored ) {
            return null;
        }
    }

    @Data
    public static class SpatialReference {

        private final String authName;
        private final String authSrid;
        private final String srWkt;
        private final String proj4Transformation;

        public SpatialReference( final String authName, final String authSrid, final String srWkt, final String proj4Transformation ) {
            this.authName = authName;
            this.authSrid = authSrid;
            this.srWkt = srWkt;
            this.proj4Transformation = proj4Transformation;
        }

    }

    /**
     * Carries the definition that was tried, or "n/a" or "undefined", so getSrid can report it in
     * its final error message.
     */
    private static class SridNotFoundException extends Exception {

        private final String coordSysDefinition;

        SridNotFoundException( final String coordSysDefinition ) {
            this.coordSysDefinition = coordSysDefinition;
        }

    }

}
