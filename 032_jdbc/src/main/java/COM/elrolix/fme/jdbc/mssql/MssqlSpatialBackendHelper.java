package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;

/**
 * Customises {@link MssqlBackendHelper} to support writing to SQL Server
 * Spatial.
 * We do this via a subclass so we don't need a completely separate code path
 * for non-spatial MS SQL Server versus Spatial.
 */
class MssqlSpatialBackendHelper extends MssqlBackendHelper
{
  ///////////////////////////////////////////////////////////////////////////
  // constructors
  ///////////////////////////////////////////////////////////////////////////
  MssqlSpatialBackendHelper
    (final JdbcLogger logger
    ,final JdbcBackendHelper.Direction direction
    ,final IFMESession session
    ,final IFMEMappingFile file
    ,final MssqlBaseConnectionSettingsBuilder connectionSettingsBuilder)
  {
    super(logger, direction, session, connectionSettingsBuilder);
  }

  ///////////////////////////////////////////////////////////////////////////
  // overrides
  ///////////////////////////////////////////////////////////////////////////
  @Override public boolean isSpatialWritingSupported()
  {
    return true;
  }

  /**
   * Overridden to decide the SQL Server geometry data type, geometry or
   * geography to use.
   * The geometry column's type is set to "geography" if the column's
   * coordinate system has PROJ=LL (longlat) set, otherwise "geometry".
   * @param colName column name
   * @param coordinateSystem geometry column's coordinate system
   * @return {@inheritDoc }
   */
  @Override
  public String createEntryForGeomCol
    (final String colName, final String coordinateSystem)
  {
    // This stays the type when no coordinate system is given or its parameters cannot be read.
    String geomType = "geometry";
    final IFMECoordSysManager cm = session_.coordSysManager();
    if (coordinateSystem != null && !coordinateSystem.isEmpty())
    {
      // If the coordinate system is longlat
      // then set the geom column to geography.
      final IFMEFeature cs = session_.createFeature();
      try
      {
        // If this lookup throws, the column stays "geometry" and table creation goes on.
        cm.getCoordSysParmsAsFeature(coordinateSystem, cs);
        if (cs.getStringAttribute("PROJ").equals("LL"))
        {
          geomType = "geography";
        }
      }
      catch (final FMEException ex)
      {
        // we don't mind if getCoordSysParmsAsFeature() has a problem.
        // This code is a little finesse to see if we can get the geometry
        // column type correct.
      }
      finally
      {
        // The temporary feature is disposed on every path, including when the lookup fails.
        cs.dispose();
      }
    }
    // The name is escaped and quoted, then a single space, then the type.
    return escapeAndQuoteIdentifier(colName) + ' ' + geomType;
  }

  ///////////////////////////////////////////////////////////////////////////
  // methods to do the work of serializing geometry for
  // writing to SQL Server
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Override to always serialise to SQL Server binary type, rather
   * than the WKB serialised binary type.
   * @param geometry to serialise
   * @param partialCoordSysName geometry's coordinate system
   * @param geomType geometry or geography
   * @return native SQL Server bytes from geometry
   */
  @Override
  public byte[] serializeGeometry
    (final IFMEGeometry geometry, final String
      partialCoordSysName, final String geomType)
    throws Exception
  {
    final IFMEFeature feature = session_.createFeature();
    try
    {
      feature.setGeometry(geometry);
      feature.setCoordSys(partialCoordSysName);
      // This flag makes exportGeometryToOGCWKB produce SQL Server's native binary instead of OGC
      // WKB.
      feature.setAttribute("_ogc_really_mssql_binary_");
      // The match is exact and case-sensitive, so geomType must be spelled as
      // createEntryForGeomCol writes it. geomType must not be null.
      if (geomType.equals("geography"))
      {
        // Geography values also need their axis order flipped.
        feature.setAttribute("_ogc_flip_mssql_axis_");
      }
      return feature.exportGeometryToOGCWKB();
    }
    finally
    {
      // The feature only borrows the caller's geometry. It is detached before the feature is
      // disposed.
      feature.removeGeometry();
      feature.dispose();
    }
  }
}
