/*
 * Runs one Dropbox operation per incoming feature: download, upload, delete or list, chosen by the
 * OPERATION_TYPE clause. Per-feature settings come from a semicolon-separated PARAMETER_SETUP
 * value, and the access token comes from a named connection. Delete and list finish inside the
 * call and output at once. Uploads and downloads go to helper tasks on two fixed thread pools;
 * each helper is given a result queue, and the factory later takes finished helpers from it. Maps
 * from each helper to its feature and result attribute names let process drain finished work a
 * little at a time, and close drains the rest. Successes go to OUTPUT; failures get the error
 * attribute and go to REJECTED.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.plugin.dropbox.Dropbox;
import COM.elrolix.fmeserver.plugin.dropbox.FMEDropboxException;
import COM.elrolix.fmeserver.plugin.dropbox.IDropboxClient;
import COM.elrolix.fmeserver.plugin.dropbox.IFMEDropboxGeneralConstants;
import COM.elrolix.fmewebservices.FMENamedConnectionEnv;
import COM.elrolix.fmewebservices.FMENamedConnectionUtils;
import COM.elrolix.fmewebservices.IFMENamedConnection;
import COM.elrolix.fmewebservices.IFMENamedConnectionManager;
import COM.elrolix.fmewebservices.IFMEOAuthV2Connection;
import COM.elrolix.utility.AwsNetworkProxyHelper;
import COM.elrolix.utility.DesktopLogger;
import COM.elrolix.utility.WWJDParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * process overwrites the per-feature fields below on every call, so anything an asynchronous
 * helper needs at output time must be captured per helper when it is submitted rather than read
 * back from these fields.
 */
public class DropboxFactory implements IFMEFactory, IDropboxFactoryConstants, IFMEDropboxGeneralConstants {
    private IFMEFactoryBridge bridge_ = null;

    private IFMESession session_ = null;

    private IFMELogFile logFile_ = null;

    /**
     * A new client is built for every feature. Reassigning this field does not change the
     * reference already handed to a submitted helper.
     */
    private IDropboxClient client_ = null;

    /**
     * Built once in initialize and shared by every client. Null when the session has no http_proxy
     * entry or its URL cannot be parsed.
     */
    private IFMEProxyConfig proxy_ = null;

    /**
     * fetchFeatureParameters does not reset this field. It is only replaced when a feature has a
     * NAMED_CONNECTION value, so a feature without one reuses the previous token.
     */
    private String accessToken_ = "";
    /**
     * operationType_ and errorAttribute_ come from clauses and stay fixed. Every other string
     * field here is cleared and refilled from each feature's parameters.
     */
    private String operationType_ = "";
    private String sourceType_ = "";
    private String sourceFile_ = "";
    private String sourceFolder_ = "";
    private String uploadAttributeFilename_ = "";
    private String uploadDestinationPath_ = "";
    private String dataTarget_ = "";
    private String targetFile_ = "";
    private String targetAttribute_ = "";
    private String downloadPath_ = "";
    private String pathToDelete_ = "";
    private String deleteCountAttribute_ = "";
    private String errorAttribute_ = "";
    private String urlAttribute_ = "";
    private String directUrlAttribute_ = "";
    private String listPath_ = "";
    private String nameAttribute_ = "";
    private String pathAttribute_ = "";
    private String sizeAttribute_ = "";
    private String revisionAttribute_ = "";
    private String modifiedAttribute_ = "";
    private String typeAttribute_ = "";
    private String downloadTargetFolder_ = "";
    /**
     * fetchFeatureParameters resets this to false before each feature, so true is only the value
     * before the first feature.
     */
    private boolean includeSubfolders_ = true;
    /**
     * Null unless the DATA_TO_UPLOAD parameter produced bytes for the current feature.
     */
    private byte[] uploadData_ = null;

    private DesktopLogger logger_ = null;

    /**
     * Both executors are created in initialize, so process must not run before initialize.
     */
    private ExecutorService uploadExecutor_ = null;

    private ExecutorService downloadExecutor_ = null;

    /**
     * Finished helpers arrive here. take blocks until one is available, which is why process peeks
     * first.
     */
    private BlockingQueue<DropboxUploadHelper> uploadQueue_ = new LinkedBlockingQueue<>();
    private BlockingQueue<DropboxDownloadHelper> downloadQueue_ = new LinkedBlockingQueue<>();

