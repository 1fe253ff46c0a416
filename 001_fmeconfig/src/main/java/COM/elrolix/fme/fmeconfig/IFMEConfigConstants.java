/*
 * Gathers constants shared by the configuration reader and writer as interface fields, which Java
 * makes implicitly public, static and final: integer message numbers for the FME log and
 * exceptions, version strings, category, file-mode and dependency names, the package file name,
 * feature attribute names, and encoding and MIME type names. Classes such as
 * FMEConfigurationHelper implement the interface so they can use these names unqualified.
 */
package COM.elrolix.fme.fmeconfig;

/**
 * Constants used by FME Server Configuration 
 */
public interface IFMEConfigConstants {

	/**
	 * Message numbers go to Logger's log methods or to FMEException along with string values;
	 * Logger forwards each number and its values to the FME log file unchanged. The numbers run
	 * from 926250 upward, and no name here takes 926264 to 926268.
	 */
	int kMsgServerNotAccessible = 926250;
	int kMsgServerError = 926251;
	int kMsgServerUnauthorized = 926252;
	int kMsgServerUnableReceiveResponse = 926253;
	int kMsgServerInvalidXMLReceived = 926254;
	int kMsgConnectingToServerInfo = 926255;
	int kMsgServerVersionNotSupported = 926256;
	int kMsgUTF8EncodingNotSupported = 926257;
	int kMsgSSLCertificateUnverified = 926258;
	int kMsgInvalidURLFormat = 926259;
	/**
	 * FMEConfigurationHelper.forceMkdir throws this in an FMEException, with the directory path
	 * and the IO error text as values.
	 */
	int kMsgUnableCreateTempFolder = 926260;
	/**
	 * clearTempFolder logs this as a warning, with the folder path and the error text, when
	 * deleting the folder fails, and then returns normally.
	 */
	int kMsgUnableClearTempFolder = 926261;
	
	int kMsgErrorAssembling2013Items = 926262;
	int kMsgErrorCreatingFeature = 926263;
	
	int kMsgWritingPackageTo = 926269;
	int kMsgFeatureMissingMandatoryAttr = 926270;
	int kMsgFeatureIncorrectFileCount = 926271;
	int kMsgFeatureInvalidFile = 926272;
	int kMsgFeatureInvalidContent = 926273;
	int kMsgErrorWritingFile = 926274;
	int kMsgItemParentMissing = 926275;
	int kMsgErrorExtractingParentURL = 926276;
	int kMsgAssemblingPackage = 926277;
	int kMsgSendingPackageToServer = 926278;
	
	int kMsgUnableToWritePackage = 926279;
	int kMsgRetrievingPackage = 926280;
	int kMsgReadingFeatures = 926281;
	int kMsgScheduleRepositoryError = 926282;
	int kMsgServiceRepositoryWarning = 926283;
	int kMsgNoFeatureType = 926284;
	int kMsgItemFileMissingFromPackage = 926285;
	int kMsgUnableToOpenPackage = 926286;
	int kMsgUnableToReadPackage = 926287;
	int kMsgReaderOutOfMemory = 926288;
	int kMsgAssembling2013Items = 926289;
	
	int kMsgMissingVersionInfo = 926290;
	int kMsgInconsistentFeaturesVersion = 926291;
	int kMsgServerNotSupportVersion = 926292;
	int kMsgServer2013NotSupported = 926293;
	
	
	String kFormatVersion = "1.0"; //$NON-NLS-1$
	String kAPIVersion = "1.0"; //$NON-NLS-1$
	String kAPIVersion2 = "2.0"; //$NON-NLS-1$
	String kAPIVersion3 = "3.0"; //$NON-NLS-1$
	
	String kCategoryRepository = "repository"; //$NON-NLS-1$
	String kCategoryScheduling = "scheduling"; //$NON-NLS-1$
	String kCategoryService = "service"; //$NON-NLS-1$
	
	String kFileModeMemory = "memory"; //$NON-NLS-1$
	String kFileModeReference = "reference"; //$NON-NLS-1$
	
	String kDependencyTypeStrong = "strong"; //$NON-NLS-1$
	String kDependencyTypeWeak = "weak"; //$NON-NLS-1$
	
	/**
	 * FMEConfigurationHelper.getPackageFile places a file with this name in the temp folder; its
	 * .fsconfig ending is also the ending the helper checks to set isDatasetFile.
	 */
	String kConfigPackageName = "ServerConfigPackage.fsconfig"; //$NON-NLS-1$
	
	/**
	 * Holds a {0} placeholder, so it is a pattern to fill in rather than a finished attribute
	 * name.
	 */
	String kFeatAttrGeometry = "fme_geometry{0}"; //$NON-NLS-1$
	
	String kFeatAttrVersionData = "fmeconfig_version.data"; //$NON-NLS-1$
	String kFeatAttrVersionApi = "fmeconfig_version.api"; //$NON-NLS-1$
	String kFeatAttrVersionSchema = "fmeconfig_version.schema"; //$NON-NLS-1$
	String kFeatAttrVersionServer = "fmeconfig_version.server"; //$NON-NLS-1$
	String kFeatAttrVersionFormat = "fmeconfig_version.format"; //$NON-NLS-1$

	String kFeatAttrCategory = "fmeconfig_category"; //$NON-NLS-1$
	String kFeatAttrType = "fmeconfig_type"; //$NON-NLS-1$
	String kFeatAttrName = "fmeconfig_name"; //$NON-NLS-1$
	String kFeatAttrUri = "fmeconfig_uri"; //$NON-NLS-1$
	String kFeatAttrContent = "fmeconfig_content"; //$NON-NLS-1$
	String kFeatAttrDependency = "fmeconfig_dependency"; //$NON-NLS-1$
	String kFeatAttrFile = "fmeconfig_file"; //$NON-NLS-1$

	/**
	 * These begin with a dot, in the same dotted style as the fmeconfig_version names above.
	 */
	String kFeatAttrNameSuffix = ".name"; //$NON-NLS-1$
	String kFeatAttrTypeSuffix = ".type"; //$NON-NLS-1$
	String kFeatAttrContentSuffix = ".content"; //$NON-NLS-1$
	String kFeatAttrURISuffix = ".uri"; //$NON-NLS-1$
	String kFeatAttrModeSuffix = ".mode"; //$NON-NLS-1$

	String kFeatGeometryNone = "fmeconfig_none"; //$NON-NLS-1$

	String kUTF8Encoding = "UTF-8"; //$NON-NLS-1$
	String kMimeZip = "application/zip"; //$NON-NLS-1$
	String kMimeXml = "application/xml"; //$NON-NLS-1$
}
