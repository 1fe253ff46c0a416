/*
 * Reads configuration items from a package file on disk, named by the helper's dataset. The zip is
 * unpacked into the helper's temporary folder the first time any method needs it. It is then kept
 * in pkg_, so package retrieval, version lookup and API version lookup share one load. Feature
 * types for schema mode come from the file's filter through extractFilter, not from pkg_.
 */
package COM.elrolix.fme.fmeconfig.reader;

import COM.elrolix.fme.fmeconfig.FMEConfigurationHelper;
import COM.elrolix.fme.fmeconfig.VersionStruct;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

import java.io.File;
import java.util.List;

public class FileReader extends Reader
{
    /**
     * Loaded package, null until getPackage first succeeds.
     */
    IFMEConfigurationPackage pkg_;
    
    public FileReader(FMEConfigurationHelper pluginHelper) throws FMEException
    {
        super(pluginHelper);
    }

    @Override
    protected IFMEConfigurationPackage retrieveConfigurationPackage(List<String> contentFilter) throws FMEException
    {
        // Trims the loaded package in place. Top-level items whose names are not in contentFilter
        // are removed, so later calls see only the trimmed package.
        IFMEConfigurationPackage pkg = getPackage();
        for (IFMEConfigurationItem item : pkg.getItems())
        {
            if (!contentFilter.contains(item.getName()))
            {
                pkg.removeItem(item);
            }
        }
        return pkg;
    }

    @Override
    VersionStruct getVersions() throws FMEException
    {
        IFMEPropertyAccessor accessor = getPackage().getProperties();
        // All three values come from the CONFIG_MIGRATION section of the package properties, in
        // the server, format, schema order the constructor takes.
        return new VersionStruct(accessor.getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION"), 
                accessor.getProperty("CONFIG_MIGRATION", "CONFIG_FORMAT_VERSION"), 
                accessor.getProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION"));
    }

    @Override
    String getApiVersion() throws FMEException
    {
        IFMEPropertyAccessor accessor = getPackage().getProperties();
        return accessor.getProperty("CONFIG_MIGRATION", "CONFIG_API_VERSION");
    }

    @Override
    protected List<String> retrieveFeatureTypes() throws FMEException
    {
        try
        {
            return FMEConfigurationPackageFactory.extractFilter(new File(helper_.dataset));
        }
        catch (FMEConfigurationException e)
        {
            // Failures are rewrapped with the dataset path as %0 and the cause's message as %1.
            throw new FMEException(kMsgUnableToReadPackage, helper_.dataset, e.getMessage());
        }
    }
    
    private IFMEConfigurationPackage getPackage() throws FMEException
    {
        // If loading throws, pkg_ stays null and the next call tries again.
        if (pkg_ == null)
        {
            try
            {
                pkg_ = FMEConfigurationPackageFactory.fromZip(new File(helper_.dataset), helper_.getTempFolder().toString());
            }
            catch (FMEConfigurationException e)
            {
                throw new FMEException(kMsgUnableToReadPackage, helper_.dataset, e.getMessage());
            }
        }
        return pkg_;
    }
}
