package COM.elrolix.fme.fmeconfig;

import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Utilities for FME Server Configuration Reader/Writer.
 */
public class FMEConfigurationHelper implements IFMEConfigConstants{

	private static final String kKeyUsername = "_USERNAME"; //$NON-NLS-1$
	private static final String kKeyPassword = "_PASSWORD"; //$NON-NLS-1$
	private static final String kKeyVerifySSL = "_VERIFY_SSL_CERTIFICATES"; //$NON-NLS-1$
	private static final String kKeyImportMode = "_IMPORT_MODE"; //$NON-NLS-1$
	private static final String kKeyAllSchemas = "_RETRIEVE_ALL_SCHEMAS"; //$NON-NLS-1$
	private static final String kKeyAllTables = "_RETRIEVE_ALL_TABLE_NAMES"; //$NON-NLS-1$
	private static final String kKeyIDs = "_IDs"; //$NON-NLS-1$
	private static final String kKeyFeatureTypes = "_FEATURE_TYPES"; //$NON-NLS-1$
	private static final String kKeyID = "+ID"; //$NON-NLS-1$
	private static final String kKeyTableList = "TABLELIST"; //$NON-NLS-1$
	
	private static final String kYes = "YES"; //$NON-NLS-1$
	private static final String kTrue = "TRUE"; //$NON-NLS-1$
	
	private static final String kFMETemp = "FME_TEMP"; //$NON-NLS-1$
	private static final String kJavaTemp = "java.io.tmpdir"; //$NON-NLS-1$
	
	public boolean allSchemaMode;
	public boolean allTableMode;
	public String user;
	public String password;
	public boolean verifySSL;
	public String dataset;
	public boolean isDatasetFile;
	public Set<String> featureTypes = new HashSet<String>();
	public String importMode_;
	
	private File tempFolder_; // Temporary folder files extracted to
	private int fileCount_; // File number counter used when creating/writing files in tempFolder_ (to avoid same name/overwriting)
	private Logger logger_; // Logger wrapper for logging messages to FME logfile
	
	public FMEConfigurationHelper(IFMEMappingFile mappingFile, ArrayList datasetParams, String formatKeyword,
			Logger logger, IFMESession session) {
		logger_ = logger;		
		password = tryGetString(mappingFile, kKeyPassword);
		user = tryGetString(mappingFile, kKeyUsername);
		allSchemaMode = tryGetBoolean(mappingFile, kKeyAllSchemas);
		allTableMode = tryGetBoolean(mappingFile, kKeyAllTables);
		verifySSL = tryGetBoolean(mappingFile, kKeyVerifySSL);
		importMode_= tryGetString(mappingFile, kKeyImportMode);

		// IDs and feature types from the mapping file are merged into one set, so duplicates
		// collapse. A missing key adds nothing.
		featureTypes.addAll(tryGetStringList(mappingFile, kKeyIDs));
		featureTypes.addAll(tryGetStringList(mappingFile, kKeyFeatureTypes));
		
		if (datasetParams != null && datasetParams.size()>0) { 
			dataset = (String)datasetParams.get(0); //first parameter is the dataset
			// Element 0 is the dataset, and key/value pairs fill the rest so the last pair ends at
			// the final index. With size 5 the pairs are (1,2),(3,4). With size 6 they are
			// (2,3),(4,5), and element 1 is skipped.
			int optionsOffset = 0 == datasetParams.size()%2 ? 2 : 1;				
			for (int i = optionsOffset; i < datasetParams.size(); i+=2) {
				String key = (String) datasetParams.get(i);
				String value = (String) datasetParams.get(i + 1);
				if (kKeyID.equals(key)) {
					featureTypes.add(value);
				}
				else if (kKeyUsername.equals(key)) {
					user = value;
				}
				else if (kKeyPassword.equals(key)) {
					// Only the dataset-parameter password is decoded through the session. The
					// mapping-file password is kept exactly as fetched.
					password = session.decodeFromFMEParsableText(value);
				}
				else if (kKeyVerifySSL.equals(key)) {
					verifySSL = isTrue(value);
				}
				else if (kKeyImportMode.equals(key)) {
					// Only this source is upper-cased. A mapping-file import mode is kept as
					// fetched.
					importMode_ = value.toUpperCase();
				}

				else if (kKeyTableList.equals(key)) {
					// The list is space-separated. Consecutive spaces yield empty strings, which
					// end up in the set.
					Collections.addAll(featureTypes, value.split(" ")); //$NON-NLS-1$
				}
			}
		}

		// Only a name ending in lower-case ".fsconfig" counts as a file, and a null dataset never
		// does.
		isDatasetFile = dataset != null && dataset.endsWith(".fsconfig"); //$NON-NLS-1$

		Iterator<ArrayList<String>> defLines = mappingFile.fetchDefLines();
		while (defLines.hasNext()) { 
			ArrayList<String> defLine = defLines.next();
			// Element 1 of each DEF line is added as a feature type on top of every earlier
			// source.
			featureTypes.add(defLine.get(1));
		}				

		// Default the import mode to insert
		if (importMode_ == null) {
			importMode_ = "INSERT"; //$NON-NLS-1$
		}
		tempFolder_ = new File(generateTempFolderPath(formatKeyword));
	}
	
