/*
 * Builds the SAP HANA Spatial reader and writer. Each factory method makes a JdbcLogger with its
 * own label. It passes that same logger both to a backend helper and to the generic JdbcReader or
 * JdbcWriter, so the helper and the reader or writer log under one name. The reader gets
 * SapHanaBackendHelper; the writer gets SapHanaSpatialBackendHelper, which adds spatial column
 * creation, SRID lookup and EWKB geometry serialization.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class SapHanaSpatial
    implements IFMEReaderCreator, IFMEWriterCreator
{

    public IFMEReader
    createReader(
        IFMEMappingFile mapping,
        IFMELogFile log,
        IFMECoordSysManager coordSys,
        IFMESession session,
        String userName,
        String password
    )
        throws Exception
    {
        JdbcLogger logger = new JdbcLogger(session, log, "SAP HANA Spatial Reader");
        return new JdbcReader(
            mapping,
            log,
            session,
            new SapHanaBackendHelper(
                logger,
                JdbcBackendHelper.Direction.READER,
                session,
                new SapHanaConverter()
            ),
            logger
        );
    }

    public IFMEWriter
    createWriter(
        IFMEMappingFile mapping,
        IFMELogFile log,
        IFMECoordSysManager coordSys,
        IFMESession session,
        String userName,
        String password
    )
        throws Exception
    {
        JdbcLogger logger = new JdbcLogger(session, log, "SAP HANA Spatial Writer");
        // Each writer gets a new helper, so its SRID caches start empty and last only as long as
        // that writer.
        return new JdbcWriter(
            mapping,
            log,
            session,
            new SapHanaSpatialBackendHelper(
                logger,
                JdbcBackendHelper.Direction.WRITER,
                session,
                new SapHanaConverter()
            ),
            logger
        );

    }

}
