/*
 * Extends the SAP HANA backend helper so it can write spatial columns. At table creation, geometry
 * columns get a type that carries an SRID. At insert, each geometry is refined, exported as
 * PostGIS EWKB with its SRID, converted to SAP HANA EWKB and bound through ST_GeomFromEWKB. SRIDs
 * come from queries on st_spatial_reference_systems, and both hits and misses are kept in two
 * per-helper caches. Where this class looks up an SRID for DDL or serialization, a failed lookup
 * falls back to SRID 0.
 */
package COM.elrolix.fme;

import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMEPoint;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

class SapHanaSpatialBackendHelper
    extends SapHanaBackendHelper
{

    /**
     * SRID used when no coordinate system is given or no SRID can be found; it ends up in column
     * definitions as well as serialized geometry.
     */
    private static final int DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM = 0;
    /**
     * Limit handed to both limited log messages in logUsingDefaultSrid.
     */
    private static final int MAX_LOG_COUNT_USING_DEFAULT_SRID = 5;

    SapHanaSpatialBackendHelper(
        JdbcLogger logger,
        Direction direction,
        IFMESession session,
        SapHanaConverter converter
    )
    {
        super(logger, direction, session, converter);
    }

    public boolean
    isSpatialWritingSupported()
    {
        return true;
    }

    /**
     * Example: a lookup giving 1000 yields the quoted column name followed by ST_GEOMETRY(1000). A
     * null or empty coordSys, or any lookup failure, leaves the SRID at 0 without logging, unlike
     * serializeGeometry.
     */
    public String
    createEntryForGeomCol(
        String qualifiedGeomCol,
        String coordSys,
        Connection connection
    )
        throws Exception
    {
        String geomEntry =
              escapeAndQuoteIdentifier(qualifiedGeomCol, connection)
            + " "
            + "ST_GEOMETRY"
            + "(%0)"
        ;

        int srid = DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM;
        try
        {
            if (coordSys != null && !coordSys.isEmpty())
                srid = getSridFromCs(coordSys);
        }
        catch (Exception ex)
        {
            // Fall back to the default SRID.
        }
        return geomEntry.replace("%0", String.valueOf(srid));
    }

    /**
     * Spatial metafile types get the SRID of the sample feature's geometry appended; for example,
     * ST_POINT on a feature with no coordinate system becomes ST_POINT(0). All other types are
     * handled by the parent class.
     */
    public String
    specializeCreateTableType(
        String qualifiedAttrName,
        String metafileType,
        IFMEFeature sampleFeature
    )
    {
        if (columnIsSpatial(metafileType))
        {
            int srid = DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM;
            try
            {
                // getSridFromFeature throws when the feature has no coordinate system, and the
                // catch turns that into SRID 0.
                srid = getSridFromFeature(qualifiedAttrName, sampleFeature);
            }
            catch (Exception ex)
            {
                // Fall back to the default SRID.
            }

            return String.format("%s(%d)", metafileType, srid);
        }
        else
        {
            return super.specializeCreateTableType(qualifiedAttrName, metafileType, sampleFeature);
        }
    }

    /**
     * Reports the fallback SRID and its reason through two limited messages, each capped at
     * MAX_LOG_COUNT_USING_DEFAULT_SRID.
     */
    private void
    logUsingDefaultSrid(int srid, String reason)
    {
        logger_.logLimitedMessage(
            930049,
            1,
            MAX_LOG_COUNT_USING_DEFAULT_SRID,
            srid,
            reason
        );
        logger_.logLimitedMessage(
            932955,
            1,
            MAX_LOG_COUNT_USING_DEFAULT_SRID,
            srid
        );
    }

    /**
     * Produces the bytes bound to the ST_GeomFromEWKB placeholder from specializeInsertCommand. A
     * scratch feature carries the refined geometry and the SRID attribute for the export. The
     * feature and the geometry tools are disposed on every exit, including a thrown exception.
     */
    public byte[]
    serializeGeometry(
        IFMEGeometry toSerialize,
        String coordSys,
        String geomType
    )
        throws Exception
    {
        // Exports the geometry as PostGIS EWKB and converts it to SAP HANA EWKB.
        IFMEFeature feature = session_.createFeature();
        IFMEGeometryTools tools = session_.getGeometryTools();
        try
        {
            // ST_POINT columns accept only points. A point is flattened to 2D and its measures are
            // removed in place, so the caller's geometry changes too; anything else throws before
            // any conversion.
            if (geomType.equalsIgnoreCase("ST_POINT"))
                handleStPointVendorType(geomType, toSerialize);

            // Refinement flags passed to refineGeometry.
            int geomTypesAllowedPlusRefinements = 16;
            geomTypesAllowedPlusRefinements += 128;
            geomTypesAllowedPlusRefinements += 2048;
            // Refinement runs on a copy, which is disposed even if refineGeometry throws; the
            // refined result is then put on the scratch feature.
            IFMEGeometry geomCopy = tools.createGeometryCopy(toSerialize);
            IFMEGeometry refinedGeom;
            try
            {
                refinedGeom =
                    tools.refineGeometry(
                        geomCopy,
                        geomTypesAllowedPlusRefinements
                    );
            }
            finally
            {
                geomCopy.dispose();
            }
            feature.setGeometry(refinedGeom);

            // A missing coordinate system and a failed lookup both log and keep SRID 0, so
            // serialization continues instead of failing.
            int srid = DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM;
            try
            {
                if (coordSys == null || coordSys.isEmpty())
                    logUsingDefaultSrid(srid, "no coordinate system specified");
                else
                    srid = getSridFromCs(coordSys);
            }
            catch (Exception ex)
            {
                logUsingDefaultSrid(srid, ex.getMessage());
            }

            feature.setIntAttribute("_postgis_ewkb_srid_", srid);
            byte[] postgisEwkb;

            postgisEwkb = feature.exportGeometryToOGCWKB2(3);

            byte[] saphanaEwkb = ewkbConverter.convertPostGISToSapHanaEWKB(postgisEwkb, 0);
            return saphanaEwkb;
        }
        finally
        {
            feature.dispose();
            tools.dispose();
        }
    }

    private void
    handleStPointVendorType(
        String geomType,
        IFMEGeometry toSerialize
    )
        throws Exception
    {
        if (toSerialize instanceof IFMEPoint)
        {
            IFMEPoint asPt = (IFMEPoint) toSerialize;
            asPt.force2D();
            asPt.clearMeasures();
            return;
        }

        throw new Exception(
            "ST_Point columns cannot store geometries of type "
            + toSerialize.getClass().getSimpleName()
        );
    }

    /**
     * Spatial columns receive their value through ST_GeomFromEWKB, matching the bytes from
     * serializeGeometry; other types use the parent's placeholder.
     */
    public String
    specializeInsertCommand(String metafileType)
    {
        return columnIsSpatial(metafileType)
            ? "ST_GeomFromEWKB(?)"
            : super.specializeInsertCommand(metafileType)
        ;
    }

    /**
     * Maps a coordinate system string to its SRID for each successful lookup on this helper;
     * entries are never removed.
     */
    HashMap<String, Integer> csToSridCache = new HashMap<String, Integer>();
    /**
     * Coordinate systems for which all three lookups found no row; a later request throws at once
     * without querying. A parse or SQL error adds no entry, so such systems are tried again.
     */
    HashSet<String> csNoSridCache = new HashSet<String>();

    /**
     * Takes the coordinate system of the geometry in the named column and resolves it through
     * getSridFromCs; an empty coordinate system throws.
     */
    public int
    getSridFromFeature(String qualifiedGeomCol, IFMEFeature feature)
        throws Exception
    {
        JdbcCommon.GeomAndCoordSys geomAndCoordSys = JdbcCommon.getGeometryAndCoordSys(feature, qualifiedGeomCol);
        if (geomAndCoordSys.coordSys_.isEmpty())
            throw new Exception("No coordinate system found for geometry");
        return getSridFromCs(geomAndCoordSys.coordSys_);
    }

    /**
     * Each stage asks the coordinate system manager for one form of the definition and skips the
     * stage when that form is empty. Only the first row counts, with round_earth ordered
     * descending, and a NULL srs_id falls through to the next stage.
     */
    public int
    getSridFromCs(String coordSys)
        throws Exception
    {
        // Looks up the SRID by EPSG code, then by WKT, then by PROJ4; results are cached.
        Integer maybeSrid = csToSridCache.get(coordSys);
        if (maybeSrid != null)
            return maybeSrid;
        else
            if (csNoSridCache.contains(coordSys))
                throw new Exception(String.format("SRID previously not found for '%s'", coordSys));

        IFMECoordSysManager csMgr = session_.coordSysManager();

        // The EPSG form is parsed as an integer and joined into the SQL text. A non-numeric value
        // throws NumberFormatException out of this method without being cached.
        String oid = csMgr.getCoordSysAsOGCDefWithHint(coordSys, "EPSG");
        if (!oid.isEmpty())
        {
            int epsgCode = Integer.parseInt(oid);
            String epsgQuery =
                "SELECT srs_id FROM st_spatial_reference_systems"
                + " WHERE organization='EPSG'"
                + "    AND organization_coordsys_id=" + epsgCode
                + " ORDER BY round_earth DESC"
            ;

            try (Statement stmt = jdbcConnection_.createStatement();)
            {
                stmt.setQueryTimeout(queryTimeout_);
                try (ResultSet rs = stmt.executeQuery(epsgQuery);)
                {
                    if (rs.next())
                    {
                        int srid = rs.getInt(1);
                        if (!rs.wasNull())
                        {
                            logger_.logMessage(932951, 0, coordSys, srid, "EPSG", epsgCode);
                            csToSridCache.put(coordSys, srid);
                            return srid;
                        }
                    }
                }
            }
        }

        // The empty hint yields the WKT form, matched exactly against the definition column
        // through a bound parameter.
        String wktAsOgcWkt = csMgr.getCoordSysAsOGCDefWithHint(coordSys, "");
        if (!wktAsOgcWkt.isEmpty())
        {
            String wktQuery =
                "SELECT srs_id FROM st_spatial_reference_systems"
                + " WHERE definition=?"
                + " ORDER BY round_earth DESC"
            ;
            try (PreparedStatement stmt = jdbcConnection_.prepareStatement(wktQuery);)
            {
                stmt.setQueryTimeout(queryTimeout_);
                stmt.setString(1, wktAsOgcWkt);
                try (ResultSet rs = stmt.executeQuery();)
                {
                    if (rs.next())
                    {
                        int srid = rs.getInt(1);
                        if (!rs.wasNull())
                        {
                            logger_.logMessage(932951, 0, coordSys, srid, "WKT", wktAsOgcWkt);
                            csToSridCache.put(coordSys, srid);
                            return srid;
                        }
                    }
                }
            }
        }

        // The PROJ4 text is matched exactly against transform_definition.
        String proj4AsOgcProj4 = csMgr.getCoordSysAsOGCDefWithHint(coordSys, "PROJ4");
        if (!proj4AsOgcProj4.isEmpty())
        {
            String proj4Query =
                "SELECT srs_id FROM st_spatial_reference_systems"
                + " WHERE transform_definition=?"
                + " ORDER BY round_earth DESC"
            ;
            try (PreparedStatement stmt = jdbcConnection_.prepareStatement(proj4Query);)
            {
                stmt.setQueryTimeout(queryTimeout_);
                stmt.setString(1, proj4AsOgcProj4);
                try (ResultSet rs = stmt.executeQuery();)
                {
                    if (rs.next())
                    {
                        int srid = rs.getInt(1);
                        if (!rs.wasNull())
                        {
                            logger_.logMessage(932951, 0, coordSys, srid, "PROJ4", proj4AsOgcProj4);
                            csToSridCache.put(coordSys, srid);
                            return srid;
                        }
                    }
                }
            }
        }

        // The message lists the EPSG, PROJ4 and WKT forms in that order; any of them may be empty
        // if the manager had none.
        csNoSridCache.add(coordSys);
        throw new Exception(
            String.format(
                "SRID could not be found for '%s' (EPSG:%s, PROJ4:%s, WKT:%s)",
                coordSys,
                oid,
                proj4AsOgcProj4,
                wktAsOgcWkt
            )
        );
    }

}
