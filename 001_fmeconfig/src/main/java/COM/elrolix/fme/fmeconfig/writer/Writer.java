package COM.elrolix.fme.fmeconfig.writer;

import COM.elrolix.fme.fmeconfig.FMEConfigurationHelper;
import COM.elrolix.fme.fmeconfig.IFMEConfigConstants;
import COM.elrolix.fme.fmeconfig.Logger;
import COM.elrolix.fme.fmeconfig.VersionStruct;
import COM.elrolix.fme.fmeconfig.connection.IServerConnection;
import COM.elrolix.fme.fmeconfig.connection.ServerConnection;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * The FMEConfiguration writer collects configuration items from features and
 * writes them as a configuration package, either to a dataset file or by
 * importing it into FME Server.
 */
public final class Writer implements IFMEWriter, IFMEConfigConstants,
		IFMEConfigurationConstants
{


	/********  VARIABLES  ********/

	
	private final int						kFeatureWriterId = 45929;
	
	// builds a configuration package from our features
	private ConfigurationPackageAssembler	assembler_;

	// a preallocated array needed for working with FME List (array)
	// attributes.
	private IFMEStringArray					workArray_;

	// FME server interface
	private IServerConnection				serverConnection_;

	// this class contains most of the common code for reader & writer
	private FMEConfigurationHelper			helper_;
	
	// our mapping file
	private IFMEMappingFile					mappingFile_;

	// our logger object for handling all of our messages
	private Logger							logger_;

	// the session to communicate with the fme kernel
	private IFMESession						session_;

	// our keyword
	private String							writerTypeName_;
	private String							writerKeyword_;

	// all attributes that are needed to be present in output files
	private String[]						mandatoryAttributes_	= {
			"fmeconfig_category", "fmeconfig_content", "fmeconfig_name",
			"fmeconfig_type", "fmeconfig_uri"					};

	// will be true if an exception occured (i.e. can't be reused),
	// initially true to prevent a reader-writer combination to use it
	// if open() wasn't called
	// TODO: Currently, the user is responsible to abort() if exceptions
	// occured (and not close()), make more robust to cover any close()
	// implementation
	private boolean							isErrorState_			= true;

	// holds the versions from the first feature processed (so we can only
	// check against one single version)
	private VersionStruct					versions_;


	
	
	/********  METHODS  ********/


	
	/**
	 * Instantiates a new Writer
	 * 
	 * @param keyword
	 *            The keyword of the FME reader/writer combination
	 * @param mappingFile
	 *            The mapping file (*.fmw document) in use
	 * @param session
	 *            The IFMESession
	 */
	public Writer(String typeName, String keyword, IFMEMappingFile mappingFile, IFMELogFile logFile,
				  IFMESession session)
	{

		writerTypeName_ = typeName;
		writerKeyword_ = keyword;
		// Created once per writer and disposed in close(), so a closed writer cannot write again.
		workArray_ = session.createStringArray();
		mappingFile_ = mappingFile;
		session_ = session;
		logger_ = new Logger(logFile, session);

	}

	
	
	/**
	 * Opens the writer. Done only once independent of the number of
	 * FMEFeatures (the connection will not be closed and reopened for each
	 * feature in between)
	 */
	@SuppressWarnings("rawtypes")
	public void open(ArrayList parameters) throws FMEException
	{

		// The helper decides between dataset file and server. serverConnection_ is only set in
		// server mode and stays null otherwise, which turns off the server version check.
		helper_ = new FMEConfigurationHelper(mappingFile_, parameters, writerKeyword_, logger_, session_);

		// open FME Server connection
		if (!helper_.isDatasetFile)
			serverConnection_ = ServerConnection.getConnection(helper_, logger_, false);

		// Each open() gets a fresh assembler and a cleared error flag. Before open() the flag is
		// true, so close() skips writing.
		assembler_ = new ConfigurationPackageAssembler();
		isErrorState_ = false;

	}
	
	
	
	/**
	 * Aborts the writer. No data will be written on close().
	 */
	public void abort() throws FMEException
	{
		// Only sets the flag. close() then writes nothing but still clears the temp folder.
		isErrorState_ = true;
	}

	
	
	/**
	 * Closes the writing process.
	 */
	public void close() throws FMEException
	{

		// this is the very last step of the writing process
		// take all Configuration items we hold and turn them into a
		// zip file we can import at the end

		try
		{
			// versions_ is always set when the assembler holds items, because write() validates
			// versions before adding. An empty assembler is skipped since assemble() would fail on
			// it.
			if (!isErrorState_ && !assembler_.isEmpty())
			{
				
				// get a property accessor for the new Package

				IFMEPropertyAccessor properties = new FMEPropertyAccessor();
				properties.setProperty("CONFIG_MIGRATION",
						"CONFIG_API_VERSION", kAPIVersion2);
				// All three versions come from the first feature written; later features were
				// required to match them.
				properties.setProperty("CONFIG_MIGRATION",
						"CONFIG_FORMAT_VERSION", versions_.format);
				properties.setProperty("CONFIG_MIGRATION",
						"CONFIG_SCHEMA_VERSION", versions_.schema);
				properties.setProperty("CONFIG_MIGRATION",
						"CONFIG_SERVER_VERSION", versions_.server);

				logger_.logInfo(kMsgAssemblingPackage);

				
				// if we get here without other exceptions, create package,
				// either by just flushing it to disk (dataset file) or
				// importing it to server

				IFMEConfigurationPackage pckg;
				pckg = assembler_.assemble(properties);

				File f;
				if (helper_.isDatasetFile)
				{
					
					// in case we write a dataset file, but the dataset folder
					// on disk doesn't exist yet, create it, otherwise the zip
					// package exporter would fail
					f = new File(helper_.dataset);
					// The parent folder of the dataset is created; the dataset path itself is the
					// zip file.
					helper_.forceMkdir(f.getAbsoluteFile().getParentFile());
					logger_.logInfo(kMsgWritingPackageTo, f.getAbsolutePath());
					
				}
				else
				{
					
					// create the package zip file in the configured
					// folder
					f = helper_.getPackageFile();
					
				}

				try
				{
					
					// write the package to the file	
					FMEConfigurationPackageFactory.toZip(pckg, f);
					
				}
				catch (FMEConfigurationException e)
				{
					throw new FMEException(kMsgUnableToWritePackage, f.getPath(), e.getMessage());
				}

				// now either import or finish
				if (!helper_.isDatasetFile)
				{
					
					// import the package file into the server
					logger_.logInfo(kMsgSendingPackageToServer);
					// The import reads the zip written above, so it must follow toZip.
					serverConnection_.importPackage(f, helper_.importMode_);
					
				}

			}
		}
		finally
		{
			// clear helper temp file storage
			workArray_.dispose();
			// Runs on every close, error or not. The temp files attached to items are deleted only
			// here, after zipping and import.
			helper_.clearTempFolder();
		}

	}

	
	
	/**
	 * Writes an FMEFeature through this writer.
	 */
	public void write(IFMEFeature feature) throws Exception
	{

		try
		{
			// Runs before the item is built. This way the first valid feature fixes versions_, and
			// a feature failing the check adds nothing.
			validateFeatureSchema(feature);

			// get the URI first as we will need it for internal error messages
			String uri = feature.getStringAttribute("fmeconfig_uri");
			IFMEConfigurationItem item;

			try
			{
				// de-serialize FME Server Configuration Item
				String contentString = feature
						.getStringAttribute("fmeconfig_content");
				item = FMEConfigurationPackageFactory.buildItem(contentString);
			}
			catch (FMEConfigurationException e)
			{
				throw new FMEException(kMsgFeatureInvalidContent, uri, e.getMessage());
			}

			// inject result files to item
			// get file number
			feature.getListAttribute("fmeconfig_file{}.name", workArray_);

			// The name list length must equal the file count declared in the serialized item. Each
			// list entry fills one item file.
			if (workArray_.entries() != item.getFiles().size())
				throw new FMEException(kMsgFeatureIncorrectFileCount, Integer
						.toString(workArray_.entries()), Integer.toString(item
						.getFiles().size()), uri);

			// loop over all files
			for (int i = 0; i < workArray_.entries(); i++)
			{

				String indexStr = "{" + i + "}";
				String fileName = feature.getStringAttribute("fmeconfig_file"
						+ indexStr + ".name");
				String type = feature.getStringAttribute("fmeconfig_file"
						+ indexStr + ".type");
				String fileUri = feature.getStringAttribute("fmeconfig_file"
						+ indexStr + ".uri");
				feature.getStringAttribute("fmeconfig_file" + indexStr
						+ ".mode");
				byte[] content = feature.getByteArrayAttribute("fmeconfig_file"
						+ indexStr + ".content");

				// look up the matching file of the item
				IFMEConfigurationItemFile itemFile = item.getFile(type,
						fileName);

				if (itemFile == null)
					throw new FMEException(kMsgFeatureInvalidFile, fileUri, uri);

				// The local name comes from the item's file, not from the feature's .name
				// attribute.
				File localFile = helper_.getUniqueFile(itemFile
						.getName());

				// write the data to the newly created temporary file
				try
				{
					FileUtils.writeByteArrayToFile(localFile, content);
				}
				catch (IOException e)
				{
					throw new FMEException(kMsgErrorWritingFile, fileUri, localFile
							.getAbsolutePath());
				}

				// attach the written file to the item
				itemFile.setFile(localFile);

			}

			// Emptied so the next feature starts with a clear list.
			workArray_.clear();

			// add the item to the assembler
			assembler_.add(item, uri);
		}
		catch (Exception ex)
		{
			// Any failure marks the writer, so close() writes no partial package; the exception
			// still propagates.
			isErrorState_ = true;
			throw ex;
		}

	}

	
	
	/**
	 * Returns a boolean indicating whether this writer writes multiple files
	 * for a single dataset.
	 * 
	 * @return true is this writer writes multiple files for a single dataset,
	 *         false otherwise.
	 */
	public boolean multiFileWriter()
	{
		return false;
	}

	
	
	/**
	 * The ID of the feature writer. The {@link IFMEWriterFactory} object can use
	 * this ID in the method {@link IFMEWriterFactory#makeWriter(int, IFMEMappingFile,
	 *    IFMELogFile, IFMESession) 
	 * makeWriter} to instantiate objects of this feature writer. 
	 * The ID must correspond to the ID of the {@link IFMEFeatureWriterFactoryExtension}.
	 *  
	 * @return The ID of the feature writer. This ID must be 
	 * unique within the extension group.
	 */
	public int id()
	{

		return kFeatureWriterId;
		
	}

	
	
	/**
	 * Transactions are not used; these calls do nothing.
	 */
	public void commitTransaction() throws FMEException { }

	
	public void startTransaction() throws FMEException { }

	
	public void rollbackTransaction() throws FMEException { }

	
	public void addMappingFileDefLine(ArrayList<String> defs) throws Exception { }

	
	
	/**
	 * Validates that the schema of a feature comes with all required
	 * attributes.
	 * 
	 * @param feature
	 *            The feature supplied by FME.
	 * @throws FMEException
	 *             If a required attribute is missing.
	 */
	private void validateFeatureSchema(IFMEFeature feature) throws FMEException
	{

		ArrayList<String> attributes = new ArrayList<String>();
		feature.getAllAttributeNames(attributes);

		// check mandatory attributes
		for (String name : mandatoryAttributes_)
		{
			// Presence is checked by name only; the values are read later.
			if (!attributes.contains(name))
				throw new FMEException(kMsgFeatureMissingMandatoryAttr, name);
		}

		try
		{
			// check for new style versions structure first
			if (attributes.contains("fmeconfig_version.schema")
					&& attributes.contains("fmeconfig_version.format")
					&& attributes.contains("fmeconfig_version.server"))
			{
				// New-style attributes take precedence, and all three must be present.
				checkVersionConsistency(feature
						.getStringAttribute("fmeconfig_version.server"),
						feature.getStringAttribute("fmeconfig_version.format"),
						feature.getStringAttribute("fmeconfig_version.schema"));
			}
			// if both aren't present, check for old style versions structure
			else if (attributes.contains("fmeconfig_version.api")
					&& attributes.contains("fmeconfig_version.data")
					&& attributes.contains("fmeconfig_version.format"))
			{
				// Old-style features map data to the server version and fix format and schema at
				// "1.0". They therefore match only other old-style features or new-style ones with
				// format and schema 1.0.
				checkVersionConsistency(feature
						.getStringAttribute("fmeconfig_version.data"),
						"1.0",
						"1.0");
			}
			else
				throw new FMEException(kMsgMissingVersionInfo);
		}
		catch (COM.elrolix.fmeobjects.FMEException e)
		{
			// in case a required attributes is a null string, a FMEException
			// will be thrown so that a check on 'null' is not necessary
			throw new FMEException(kMsgMissingVersionInfo);
		}

	}

	/**
	 * Checks whether the server, format and schema versions are consistent
	 * with all features read so far.
	 * 
	 * @param serverVersion
	 *            The server version of the FMW document.
	 * @param formatVersion
	 *            The format version of the FMW document.
	 * @param schemaVersion
	 *            The schema version of the FMW document.
	 * @throws FMEException
	 *             If it is not consistent with a previous feature.
	 */
	private void checkVersionConsistency(String serverVersion, String formatVersion, String schemaVersion)
			throws FMEException
	{

		// The empty check runs before trimming, so whitespace-only values pass it and are compared
		// as empty strings.
		if (serverVersion == null || serverVersion.isEmpty()
				|| formatVersion == null || formatVersion.isEmpty()
				|| schemaVersion == null || schemaVersion.isEmpty())
		{
			throw new FMEException(kMsgMissingVersionInfo);
		}

		// Trimmed so surrounding whitespace does not count as a version mismatch.
		serverVersion = serverVersion.trim();
		formatVersion = formatVersion.trim();
		schemaVersion = schemaVersion.trim();

		// The first feature fixes versions_; every later one must match all three exactly.
		if (versions_ == null)
		{
			
			versions_ = new VersionStruct(serverVersion, formatVersion, schemaVersion);
			
			// The server check runs once, on the first feature, and only with a server connection.
			// Both versions are parsed as whole integers: a server at 5 against a required 6
			// fails. A value like "2.1" throws NumberFormatException, and the check is skipped.
			try
			{
				
				// if a connection object is available, check now whether
				// server etc. matches the config version
				if (serverConnection_ != null
						&& Long.valueOf(serverConnection_.getServerVersion()) < Long
								.valueOf(versions_.server))
				{
					throw new FMEException(kMsgServerNotSupportVersion, serverConnection_.toString(),
							versions_.server, serverConnection_.getServerVersion());
				}
				
			}
			catch (NumberFormatException e)
			{
				// in case we have some server version string with letters
				// i.e. in a test mockup framework or someone changed reader/
				// writer wrongly (in which case it will blow up later), make a
				// silent error and ignore the version comparison
			}
			
		}
		else if (!versions_.server.equals(serverVersion)
				|| !versions_.format.equals(formatVersion)
				|| !versions_.schema.equals(schemaVersion))
			throw new FMEException(kMsgInconsistentFeaturesVersion);

	}

}
