/*
 * Factory for Ingres readers and writers that handle spatial columns. Reading uses the plain
 * IngresBackendHelper, while writing uses IngresSpatialBackendHelper, which binds each geometry as
 * WKB plus an SRID for ST_GEOMETRYFROMWKB. Every call builds its own logger, coordinate-system
 * resolver and connection-settings builder, so the created readers and writers share no state.
 */
package COM.elrolix.fme.jdbc.ingres;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.JdbcWriter;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public class IngresSpatial implements IFMEReaderCreator, IFMEWriterCreator {

  public IngresSpatial() {
  }

  @Override
  public IFMEReader createReader(IFMEMappingFile mapfile, IFMELogFile logfile, IFMECoordSysManager coordsysmgr,
      IFMESession session, String feattype, String reserved) throws Exception {
    JdbcLogger logger = new JdbcLogger(logfile, "Ingres Spatial Reader");
    IngresCoordSysResolver coordSysResolver = new IngresCoordSysResolver(session, logger);
    // Reading needs no geometry binding, so the non-spatial helper is used here, with the same
    // Ingres connection settings as the writer.
    return new JdbcReader(mapfile, logfile, session, 
      new IngresBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, coordSysResolver,
          new IngresConnectionSettingsBuilder(new JdbcMappingFileReader())), logger);
  }

  @Override
  public IFMEWriter createWriter(IFMEMappingFile mapfile, IFMELogFile logfile, IFMECoordSysManager coordsysmgr,
      IFMESession session, String feattype, String reserved) throws Exception {
    JdbcLogger logger = new JdbcLogger(logfile, "Ingres Spatial Writer");
    IngresCoordSysResolver coordSysResolver = new IngresCoordSysResolver(session, logger);
    // Only the writer gets the spatial helper; the statement creator receives the same instance,
    // so it works from the helper whose geometry command has two placeholders.
    IngresSpatialBackendHelper helper = new IngresSpatialBackendHelper(logger, JdbcBackendHelper.Direction.WRITER,
        session, coordSysResolver, new IngresConnectionSettingsBuilder(new JdbcMappingFileReader()));
    return new JdbcWriter(mapfile, session, helper, logger, new SQLStatementCreator(helper, logger, session));
  }

}
