/*
 * Extends the Teradata helper so geometries can be written. Geometry columns are created as
 * ST_GEOMETRY, and each insert builds the value with the two-placeholder NEW ST_GEOMETRY(?, ?)
 * constructor. bindSpatialAttribute fills those placeholders with WKB at nAttrToBind and the SRID
 * at nAttrToBind + 1. serializeGeometry produces the WKB by refining a copy of the geometry and
 * exporting it through a temporary feature.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMESession;

import COM.elrolix.fme.jdbc.CachedParameterMetadata;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TeradataBackendHelperWithSpatialWriting extends TeradataBackendHelper {
	TeradataBackendHelperWithSpatialWriting(
			JdbcLogger jdbcLogger,
			Direction direction,
			IFMESession session,
			CoordSysResolver coordSysResolver,
			IConnectionSettingsBuilder connectionSettingsBuilder) {

		super(jdbcLogger, direction, session, coordSysResolver, connectionSettingsBuilder);
	}

	@Override
	public boolean isSpatialWritingSupported() {
		return true;
	}

	@Override
	public String getGeometryCreationCommand() {
		return "NEW ST_GEOMETRY(?, ?)";
	}

	@Override
	public String createEntryForGeomCol(String fmeColNameEsc, String colType) throws Exception {
            return this.escapeAndQuoteIdentifier(fmeColNameEsc) + " ST_GEOMETRY";
	}

	@Override
	public byte[] serializeGeometry(IFMEGeometry fmeGeom, String coordSys, String fmeDataType) throws FMEException {
            // The temporary feature only carries the geometry for export, and it is disposed in
            // finally whether or not the export fails.
            IFMEFeature geomHolder = session_.createFeature();
            try {
                geomHolder.setGeometry(refineGeometry(fmeGeom));
                return geomHolder.exportGeometryToOGCWKB();
            } finally {
                geomHolder.dispose();
            }
	}

	private IFMEGeometry refineGeometry(IFMEGeometry fmeGeom){
	    // geometry refinement flags
	    int refineFlags = 0;
	    refineFlags += 16;
	    refineFlags += 128;
	    refineFlags += 2048;

	    IFMEGeometryTools geometryTools = session_.getGeometryTools();
	    // Refinement runs on a copy made by createGeometryCopy rather than on the caller's
	    // geometry, and the copy is disposed once the refined result has been returned.
	    IFMEGeometry origGeom = geometryTools.createGeometryCopy(fmeGeom);
    	try
    	{
    		return geometryTools.refineGeometry(origGeom, refineFlags);
    	}
    	finally
    	{
    		origGeom.dispose();
    		geometryTools.dispose();
    	}
	}

	@Override
	protected int bindSpatialAttribute(
			String nActiveAttr,
			IFMEFeature fmeFeat,
			int nAttrToBind,
			PreparedStatement qryStmt,
			CachedParameterMetadata paraMetaData,
			String fmeAttrType) throws SQLException, FMEException
	{
            // Bind the geometry as WKB followed by its SRID
		JdbcCommon.GeomAndCoordSys geomAndCs = JdbcCommon.getGeometryAndCoordSys(fmeFeat, nActiveAttr);
		IFMEGeometry fmeGeom;
		String fmeCoordSys;
		fmeGeom = geomAndCs.getGeom_();
		fmeCoordSys = geomAndCs.getCoordSys_();
			// A missing or null geometry binds SQL NULL with SRID 0, so both placeholders of the
			// constructor are still set.
			if (fmeGeom != null && !(fmeGeom instanceof IFMENull)) {
				qryStmt.setBytes(nAttrToBind, serializeGeometry(fmeGeom, fmeCoordSys, fmeAttrType));

				int srid;
				// A coordinate system that can't be resolved falls back to SRID 0 with a limited
				// log message instead of failing the insert.
				try {
					srid = coordSysResolver.getSrid(fmeCoordSys, jdbcConnection_, queryTimeout_);
				} catch (Exception e) {
					srid = DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM;
					limitedLogUsingDefaultSrid(srid, e.getMessage(), MAX_LOG_COUNT_USING_DEFAULT_SRID);
				}
				qryStmt.setInt(nAttrToBind + 1, srid);
			} else {
				qryStmt.setNull(nAttrToBind, java.sql.Types.BLOB);
				qryStmt.setInt(nAttrToBind + 1, DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM);
			}
		return 1;
	}
}