	public Logger getLogger() { return logger_;	}

	private static String generateTempFolderPath(String formatKeyword) {
		String basepath = System.getenv(kFMETemp);
		if (basepath == null)
			basepath = System.getProperty(kJavaTemp);
		// FME_TEMP wins over java.io.tmpdir. The millisecond suffix separates runs, but two
		// helpers with the same keyword created in the same millisecond share one folder.
		return basepath + File.separator + formatKeyword + "_" + System.currentTimeMillis(); //$NON-NLS-1$
	}
	
	private static String tryGetString(IFMEMappingFile mappingFile, String key) {
	    try {
	    	return mappingFile.fetchString(key);
	    } catch (Exception e) {
	    	// A failing lookup means "unset", so values from dataset parameters can still apply
	    	// afterwards.
	    	return null;
	    }		
	}

	private static boolean tryGetBoolean(IFMEMappingFile mappingFile, String key) {
	    try {
	    	String value = mappingFile.fetchString(key);
	    	return isTrue(value);		    		
	    } catch (Exception e) {
	    	return false;
	    }		
	}

	private static boolean isTrue(String value) {
		// Matches "yes" or "true" in any case. Anything else, including "1", is false.
		return 0 == kYes.compareToIgnoreCase(value) || 0 == kTrue.compareToIgnoreCase(value);
	}
	
	@SuppressWarnings("unchecked")
	private static List<String> tryGetStringList(IFMEMappingFile mappingFile, String key) {
		try {
			List<String> list = mappingFile.fetchStringArray(key);
			// The first fetched entry is dropped. An empty or failing fetch is caught and gives an
			// empty list.
			list.remove(0);
			return list;
		} catch (Exception e) {
			return new ArrayList<String>(0);
		}		    		
	}
	
	/********************/
	/*  File management */
	/********************/

	/**
	 * Returns the temporary folder that files are extracted to, creating it if needed.
	 * 
	 * @return Folder files are copied to
	 */
	public File getTempFolder() throws FMEException {
		// The folder is created lazily, so no directory appears until a file is first requested.
		if (!tempFolder_.exists()) {
			forceMkdir(tempFolder_);
		}
		return tempFolder_;
	}

	/**
	 * Create a directory if it doesn't exist.
	 * 
	 * @param dir
	 *            directory to create
	 * @throws FMEException
	 *             thrown if the directory could not be created
	 */
	public void forceMkdir(File dir) throws FMEException {
		try {
			FileUtils.forceMkdir(dir);
		} catch (IOException e) {
			throw new FMEException(kMsgUnableCreateTempFolder,
					dir.getAbsolutePath(), e.getMessage());
		}
	}

	/**
	 * Clears the temporary folder of extracted files if it exists. Logs a
	 * warning if it cannot be deleted.
	 */
	public void clearTempFolder() throws FMEException {
		if (tempFolder_.exists()) {
			try {
				FileUtils.deleteDirectory(tempFolder_);
			} catch (IOException e) {
				// A failed delete is only logged as a warning and is never thrown.
				logger_.logWarn(kMsgUnableClearTempFolder, tempFolder_.getAbsolutePath(), e.getMessage());
			}
		}
	}

	/**
	 * Returns the package file ServerConfigPackage.fsconfig in the temp folder.
	 * 
	 * @return File writing entity to
	 * @throws FMEException if temp folder cannot be created
	 */
	public File getPackageFile() throws FMEException {
		return new File(getTempFolder() + File.separator + kConfigPackageName);
	}
	
    /**
     * Create a file in the temporary folder with a uniquely generated filename 
	 * based on the input to this method.
     * 
     * @param filename logical name of file
     * @return File writing entity to
     * @throws FMEException if temp folder cannot be created
     */
	public File getUniqueFile(String filename) throws FMEException {
		// The counter prefix keeps names distinct within this helper, e.g. "a.xml" becomes
		// "0_a.xml", then "1_a.xml".
		return new File(getTempFolder() + File.separator + fileCount_++ + "_" + filename); //$NON-NLS-1$
	}
}