    /**
     * Each submitted helper maps to the feature it will emit. The size is the count of work not
     * yet output, which close relies on. These maps are only touched by the factory's own methods,
     * never passed to helpers.
     */
    private final Map<DropboxUploadHelper, IFMEFeature> uploadsInProgress_ = new HashMap<>();
    private final Map<DropboxDownloadHelper, IFMEFeature> downloadsInProgress_ = new HashMap<>();

    /**
     * The result attribute names of each helper's feature, taken when it is submitted: the fields
     * hold those of the latest feature by the time a helper's result is output.
     */
    private final Map<DropboxUploadHelper, String[]> uploadUrlAttributes_ = new HashMap<>();
    /**
     * Holds an entry only for attribute downloads; file and folder downloads never add one.
     */
    private final Map<DropboxDownloadHelper, String> downloadTargetAttributes_ = new HashMap<>();

    /**
     * Twelve entries, handed to the DesktopLogger built in initialize.
     */
    private static final Map<Integer, Integer> msgKeyMap_;

    static {
        final Map<Integer, Integer> map = new HashMap<>();
        map.put(5, 930661);
        map.put(3, 930659);
        map.put(2, 930658);
        map.put(4, 930660);
        map.put(6, 930657);
        map.put(7, 930654);
        map.put(8, 930662);
        map.put(9, 930663);
        map.put(10, 930664);
        map.put(11, 930665);
        map.put(12, 930666);
        map.put(13, 930667);
        msgKeyMap_ = map;
    }

    /**
     * Only stores the bridge; the logger, executors and proxy are created in initialize.
     */
    public DropboxFactory(final IFMEFactoryBridge bridge) {
        bridge_ = bridge;
    }

    @Override
    public void initialize(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session) throws Exception {
        session_ = session;
        logFile_ = logFile;

        // Every message lookup and processClause's error path use this logger.
        logger_ = new DesktopLogger(logFile_, msgKeyMap_);

        // processClause accepts exactly these two keywords.
        final ArrayList<String> keywords = new ArrayList<>();
        keywords.add("OPERATION_TYPE");
        keywords.add("ERROR_ATTRIBUTE");
        bridge_.setKeywords(keywords);

        // Both are read per feature with getKeywordValue in fetchFeatureParameters.
        final ArrayList<String> valueKeywords = new ArrayList<>();
        valueKeywords.add("NAMED_CONNECTION");
        valueKeywords.add("PARAMETER_SETUP");
        bridge_.setValueKeywords(valueKeywords);

        final ArrayList<String> outputTags = new ArrayList<>();
        outputTags.add("OUTPUT");
        outputTags.add("REJECTED");
        bridge_.setOutputTags(outputTags);

        // Ten workers per pool, so at most ten uploads and ten downloads run at once. Further
        // tasks wait inside each executor.
        final int maxWorkers = 10;
        uploadExecutor_ = Executors.newFixedThreadPool(maxWorkers);
        downloadExecutor_ = Executors.newFixedThreadPool(maxWorkers);

        proxy_ = retrieveProxySettings();
    }

    @Override
    public void processClause(final ArrayList<String> factoryClause) throws Exception {
        // A clause is a key plus exactly one value. For example, [OPERATION_TYPE, Upload] sets the
        // operation, while [OPERATION_TYPE] alone or any other key throws, with message 930650
        // formatted with the key.
        final String key = factoryClause.get(0);

        if (key.equals("OPERATION_TYPE") && factoryClause.size() == 2) {
            operationType_ = factoryClause.get(1);
        }
        else if (key.equals("ERROR_ATTRIBUTE") && factoryClause.size() == 2) {
            errorAttribute_ = factoryClause.get(1);
        }
        else {
            final String errorMsg = logger_.getMessage(930650, new Object[]{key});
            throw new Exception(errorMsg);
        }
    }

    /**
     * Does nothing, so helpers already submitted are neither cancelled nor drained here.
     */
    @Override
    public void abort() {
    }

    @Override
    public void close() throws Exception {
        // Each iteration blocks on take for one finished helper and removes it from the map. The
        // loop ends only after every submitted helper has reached its queue and been output or
        // rejected.
        while (uploadsInProgress_.size() > 0) {
            outputFromUploadQueue();
        }

        while (downloadsInProgress_.size() > 0) {
            outputFromDownloadQueue();
        }

        // The executors are shut down only after both queues are drained. Long.MAX_VALUE seconds
        // makes the wait effectively unbounded.
        shutdownUploadExecutor();
        shutdownDownloadExecutor();

        logger_.inform(930651);
    }

