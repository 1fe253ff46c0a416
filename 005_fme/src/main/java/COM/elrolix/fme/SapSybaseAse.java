/*
 * Builds the SAP Sybase ASE reader and writer. Both factory methods create a JdbcLogger with their
 * own label. They hand it to a SapSybaseAseBackendHelper, marked READER or WRITER, and to the
 * generic JdbcReader or JdbcWriter, so each pair shares one logger. Unlike the SAP HANA factory,
 * the helper receives neither the session nor a converter.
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

public final class SapSybaseAse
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
        JdbcLogger logger = new JdbcLogger(session, log, "SAP Sybase ASE Reader");
        return new JdbcReader(
            mapping,
            log,
            session,
            new SapSybaseAseBackendHelper(
                logger,
                JdbcBackendHelper.Direction.READER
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
        JdbcLogger logger = new JdbcLogger(session, log, "SAP Sybase ASE Writer");
        // Each writer gets a new helper; only its Direction differs from the reader's helper.
        return new JdbcWriter(
            mapping,
            log,
            session,
            new SapSybaseAseBackendHelper(
                logger,
                JdbcBackendHelper.Direction.WRITER
            ),
            logger
        );

    }

}
