/*
 * Adapts the plugin reader interface to an IReader. open builds a helper from the mapping file and
 * dataset parameters and picks a file-based or server-based reader from it, and read, readSchema
 * and close are then delegated. open must come before read and readSchema, which use reader_
 * without a null check. Spatial queries, constraints and properties are not supported.
 */
package COM.elrolix.fme.fmeconfig.reader;

import COM.elrolix.fme.fmeconfig.FMEConfigurationHelper;
import COM.elrolix.fme.fmeconfig.Logger;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.ArrayList;

public class ReaderWrapper implements IFMEReader
{
    /**
     * Fixed identifier returned by id().
     */
    private final int kFeatureReaderId = 45929;
    
    private String readerTypeName_;
    private String readerKeyword_;
    private IFMEMappingFile mappingFile_;
    private Logger logger_;
    private IReader reader_;
    private IFMESession session_;

    public ReaderWrapper(String readerTypeName, String readerKeyword, IFMEMappingFile mappingFile, IFMELogFile logFile, IFMESession session) throws FMEException
    {
        this.readerTypeName_ = readerTypeName;
        this.readerKeyword_ = readerKeyword;
        this.mappingFile_ = mappingFile;
        this.session_ = session;
        this.logger_ = new Logger(logFile, session);
    }

    public void open(ArrayList datasetParams) throws Exception {
        FMEConfigurationHelper pluginHelper_ = new FMEConfigurationHelper(mappingFile_, datasetParams, readerKeyword_, logger_, session_);
        // isDatasetFile decides the source: a package file on disk or a live server.
        if (pluginHelper_.isDatasetFile)
        {
            reader_ = new FileReader(pluginHelper_);
        }
        else
        {
            reader_ = new ServerReader(pluginHelper_);
        }
    }

    /**
     * Abort does the same cleanup as close.
     */
    public void abort() throws Exception {
        this.close();
    }

    public void close() throws Exception {
        // Does nothing if open was never called or failed before reader_ was set.
        if (reader_ != null)
        {
            reader_.close();
        }
    }
    
    public int id()
    {
        return kFeatureReaderId;
    }

    public IFMEFeature read(IFMEFeature feature) throws Exception
    {
        return reader_.read(feature);
    }

    public IFMEFeature readSchema(IFMEFeature schemaFeature) throws Exception
    {
        return reader_.readSchema(schemaFeature);
    }

    public boolean spatialEnabled() throws Exception
    {
        return false;
    }

    public void setConstraints(IFMEFeature constraints) throws Exception
    {
        // do nothing
    }
    
    public boolean getProperties(String pPropertyCategory, ArrayList pValues) throws Exception
    {
        // Clears the caller's list and returns false for every category.
        pValues.clear();
        return false;
    }
}