    private void shutdownUploadExecutor() throws Exception {
        uploadExecutor_.shutdown();
        uploadExecutor_.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
    }

    private void shutdownDownloadExecutor() throws Exception {
        downloadExecutor_.shutdown();
        downloadExecutor_.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
    }

    private void outputFromUploadQueue() throws Exception {
        // Blocks if no helper has finished. process only calls this after peek shows an entry, but
        // close calls it unconditionally.
        final DropboxUploadHelper helper = uploadQueue_.take();
        if (!helper.uploadFailed()) {
            outputUpload(helper);
        }
        else {
            rejectUpload(helper);
        }
        // Both entries are removed after output so the map size counts only pending work.
        uploadsInProgress_.remove(helper);
        uploadUrlAttributes_.remove(helper);
    }

    private void outputFromDownloadQueue() throws Exception {
        final DropboxDownloadHelper helper = downloadQueue_.take();
        if (!helper.failed()) {
            outputDownload(helper);
        }
        else {
            rejectDownload(helper);
        }
        downloadsInProgress_.remove(helper);
        downloadTargetAttributes_.remove(helper);
    }

    private void rejectUpload(final DropboxUploadHelper helper) throws Exception {
        final IFMEFeature feature = uploadsInProgress_.get(helper);
        rejectWithError(feature, helper.getException());
    }

    private void outputUpload(final DropboxUploadHelper helper) throws Exception {
        final IFMEFeature feature = uploadsInProgress_.get(helper);
        final String[] urlAttributes = uploadUrlAttributes_.get(helper);
        // An empty name skips that attribute. The names come from the helper's snapshot, not from
        // urlAttribute_, which may already hold a later feature's value.
        if (!urlAttributes[0].isEmpty()) {
            feature.setStringAttribute(urlAttributes[0], helper.getURL());
        }
        if (!urlAttributes[1].isEmpty()) {
            feature.setStringAttribute(urlAttributes[1], helper.getDirectURL());
        }
        bridge_.outputFeature("OUTPUT", feature);
    }

    private void rejectDownload(final DropboxDownloadHelper helper) throws Exception {
        final IFMEFeature feature = downloadsInProgress_.get(helper);
        rejectWithError(feature, helper.getException());
    }

    private void outputDownload(final DropboxDownloadHelper helper) throws Exception {
        final IFMEFeature feature = downloadsInProgress_.get(helper);
        // When the helper yields no bytes, the feature still goes to OUTPUT without the attribute.
        // The attribute name is looked up per helper because targetAttribute_ may have changed
        // since submission.
        final byte[] bytes = helper.getByteArray();
        if (bytes != null) {
            feature.setByteArrayAttribute(downloadTargetAttributes_.get(helper), helper.getByteArray());
        }
        bridge_.outputFeature("OUTPUT", feature);
    }

    /**
     * Picks the log text. A bad request wraps the exception text in message 930676, unauthorized
     * uses 930677, and anything else logs the exception's own localized text. The log line goes
     * out at level 2. The feature's error attribute receives the exception's localized text in
     * every case.
     */
    private void rejectWithError(final IFMEFeature feature, final Exception e) throws Exception {
        String message = e.getLocalizedMessage();
        if (e instanceof FMEDropboxException) {
            final FMEDropboxException de = (FMEDropboxException) e;
            if (de.isBadRequest()) {
                message = logger_.getMessage(930676, new Object[]{de.getLocalizedMessage()});
            }
            else if (de.isUnauthorized()) {
                message = logger_.getMessage(930677);
            }
        }
        logFile_.logMessageString(message, 2);
        rejectWithError(feature, e.getLocalizedMessage());
    }

    /**
     * A null message becomes the fallback text 930672, so the error attribute is always set before
     * the feature goes to REJECTED.
     */
    private void rejectWithError(final IFMEFeature feature, final String errorMessage) throws Exception {
        if (errorMessage == null) {
            final String msg = logger_.getMessage(930672);
            feature.setStringAttribute(errorAttribute_, msg);
        }
        else {
            feature.setStringAttribute(errorAttribute_, errorMessage);
        }
        bridge_.outputFeature("REJECTED", feature);
    }

