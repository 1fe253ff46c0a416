/*
 * Adds SQL Server spatial writing to the MssqlBackendHelper base: building the column definition
 * for a geometry column and turning an FME geometry into bytes for that column. The column's
 * coordinate system decides between a geometry and a geography column. serializeGeometry takes
 * that same type name, and for geography it sets one more export attribute. Both methods use a
 * short-lived feature from the session and dispose of it on every path.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;

class MssqlSpatialBackendHelper extends MssqlBackendHelper {
    private IFMESession session_;

    MssqlSpatialBackendHelper (JdbcLogger logger, Direction direction, IFMESession session, IFMEMappingFile mappingFile, MssqlConnectionPropsBuilder propBuilder) {
        super(logger, direction, propBuilder);
        session_ = session;
    }

    @Override
    public boolean isSpatialWritingSupported () {
        return true;
    }

    @Override
    public String createEntryForGeomCol (String fmeCol, String coordSys, Connection conn) throws Exception {
        // Starts as geometry and becomes geography only when the coordinate system's parameter
        // feature has a PROJ value of "LL"; a null or empty coordinate system keeps geometry.
        String geomType = "geometry";
        IFMECoordSysManager csMgr = session_.coordSysManager();
        if (coordSys != null && !coordSys.isEmpty()) {
            IFMEFeature f = session_.createFeature();
            try {
                // If the parameter lookup throws FMEException, the catch below ignores it and the
                // column stays geometry.
                csMgr.getCoordSysParmsAsFeature(coordSys, f);
                if (f.getStringAttribute("PROJ").equals("LL")) {
                    geomType = "geography";
                }
            } catch (FMEException e) {
                // fall through
            } finally {
                f.dispose();
                f = null;
            }
        }
        // The column name is escaped and quoted for this connection, then the type follows after a
        // space.
        return escapeAndQuoteIdentifier(fmeCol, conn) + " " + geomType;
    }

    @Override
    public byte[] serializeGeometry (IFMEGeometry geom, String cs, String geomType) throws Exception {
        IFMEFeature f = session_.createFeature();
        try {
            f.setGeometry(geom);
            f.setCoordSys(cs);
            // These marker attributes are set before the export, and the second one only for
            // geography columns.
            f.setAttribute("_ogc_really_mssql_binary_");
            if (geomType.equals("geography")) {
                f.setAttribute("_ogc_flip_mssql_axis_");
            }
            return f.exportGeometryToOGCWKB();
        } finally {
            // The caller's geometry is taken off the feature before the feature is disposed.
            f.removeGeometry();
            f.dispose();
        }
    }
}
