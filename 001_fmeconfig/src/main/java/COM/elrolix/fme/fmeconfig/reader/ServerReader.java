/*
 * Reads configuration items from a live server through an IServerConnection that is created once
 * and cached in serverConnection_. Package export, the server's content filter, the versions and
 * the API version all go through that connection. On the out-of-memory path, bundlePackage zips
 * the fetched package into the helper's package file, but only for ServerConnectionV1 connections;
 * other connection types write nothing.
 */
package COM.elrolix.fme.fmeconfig.reader;

import COM.elrolix.fme.fmeconfig.FMEConfigurationHelper;
import COM.elrolix.fme.fmeconfig.VersionStruct;
import COM.elrolix.fme.fmeconfig.connection.IServerConnection;
import COM.elrolix.fme.fmeconfig.connection.ServerConnection;
import COM.elrolix.fme.fmeconfig.connection.ServerConnectionV1;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

import java.util.List;

public class ServerReader extends Reader
{
    private IServerConnection serverConnection_ = null; 
    
    public ServerReader(FMEConfigurationHelper context) throws FMEException
    {
        super(context);
    }

    @Override
    protected IFMEConfigurationPackage retrieveConfigurationPackage(List<String> contentFilter) throws FMEException
    {
        IServerConnection conn = getServerConnection();
        logger_.logInfo(kMsgRetrievingPackage);
        // The export is limited to the requested feature types.
        return conn.exportPackage(contentFilter);
    }

    @Override
    protected List<String> retrieveFeatureTypes() throws FMEException
    {
        return getServerConnection().getContentFilter();
    }
    
    @Override
    VersionStruct getVersions() throws FMEException
    {
        IServerConnection conn = getServerConnection();
        // Each version is a separate connection call, in the server, format, schema order the
        // constructor takes.
        return new VersionStruct(conn.getServerVersion(), conn.getFormatVersion(), conn.getSchemaVersion());
    }

    @Override
    String getApiVersion() throws FMEException
    {
        return getServerConnection().getApiVersion();
    }

    @Override
    protected void bundlePackage() throws FMEException
    {
        // configPackage_ is already set when read reaches this path, so there is a package to
        // write.
        if (serverConnection_ instanceof ServerConnectionV1)
        {
            logger_.logInfo(kMsgAssembling2013Items);
            try
            {
                // Writes to the same file whose path the out-of-memory warning reports.
                FMEConfigurationPackageFactory.toZip(configPackage_, helper_.getPackageFile());
            }
            catch (FMEConfigurationException e)
            {
                throw new FMEException(kMsgErrorAssembling2013Items, e.getMessage());
            }
        }
    }
    
    private IServerConnection getServerConnection() throws FMEException
    {
        // Created on first use by whichever method needs it first and reused afterwards.
        if (serverConnection_ == null)
        {
            serverConnection_ = ServerConnection.getConnection(this.helper_, logger_, true);
        }
        return serverConnection_;
    }
}