    /**
     * Builds a proxy config from the session's network proxy property.
     */
    private IFMEProxyConfig retrieveProxySettings() throws FMEException {
        // The proxy comes from the session property. Only its http_proxy entry is used.
        final Map<String, String> map = AwsNetworkProxyHelper.getSessionPropertyToMap(session_, "fme_session_prop_network_proxy");

        boolean hasHttpProxy = map.containsKey("http_proxy");

        if(!hasHttpProxy){
            return null;
        }

        try {
            final URL url = new URL(map.getOrDefault("http_proxy", ""));
            final Optional<String[]> userInfo = Optional.ofNullable(url.getUserInfo()).map(it -> it.split(":")).filter(it -> it.length == 2);

            final FMEProxyCredentials credentials = userInfo.isPresent() ?
                    new FMEProxyCredentials(
                            URLDecoder.decode(userInfo.get()[0], "UTF-8"),
                            URLDecoder.decode(userInfo.get()[1], "UTF-8"),
                            IFMEProxyCredentials.AuthenticationMethod.BASIC) :
                    null;

            // The scheme is always passed as http. URL.getPort returns -1 when the URL has no
            // explicit port.
            return new FMEProxyConfig(true, url.getHost(), url.getPort(), "http", userInfo.isPresent(), credentials);

        } catch (MalformedURLException | UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public void process(final IFMEFeature feature, final String text) throws Exception {
        // Parameters must be read first because the client below needs the token they may refresh.
        fetchFeatureParameters(feature);

        client_ = Dropbox.createClient(logger_, accessToken_, proxy_);

        // Outputs at most one finished upload and one finished download per call, and peek keeps
        // this from blocking. Others wait for later calls or close, so output order can differ
        // from input order.
        if (uploadQueue_.peek() != null) {
            outputFromUploadQueue();
        }
        if (downloadQueue_.peek() != null) {
            outputFromDownloadQueue();
        }

        // The message naming the path is built before the operation runs, so the catch can log
        // which path failed.
        String errorMessage = null;

        try {
            switch (operationType_) {
                case "Download":
                    errorMessage = logger_.getMessage(930678, downloadPath_);
                    // When dataTarget_ (or sourceType_ below) matches none of the three values,
                    // nothing is submitted and the feature is neither output nor rejected.
                    if (dataTarget_.equalsIgnoreCase("File")) {
                        downloadToFile(feature);
                    }
                    else if (dataTarget_.equalsIgnoreCase("Folder")) {
                        downloadToFolder(feature);
                    }
                    else if (dataTarget_.equalsIgnoreCase("Attribute")) {
                        downloadToAttribute(feature);
                    }
                    break;

                case "Upload":
                    errorMessage = logger_.getMessage(930679, uploadDestinationPath_);
                    if (sourceType_.equalsIgnoreCase("File")) {
                        uploadFile(feature);
                    }
                    else if (sourceType_.equalsIgnoreCase("Folder")) {
                        uploadFolder(feature);
                    }
                    else if (sourceType_.equalsIgnoreCase("Attribute")) {
                        uploadAttribute(feature);
                    }
                    break;

                case "Delete":
                    errorMessage = logger_.getMessage(930653, pathToDelete_);
                    deleteFileOrFolder(feature);
                    break;

                case "List":
                    errorMessage = logger_.getMessage(930671, listPath_);
                    listObjectsInPath(feature);
                    break;

                default:
                    // Logs message 930652 with the unrecognised operation name.
                    logger_.error(930652, new Object[]{operationType_});
                    break;
            }
        } catch (Exception e) {
            if (StringUtils.isNotEmpty(errorMessage)) {
                logFile_.logMessageString(errorMessage, 2);
            }
            rejectWithError(feature, e);
        }
    }

    private void downloadToFile(final IFMEFeature feature) throws Exception {
        // The remote path must exist and be a file, and the local target must not be an existing
        // directory. For example, a targetFile_ naming an existing folder is rejected with message
        // 930674.
        if (!client_.fileExists(downloadPath_)) {
            String errorMsg = logger_.getMessage(930668, new Object[]{downloadPath_});
            rejectWithError(feature, errorMsg);
            return;
        }

        if (client_.isFile(downloadPath_) && !Files.isDirectory(Paths.get(targetFile_))) {
            final File file = new File(targetFile_);
            final DropboxDownloadHelper downloadHelper = new DropboxDownloadHelper(downloadType.FILE, client_, file, downloadQueue_, downloadPath_, logger_);
            downloadsInProgress_.put(downloadHelper, feature);
            downloadExecutor_.execute(downloadHelper);
        }
        else {
            String errorMsg = logger_.getMessage(930674);
            rejectWithError(feature, errorMsg);
        }
    }

    private void downloadToFolder(final IFMEFeature feature) throws Exception {
        // Removes one trailing slash: "/data/" becomes "/data", while "/data//" becomes "/data/".
        // The not-found message still shows the original path.
        final String sourcePath = downloadPath_.endsWith("/") ?
                downloadPath_.substring(0, downloadPath_.length()-1) :
                downloadPath_;

        if (!client_.fileExists(sourcePath)) {
            String errorMsg = logger_.getMessage(930668, new Object[]{downloadPath_});
            rejectWithError(feature, errorMsg);
            return;
        }

        // The remote path must be a folder and the local target folder must already exist as a
        // directory; otherwise message 930675 is used.
        if (!client_.isFile(sourcePath) && Files.isDirectory(Paths.get(downloadTargetFolder_))) {
            final File folder = new File(downloadTargetFolder_);
            final DropboxDownloadHelper downloadHelper = new DropboxDownloadHelper(downloadType.FOLDER, client_, folder, downloadQueue_, sourcePath, logger_);
            downloadsInProgress_.put(downloadHelper, feature);
            downloadExecutor_.execute(downloadHelper);
        }
        else {
            String errorMsg = logger_.getMessage(930675);
            rejectWithError(feature, errorMsg);
        }
    }

    private void downloadToAttribute(final IFMEFeature feature) throws Exception {
        if (!client_.fileExists(downloadPath_)) {
            String errorMsg = logger_.getMessage(930668, new Object[]{downloadPath_});
            rejectWithError(feature, errorMsg);
            return;
        }

        // No file-or-folder check is made on the remote path here. The target attribute name is
        // saved per helper for outputDownload.
        final DropboxDownloadHelper downloadHelper = new DropboxDownloadHelper(downloadType.ATTRIBUTE, client_, downloadPath_, downloadQueue_, targetAttribute_, logger_);
        downloadsInProgress_.put(downloadHelper, feature);
        downloadTargetAttributes_.put(downloadHelper, targetAttribute_);
        downloadExecutor_.execute(downloadHelper);
    }

    /**
     * A sharable URL is requested only when at least one URL attribute name is set.
     */
    private boolean shouldCreateSharableUrl() {
        return !urlAttribute_.isEmpty() || !directUrlAttribute_.isEmpty();
    }

    private void uploadFile(final IFMEFeature feature) throws Exception {
        final File localSource = new File(sourceFile_);
        // Joins with exactly one slash: destination "/dest/" or "/dest" with file a.txt both give
        // "/dest/a.txt", and an empty destination gives "/a.txt".
        final String filePath = uploadDestinationPath_.endsWith("/") ?
            uploadDestinationPath_ + localSource.getName() :
            uploadDestinationPath_ + "/" + localSource.getName();

        final DropboxUploadHelper uploadHelper = new DropboxUploadHelper(uploadType.FILE, client_, logger_, uploadQueue_,
                filePath, localSource, uploadDestinationPath_, shouldCreateSharableUrl());
        uploadsInProgress_.put(uploadHelper, feature);
        uploadUrlAttributes_.put(uploadHelper, new String[]{urlAttribute_, directUrlAttribute_});
        uploadExecutor_.execute(uploadHelper);
    }

    private void uploadFolder(final IFMEFeature feature) throws Exception {
        final File localSource = new File(sourceFolder_);
        // The remote folder is named after the last segment of the local path. For example, local
        // C:/data/in with destination /dest becomes /dest/in.
        final String folderName = localSource.getName();
        final String remoteDest = uploadDestinationPath_.endsWith("/") ?
                uploadDestinationPath_ + folderName :
                uploadDestinationPath_ + "/" + folderName;

        final DropboxUploadHelper uploadHelper = new DropboxUploadHelper(uploadType.FOLDER, client_, logger_, localSource, uploadQueue_,
                includeSubfolders_, remoteDest, shouldCreateSharableUrl());
        uploadsInProgress_.put(uploadHelper, feature);
        uploadUrlAttributes_.put(uploadHelper, new String[]{urlAttribute_, directUrlAttribute_});
        uploadExecutor_.execute(uploadHelper);
    }

    private void uploadAttribute(final IFMEFeature feature) throws Exception {
        final String filePath = uploadDestinationPath_.endsWith("/") ?
                uploadDestinationPath_ + uploadAttributeFilename_ :
                uploadDestinationPath_ + "/" + uploadAttributeFilename_;
        // With UPLOAD_ENCODING <Unused>, uploadData_ is null and this constructor throws
        // NullPointerException. process then catches it and rejects the feature.
        try (final ByteArrayInputStream stream = new ByteArrayInputStream(uploadData_)) {
            final DropboxUploadHelper uploadHelper = new DropboxUploadHelper(uploadType.ATTRIBUTE, client_, logger_, stream, uploadQueue_,
                    filePath, uploadAttributeFilename_, uploadData_.length, uploadDestinationPath_, shouldCreateSharableUrl());
            uploadsInProgress_.put(uploadHelper, feature);
            uploadUrlAttributes_.put(uploadHelper, new String[]{urlAttribute_, directUrlAttribute_});
            uploadExecutor_.execute(uploadHelper);
        }
    }

    private void deleteFileOrFolder(final IFMEFeature feature) throws Exception {
        // The count is taken before deleting, while the path still exists. A file counts as 1, and
        // a folder as the client's entry count for it.
        final int objectCount;

        try {
            final boolean isFile = client_.isFile(pathToDelete_);

            objectCount = isFile ? 1 : client_.getNumberOfEntriesInPath(pathToDelete_);

            client_.deleteFileOrFolder(pathToDelete_);
        } catch (final FileNotFoundException fnfex) {
            logger_.error(930668, new Object[] {pathToDelete_});
            String errorMsg = logger_.getMessage(930668, new Object[]{pathToDelete_});
            rejectWithError(feature, errorMsg);
            return;
        } catch (Exception e) {
            logger_.error(930653, new Object[] {pathToDelete_});
            rejectWithError(feature, e);
            return;
        }

        // The count is written under the DELETE_COUNT_ATTR name and the input feature itself goes
        // to OUTPUT.
        feature.setIntAttribute(deleteCountAttribute_, objectCount);
        bridge_.outputFeature("OUTPUT", feature);
    }

    private void listObjectsInPath(final IFMEFeature feature) throws Exception {
        final List<IDropboxClient.FMEMetadata> objects;

        try {
            // Only FileNotFoundException is handled here. Other exceptions propagate to process,
            // which rejects the feature.
            objects = client_.listObjectsInPath(listPath_);
        } catch (final FileNotFoundException fnfex) {
            logger_.error(930668, new Object[] {listPath_});
            String errorMsg = logger_.getMessage(930668, new Object[]{listPath_});
            rejectWithError(feature, errorMsg);
            return;
        }

        // An empty listing is rejected with the same not-found message as a missing path.
        if (objects.size() == 0) {
            final String error = logger_.getMessage(930668, new Object[]{listPath_});
            rejectWithError(feature, error);
            return;
        }

        // Produces 14 digits from year down to second, in the JVM's default time zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        // Emits one clone of the input per entry. Files get all six attributes, folders only name,
        // path and type, and any other type only the cloned attributes. The input feature is
        // disposed, not output.
        for (final IDropboxClient.FMEMetadata md : objects) {
            final IFMEFeature ftr = session_.createFeature();
            feature.clone(ftr);
            if (md.type == IDropboxClient.FMEMetadata.ObjectType.FILE) {
                ftr.setStringAttribute(nameAttribute_, md.name);
                ftr.setStringAttribute(pathAttribute_, md.path);
                ftr.setLongAttribute(sizeAttribute_, md.numBytes);
                ftr.setStringAttribute(revisionAttribute_, md.revision);
                ftr.setStringAttribute(modifiedAttribute_, dateFormat.format(md.modTime));
                ftr.setStringAttribute(typeAttribute_, "File");
            }
            else if (md.type == IDropboxClient.FMEMetadata.ObjectType.FOLDER) {
                ftr.setStringAttribute(nameAttribute_, md.name);
                ftr.setStringAttribute(pathAttribute_, md.path);
                ftr.setStringAttribute(typeAttribute_, "Folder");
            }
            bridge_.outputFeature("OUTPUT", ftr);
        }
        feature.dispose();
    }

    private String retrieveAccessToken(final String namedConnection) throws Exception {
        // Points the named-connection environment at the session's home and enables the
        // named-connection database before lookup. A missing connection logs warning 929045 and
        // yields an empty token. The cast means a connection of another type throws
        // ClassCastException. The stored token is decrypted with the key for the connection's
        // owner.
        final FMENamedConnectionEnv env = FMENamedConnectionEnv.getNamedConnectionEnv();
        env.setInstallationRoot(session_.fmeHome());
        session_.updateSettings("FME_NAMED_CONNECTION_DB", "ON");
        final IFMENamedConnectionManager manager = env.getFMENamedConnectionManager();
        final IFMENamedConnection connection = manager.getNamedConnection(namedConnection, null);
        if (connection == null) {
            env.getLogger().logWarning(929045, new String[]{namedConnection});
            return "";
        }
        final IFMEOAuthV2Connection oauth = (IFMEOAuthV2Connection) connection;
        oauth.getAuthorizationQueryString();
        return FMENamedConnectionUtils.AESdecryptData(oauth.getAccessToken(), env.getKeyForOwner(oauth.getOwnerName()));
    }

    /**
     * Reads alternating key and value items: "A;1;B;2" gives {A=1, B=2}. A trailing key with no
     * value is dropped, so "A;1;B" gives {A=1}, and a repeated key keeps its last value.
     * String.split also drops trailing empty items. Values are decoded only afterwards, so a raw
     * semicolon inside a value would split it.
     */
    private Map<String, String> createParameterMap(final String parameters) {
        final String[] values = parameters.split(";");
        final Map<String, String> parameterMap = new HashMap<>();
        for (int i = 0; i+1 < values.length; i += 2) {
            parameterMap.put(values[i], values[i+1]);
        }
        return parameterMap;
    }


    /**
     * An unknown or null name makes Charset.forName throw an IllegalArgumentException subtype,
     * which the DATA_TO_UPLOAD branch catches.
     */
    private static Charset charsetForName(String charsetName) throws UnsupportedEncodingException {
        if (StringUtils.equalsIgnoreCase(charsetName, "cp932")) {
            // Use the Java name for CP932
            charsetName = "windows-31j";
        }
        return Charset.forName(charsetName);
    }

    /**
     * All per-feature fields are cleared first so a value this feature omits does not carry over
     * from the previous one.
     */
    private void fetchFeatureParameters(final IFMEFeature feature) throws Exception {
        sourceFile_ = "";
        sourceFolder_ = "";
        uploadData_ = null;
        uploadDestinationPath_ = "";
        targetFile_ = "";
        downloadPath_ = "";
        pathToDelete_ = "";
        sourceType_ = "";
        urlAttribute_ = "";
        directUrlAttribute_ = "";
        deleteCountAttribute_ = "";
        dataTarget_ = "";
        targetAttribute_ = "";
        listPath_ = "";
        nameAttribute_ = "";
        pathAttribute_ = "";
        sizeAttribute_ = "";
        revisionAttribute_ = "";
        modifiedAttribute_ = "";
        typeAttribute_ = "";
        uploadAttributeFilename_ = "";
        downloadTargetFolder_ = "";
        includeSubfolders_ = false;

        final String namedConnection = bridge_.getKeywordValue("NAMED_CONNECTION", feature);
        final String parameters = bridge_.getKeywordValue("PARAMETER_SETUP", feature);

        // A null NAMED_CONNECTION value keeps the previous feature's token.
        if (namedConnection != null) {
            accessToken_ = retrieveAccessToken(namedConnection);
        }
        final Map<String, String> parameterMap = createParameterMap(parameters);
        // HashMap iteration order is unspecified. The DATA_TO_UPLOAD branch therefore reads
        // UPLOAD_ENCODING from the map directly instead of relying on it having been seen first.
        for (final Map.Entry<String, String> entry : parameterMap.entrySet()) {
            final String key = entry.getKey();
            String value = entry.getValue();
            // Every value, attribute names included, is decoded before it is stored.
            value = WWJDParser.wwjdDecode(value);

            switch (key) {
                case "SOURCE_TYPE":
                    sourceType_ = value;
                    break;

                case "OBJECT_URL_ATTRIBUTE":
                    urlAttribute_ = value;
                    break;

                case "OBJECT_DIRECT_URL_ATTRIBUTE":
                    directUrlAttribute_ = value;
                    break;

                case "UPLOAD_DESTINATION_PATH":
                    uploadDestinationPath_ = value;
                    break;

                case "SOURCE_FILE":
                    sourceFile_ = value;
                    break;

                case "PATH_TO_DELETE":
                    pathToDelete_ = value;
                    break;

                case "SOURCE_FOLDER":
                    sourceFolder_ = value;
                    break;

                case "DELETE_COUNT_ATTR":
                    deleteCountAttribute_ = value;
                    break;

                case "DATA_TARGET":
                    dataTarget_ = value;
                    break;

                case "SOURCE_FILE_PATH":
                    downloadPath_ = value;
                    break;

                case "TARGET_FILE":
                    targetFile_ = value;
                    break;

                case "TARGET_ATTRIBUTE":
                    targetAttribute_ = value;
                    break;

                case "LIST_PATH":
                    listPath_ = value;
                    break;

                case "OBJECT_NAME_ATTRIBUTE":
                    nameAttribute_ = value;
                    break;

                case "OBJECT_PATH_ATTRIBUTE":
                    pathAttribute_ = value;
                    break;

                case "OBJECT_SIZE_ATTRIBUTE":
                    sizeAttribute_ = value;
                    break;

                case "OBJECT_REVISION_ATTRIBUTE":
                    revisionAttribute_ = value;
                    break;

                case "OBJECT_MODIFIED_ATTRIBUTE":
                    modifiedAttribute_ = value;
                    break;

                case "OBJECT_TYPE_ATTRIBUTE":
                    typeAttribute_ = value;
                    break;

                case "UPLOAD_ATTR_FILENAME":
                    uploadAttributeFilename_ = value;
                    break;

                case "TARGET_FOLDER_PATH":
                    downloadTargetFolder_ = value;
                    break;

                // Accepts Yes, No and <Unused> in any case. Anything else throws here; because
                // process calls this method outside its try block, the exception leaves process
                // instead of rejecting the feature.
                case "INCLUDE_SUBFOLDERS":
                    if (value.equalsIgnoreCase("Yes")) {
                        includeSubfolders_ = true;
                    }
                    else if (value.equalsIgnoreCase("No") || value.equalsIgnoreCase("<Unused>")) {
                        includeSubfolders_ = false;
                    }
                    else {
                        String errorMsg = logger_.getMessage(930656, new Object[]{});
                        throw new Exception(errorMsg);
                    }
                    break;

                case "DATA_TO_UPLOAD":
                    // For fme-binary and named encodings, the value is an attribute name whose
                    // bytes are read. For system-default, the value's own text is encoded instead.
                    final String encoding = parameterMap.get("UPLOAD_ENCODING");
                    try {
                        if (encoding.equalsIgnoreCase("<Unused>")) {
                            uploadData_ = null;
                        }
                        // binary
                        else if (encoding.equalsIgnoreCase("fme-binary")) {
                            uploadData_ = feature.getByteArrayAttribute(value);
                        }
                        // system encoding
                        else if (encoding.equalsIgnoreCase("system-default")) {
                            uploadData_ = value.getBytes(Charset.defaultCharset());
                        }
                        else {
                            // Transcodes: the attribute's bytes are decoded in the attribute's own
                            // encoding and re-encoded in the requested one, for example from cp932
                            // to UTF-8.
                            final String attrEncoding = feature.getAttributeEncoding(value);
                            final byte[] bytesIn = feature.getByteArrayAttribute(value);

                            final String s = new String(bytesIn, charsetForName(attrEncoding));
                            uploadData_ = s.getBytes(charsetForName(encoding));
                        }
                    }
                    catch (final UnsupportedEncodingException | IllegalArgumentException encodingException) {
                        // On a bad charset name, message 930669 is logged and uploadData_ stays
                        // null from the reset.
                        logger_.error(930669, new Object[] {encoding});
                    }
                    catch (final OutOfMemoryError e) {
                        // Logs message 930655 and stops reading parameters, so entries not yet
                        // visited keep their reset values.
                        logger_.error(930655);
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
    }

}
