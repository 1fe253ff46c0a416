/*
 * Implements the factory interface as a stub that logs one fixed message at error level during
 * initialize and otherwise ignores its input: clauses, features, abort and close all return
 * without doing anything.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.DesktopLogger;

import java.util.ArrayList;

public class DropboxFactory implements IFMEFactory, IDropboxFactoryConstants {
    private IFMEFactoryBridge bridge_ = null;
    private IFMESession session_ = null;
    private IFMELogFile logFile_ = null;
    private DesktopLogger logger_ = null;

    public DropboxFactory(IFMEFactoryBridge bridge) {
        bridge_ = bridge;
    }

    public void initialize(IFMEMappingFile mappingFile,
        IFMELogFile logFile,
        IFMECoordSysManager coordSysManager,
        IFMESession session) throws Exception {
        logFile_ = logFile;
        // The logger wraps the log file assigned just above, so these two steps must stay in this
        // order.
        logger_ = new DesktopLogger(logFile_);
        session_ = session;
        // Runs on every initialize call and passes the int constant rather than text to the
        // logger.
        logger_.error(kResDropboxDeprecationNotice);
    }

    public void processClause(ArrayList<String> s) throws Exception {
    }

    public void abort() {
    }

    public void close() throws Exception {
    }

    /**
     * Every incoming feature is dropped here, so nothing is passed on or kept.
     */
    public void process(IFMEFeature f, String s) throws Exception {
    }
}
