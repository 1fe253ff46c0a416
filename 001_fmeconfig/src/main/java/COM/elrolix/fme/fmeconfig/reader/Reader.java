/*
 * Turns a configuration package into FME features, one item per read call, while subclasses supply
 * the package, its feature type list, the versions and the API version. The first read does all
 * setup. It checks that feature types were requested, validates their combination and rejects API
 * versions other than 1.0 and 2.0. It then fetches the package filtered to those types, flattens
 * its item tree and reads the versions. readSchema walks the feature type list the same way with
 * its own cursor, and close clears the helper's temporary folder unless an out-of-memory failure
 * marked the package to be kept.
 */
package COM.elrolix.fme.fmeconfig.reader;

import COM.elrolix.fme.fmeconfig.FMEConfigurationHelper;
import COM.elrolix.fme.fmeconfig.IFMEConfigConstants;
import COM.elrolix.fme.fmeconfig.Logger;
import COM.elrolix.fme.fmeconfig.VersionStruct;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemDependency;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemParent;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class Reader implements IReader, IFMEConfigConstants, IFMEConfigurationConstants
{
    protected Logger logger_;
    protected FMEConfigurationHelper helper_;
    
    /**
     * Requested feature types, copied from the helper. readSchema may replace this list with the
     * subclass's list when it is empty in all-schema or all-table mode.
     */
    private List<String> featureTypes_;
    /**
     * Index of the next feature type readSchema will emit.
     */
    private int featureTypeIndex_ = 0;
    
    /**
     * Non-null once read has fetched the package; read uses this to skip setup on later calls.
     */
    protected IFMEConfigurationPackage configPackage_;
    /**
     * Package items in depth-first order, parents before children; featureIndex_ points at the
     * next one to emit.
     */
    private List<IFMEConfigurationItem> featuresList_;
    private int featureIndex_ = 0;
    
    /**
     * Set when a file is too large to load, so close leaves the temporary folder and the package
     * on disk.
     */
    private boolean keepPackage_ = false;
    
    VersionStruct versions_;
    
    public Reader(FMEConfigurationHelper pluginHelper) throws FMEException
    {
        helper_ = pluginHelper;
        logger_ = helper_.getLogger();
        featureTypes_ = new ArrayList<String>(helper_.featureTypes);
    }
    
    /**
     * Clearing helper_ makes a second close do nothing, so the temp folder is cleared at most
     * once.
     */
    public void close() throws FMEException
    {
        if (helper_ != null && !keepPackage_)
        {
            helper_.clearTempFolder();
        }
        helper_ = null;
    }
    
    public IFMEFeature read(IFMEFeature feature) throws FMEException
    {
        if (configPackage_ == null)
        {
            // With no requested types, every call warns and returns null, because setup never
            // completes.
            if (featureTypes_.size() == 0)
            {
                logger_.logWarn(kMsgNoFeatureType);
                return null;
            }
            
            // Runs before any package is fetched, so a scheduling-without-repository request fails
            // without contacting the source.
            validateFeatureTypes();
            
            String apiVersion = getApiVersion();
            // A null or any other version string fails both equals checks and is rejected.
            if(!"2.0".equals(apiVersion) && !"1.0".equals(apiVersion)) // only migration API versions 1.0 and 2.0 are supported
            {
                throw new FMEException(kMsgServerVersionNotSupported);
            }
            else
            {
                // The filter passed down is the list of requested feature types.
                configPackage_ = retrieveConfigurationPackage(featureTypes_);
                featuresList_ = extractConfigurationItemList(configPackage_);
            }                
                
            versions_ = getVersions();             
            
            logger_.logInfo(kMsgReadingFeatures);
        }
        
        // Null marks the end of features, and later calls keep returning null.
        if (featureIndex_ >= featuresList_.size())
        {
            return null;
        }
        
        IFMEConfigurationItem item = featuresList_.get(featureIndex_);
        featureIndex_++;
        
        // The category is the second URI segment after one leading slash is removed. "/a/b/c"
        // becomes "a/b/c", splits into a, b, c and gives category b. A URI with fewer than two
        // segments throws ArrayIndexOutOfBoundsException.
        String uri = item.getURI();
        if (uri.startsWith("/"))
        {
            uri = uri.substring(1);
        }
        String category = uri.split("/")[1];
        
        feature.setFeatureType(category);
        
        // fme_geometry{0}
        feature.setStringAttribute("fme_geometry{0}", "fmeconfig_none");
        
        // attributes
        feature.setStringAttribute("fmeconfig_category", category);
        feature.setStringAttribute("fmeconfig_name", item.getName());
        feature.setStringAttribute("fmeconfig_type", item.getType());
        // Unlike the category, this keeps the URI exactly as the item reports it, leading slash
        // included.
        feature.setStringAttribute("fmeconfig_uri", item.getURI());
        feature.setStringAttribute("fmeconfig_version.server", versions_.server);
        feature.setStringAttribute("fmeconfig_version.schema", versions_.schema);
        feature.setStringAttribute("fmeconfig_version.format", versions_.format);
        feature.setStringAttribute("fmeconfig_content", FMEConfigurationPackageFactory.serializeItemOnly(item));
        
        // dependencies
        int i = 0;
        // Dependencies become list attributes numbered from zero; for example, the second one sets
        // fmeconfig_dependency{1}.uri and fmeconfig_dependency{1}.type.
        for (IFMEConfigurationItemDependency dependency : item.getDependencies())
        {
            String indexStr = "{" + i + "}";
            String dependencyURILabel = "fmeconfig_dependency" + indexStr + ".uri";
            String dependencyTypeLabel = "fmeconfig_dependency" + indexStr + ".type";
            feature.setStringAttribute(dependencyURILabel, dependency.getURI());
            feature.setStringAttribute(dependencyTypeLabel, dependency.getType().toString());
            i++;
        }
        
        // files
        i = 0;
        // Files use the same numbering with a reset counter. Each file is read whole into a byte
        // array, so memory use grows with file size, and mode is always memory.
        for (IFMEConfigurationItemFile itemFile : item.getFiles())
        {
            File file = itemFile.getFile();
            String indexStr = "{" + i + "}";
            String nameLabel = "fmeconfig_file" + indexStr + ".name";
            String typeLabel = "fmeconfig_file" + indexStr + ".type";
            String uriLabel = "fmeconfig_file" + indexStr + ".uri";
            String contentLabel = "fmeconfig_file" + indexStr + ".content";
            String modeLabel = "fmeconfig_file" + indexStr + ".mode";
            byte[] fileContent;
            try
            {
                fileContent = FileUtils.readFileToByteArray(file);
            }
            catch (IOException e)
            {
                // An unreadable file is reported with its item URI and the absolute path where it
                // was expected.
                throw new FMEException(kMsgItemFileMissingFromPackage, itemFile.getURI(), file.getAbsolutePath());
            }
            catch (OutOfMemoryError e)
            {
                // keep the package on disk so it can be imported manually
                keepPackage_ = true;
                // Order matters here. keepPackage_ is set first so close keeps the temp folder,
                // the warning names the file and package path, bundlePackage lets a subclass write
                // the package, and then the read fails.
                logger_.logWarn(kMsgReaderOutOfMemory, file.getName(), helper_.getPackageFile().getAbsolutePath());
                bundlePackage();
                throw new FMEException(kMsgErrorCreatingFeature, item.getURI());
            }
            feature.setByteArrayAttribute(contentLabel, fileContent);
            feature.setStringAttribute(nameLabel, itemFile.getName());
            feature.setStringAttribute(uriLabel, itemFile.getURI());
            feature.setStringAttribute(typeLabel, itemFile.getType());
            feature.setStringAttribute(modeLabel, "memory");
            i++;
        }
        
        return feature;
    }

    public IFMEFeature readSchema(IFMEFeature schemaFeature) throws FMEException
    {
        // For an empty list, nothing is emitted outside all-schema and all-table mode; in either
        // mode the subclass supplies the full list.
        if (featureTypes_.size() == 0)
        {
            if (!helper_.allSchemaMode && !helper_.allTableMode)
            {
                logger_.logWarn(kMsgNoFeatureType);
                return null;
            }
            featureTypes_ = retrieveFeatureTypes();
        }
        // One schema feature per type per call, then null after the last type.
        if (featureTypeIndex_ >= featureTypes_.size())
        {
            return null;
        }
        
        // fme_geometry
        schemaFeature.setSequencedAttribute("fme_geometry{0}", "fmeconfig_none");
        
        // fme_feature_type
        schemaFeature.setFeatureType(featureTypes_.get(featureTypeIndex_));
        
        featureTypeIndex_++;
        return schemaFeature;
    }

    private List<IFMEConfigurationItem> extractConfigurationItemList(IFMEConfigurationPackage configPackage)
    {
        List<IFMEConfigurationItem> items = new ArrayList<IFMEConfigurationItem>();
        getItemsRecursive(items, configPackage);
        return items;
    }
    
    private void getItemsRecursive(List<IFMEConfigurationItem> items, IFMEConfigurationItemParent parent)
    {
        // Depth-first pre-order: each named item is added before its children. An item with a null
        // or empty name is skipped along with its whole subtree, since recursion happens only for
        // named items.
        for (IFMEConfigurationItem item : parent.getItems())
        {
            // skip items without a name
            if (item.getName() != null && !item.getName().isEmpty())
            {
                items.add(item);
                getItemsRecursive(items, item);
            }
        }
    }
    
    /**
     * Called from read only on the out-of-memory path.
     */
    protected void bundlePackage() throws FMEException
    {
        // does nothing by default; subclasses may bundle the package to disk
    }
    
    protected void validateFeatureTypes() throws FMEException
    {
        // Scheduling is rejected unless repository is requested too; every other combination
        // passes.
        if (featureTypes_.contains("scheduling") && !featureTypes_.contains("repository"))
        {
            throw new FMEException(kMsgScheduleRepositoryError);
        }
    }
    
    /**
     * Called once during read setup, with the requested feature types as contentFilter.
     */
    abstract IFMEConfigurationPackage retrieveConfigurationPackage(List<String> contentFilter) throws FMEException;
    /**
     * Called from readSchema only when no feature types were requested and all-schema or all-table
     * mode is on.
     */
    abstract List<String> retrieveFeatureTypes() throws FMEException;
    /**
     * Called once, after the package is fetched.
     */
    abstract VersionStruct getVersions() throws FMEException;
    /**
     * Called before the package is fetched; the result must be 1.0 or 2.0.
     */
    abstract String getApiVersion() throws FMEException;
}
