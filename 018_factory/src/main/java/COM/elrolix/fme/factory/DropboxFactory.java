/*
 * Runs Dropbox upload, download, delete and list operations for each incoming feature, inside a
 * factory that the host drives through a bridge. initialize registers keywords and output tags,
 * builds two fixed thread pools and reads any session HTTP proxy; processClause then sets the
 * operation type and the error attribute. For every feature, process reloads the per-feature
 * parameters and rebuilds the client. Delete and list results go out at once, while transfers are
 * handed to a pool together with a record of which feature and attribute names belong to them.
 * Finished helpers come back through blocking queues: process drains at most one of each per
 * feature, and close drains the rest before shutting the pools down.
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

public class DropboxFactory implements IFMEFactory, IDropboxFactoryConstants, IFMEDropboxGeneralConstants
{

  /**
   * Host bridge used for keyword lookup and for emitting features on OUTPUT and REJECTED; set once
   * in the constructor.
   */
  private IFMEFactoryBridge bridge_ = null;
  private IFMESession session_ = null;
  private IFMELogFile logFile_ = null;
  /**
   * Replaced at the start of every process call with a client built from that feature's token and
   * the session proxy; helpers already submitted keep the client object they were given.
   */
  private IDropboxClient client_ = null;
  /**
   * Null when the session defines no http_proxy or its URL cannot be parsed.
   */
  private IFMEProxyConfig proxy_ = null;
  /**
   * Kept across features: it is only overwritten when the feature yields a NAMED_CONNECTION value,
   * so a feature without one reuses the previous token.
   */
  private String accessToken_ = "";
  /**
   * Set by processClause from the OPERATION_TYPE clause and matched case-sensitively in process
   * against Download, Upload, Delete and List.
   */
  private String operationType_ = "";
  //upload parameters
  private String sourceType_ = "";
  private String sourceFile_ = "";
  private String sourceFolder_ = "";
  private String uploadAttributeFilename_ = "";
  private String uploadDestinationPath_ = "";
  //download parameters
  private String dataTarget_ = "";
  private String targetFile_ = "";
  private String targetAttribute_ = "";
  private String downloadPath_ = "";
  //delete parameters
  private String pathToDelete_ = "";
  private String deleteCountAttribute_ = "";
  /**
   * Name of the attribute that rejectWithError fills on REJECTED features; set from the
   * ERROR_ATTRIBUTE clause and not reset per feature.
   */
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

  /**
   * Not cleared by fetchFeatureParameters, so a feature without TARGET_FOLDER_PATH keeps the
   * previous feature's folder.
   */
  private String downloadTargetFolder_ = "";
  /**
   * Starts true, but fetchFeatureParameters resets it to false for every feature, so only an
   * explicit Yes enables recursion.
   */
  private boolean includeSubfolders_ = true;

  /**
   * Bytes for an Attribute upload, filled from DATA_TO_UPLOAD; stays null when UPLOAD_ENCODING is
   * <Unused>.
   */
  private byte[] uploadData_ = null;


  private DesktopLogger logger_ = null;

  /**
   * Created in initialize and shut down in close, after all outstanding work has been drained.
   */
  private ExecutorService uploadExecutor_ = null;
  private ExecutorService downloadExecutor_ = null;
  /**
   * Helpers are given these queues when constructed; take() in the outputFrom methods blocks until
   * one is present.
   */
  private BlockingQueue<DropboxUploadHelper> uploadQueue_ = new LinkedBlockingQueue<DropboxUploadHelper>();
  private BlockingQueue<DropboxDownloadHelper> downloadQueue_ = new LinkedBlockingQueue<DropboxDownloadHelper>();
  /**
   * Maps each submitted helper to the feature it serves, so the result can be written back once
   * the helper is taken from the queue; the map sizes tell close how much work is still
   * outstanding.
   */
  private final Map<DropboxUploadHelper, IFMEFeature> uploadsInProgress_ = new HashMap<DropboxUploadHelper, IFMEFeature>();
  private final Map<DropboxDownloadHelper, IFMEFeature> downloadsInProgress_ = new HashMap<DropboxDownloadHelper, IFMEFeature>();
  /**
   * Holds the URL and direct-URL attribute names captured at submit time, because the fields are
   * overwritten by the next feature before the upload finishes.
   */
  private final Map<DropboxUploadHelper, String[]> uploadUrlAttributes_ = new HashMap<DropboxUploadHelper, String[]>();
  /**
   * Target attribute name captured at submit time for the same reason as the upload URL names.
   */
  private final Map<DropboxDownloadHelper, String> downloadTargetAttributes_ = new HashMap<DropboxDownloadHelper, String>();

  /**
   * Integer pairs handed to the DesktopLogger; this class reads none of them itself.
   */
  private static final Map<Integer, Integer> msgKeyMap_;
  static
  {
    Map<Integer, Integer> map = new HashMap<Integer, Integer>();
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
   * Only stores the bridge; initialize must run before processClause, process or close, since the
   * logger and pools are created there.
   */
  public DropboxFactory(IFMEFactoryBridge bridge)
  {
    bridge_ = bridge;
  }


  @Override
  public void initialize(IFMEMappingFile mappingFile,
                         IFMELogFile logFile,
                         IFMECoordSysManager coordSysManager,
                         IFMESession session) throws Exception
  {
    session_ = session;
    logFile_ = logFile;
    // The logger must exist before processClause runs, because that method uses it to build its
    // error message.
    logger_ = new DesktopLogger(logFile_, session, msgKeyMap_);

    //initialize keywords, values & tags
    ArrayList<String> keywords = new ArrayList<String>();
    keywords.add("OPERATION_TYPE");
    keywords.add("ERROR_ATTRIBUTE");
    // Registers the two clause keywords that processClause accepts.
    bridge_.setKeywords(keywords);

    ArrayList<String> valueKeywords = new ArrayList<String>();
    // These are read per feature through getKeywordValue in fetchFeatureParameters.
    valueKeywords.add("NAMED_CONNECTION");
    valueKeywords.add("PARAMETER_SETUP");
    bridge_.setValueKeywords(valueKeywords);

    ArrayList<String> outputTags = new ArrayList<String>();
    outputTags.add("OUTPUT");
    outputTags.add("REJECTED");
    bridge_.setOutputTags(outputTags);

    // Up to ten uploads and ten downloads run at once; further tasks wait inside each pool.
    final int maxWorkers = 10;
    uploadExecutor_ = Executors.newFixedThreadPool(maxWorkers);
    downloadExecutor_ = Executors.newFixedThreadPool(maxWorkers);

    // retrieve proxy settings if needed
    proxy_ = retrieveProxySettings();
  }

  @Override
  public void processClause(ArrayList<String> factoryClause) throws Exception
  {
    // Accepts exactly a key and one value, e.g. [OPERATION_TYPE, Upload]; a bare [OPERATION_TYPE]
    // or any other key throws, stopping setup.
    String key = factoryClause.get(0);
    if (key.equals("OPERATION_TYPE") && factoryClause.size() == 2) {
      operationType_ = factoryClause.get(1);
    } else if (key.equals("ERROR_ATTRIBUTE") && factoryClause.size() == 2) {
      errorAttribute_ = factoryClause.get(1);
    } else {
      String errorMsg = logger_.getMessage(930650, key);
      throw new Exception(errorMsg);
    }
  }

  @Override
  public void abort()
  {
    /*
    * This method is called asynchronously which means the factory may be
    * running in one or more threads. In this simple factory, the abort
    * method does not have anything meaningful to do.
    */
  }

  @Override
  public void close() throws Exception
  {
    // Every outstanding upload and download is output or rejected before shutdown; all uploads are
    // drained before any download is taken.
    while(uploadsInProgress_.size() > 0) {
      // Blocks until a task is done.
      outputFromUploadQueue();
    }
    while(downloadsInProgress_.size() > 0) {
      // Blocks until a task is done.
      outputFromDownloadQueue();
    }
    // No tasks remain at this point, so awaitTermination returns once the idle workers stop.
    shutdownUploadExecutor();
    shutdownDownloadExecutor();

    logger_.inform(930651);
  }

  private void shutdownUploadExecutor() throws Exception
  {
    uploadExecutor_.shutdown();
    // Long.MAX_VALUE seconds makes the wait effectively unbounded.
    uploadExecutor_.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
  }

  private void shutdownDownloadExecutor() throws Exception
  {
    downloadExecutor_.shutdown();
    downloadExecutor_.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
  }

  private void outputFromUploadQueue() throws Exception
  {
    DropboxUploadHelper helper = uploadQueue_.take(); // Blocks until a task is done.

    // A failed helper sends its feature to REJECTED with the helper's exception; otherwise the
    // feature goes to OUTPUT.
    if (!helper.uploadFailed()) {
      outputUpload(helper);
    } else {
      rejectUpload(helper);
    }
    // Both entries are dropped after output, so the maps, and therefore the close loop, count only
    // unfinished work.
    uploadsInProgress_.remove(helper);
    uploadUrlAttributes_.remove(helper);
  }

  private void outputFromDownloadQueue() throws Exception
  {
    DropboxDownloadHelper helper = downloadQueue_.take(); // Blocks until a task is done.

    if (!helper.failed()) {
      outputDownload(helper);
    } else {
      rejectDownload(helper);
    }
    downloadsInProgress_.remove(helper);
    downloadTargetAttributes_.remove(helper);
  }

  private void rejectUpload(DropboxUploadHelper helper) throws Exception
  {
    IFMEFeature feature = uploadsInProgress_.get(helper);
    rejectWithError(feature, helper.getException());
  }

  private void outputUpload(DropboxUploadHelper helper) throws Exception
  {
    IFMEFeature feature = uploadsInProgress_.get(helper);
    String[] urlAttrs = uploadUrlAttributes_.get(helper);

    // Index 0 holds the URL attribute name and index 1 the direct-URL name; an empty name means
    // that attribute was not requested.
    if (!urlAttrs[0].isEmpty()) {
      feature.setStringAttribute(urlAttrs[0], helper.getURL());
    }

    if (!urlAttrs[1].isEmpty()) {
      feature.setStringAttribute(urlAttrs[1], helper.getDirectURL());
    }

    bridge_.outputFeature("OUTPUT", feature);
  }


  private void rejectDownload(DropboxDownloadHelper helper) throws Exception
  {
    IFMEFeature feature = downloadsInProgress_.get(helper);
    rejectWithError(feature, helper.getException());

  }

  private void outputDownload(DropboxDownloadHelper helper) throws Exception
  {
    IFMEFeature feature = downloadsInProgress_.get(helper);
    //Download attribute
    byte[] bytes = helper.getByteArray();
    if (bytes != null) { //if it equals null, it means the parameter DATA_TARGET has been set to File or Folder
      // The attribute name comes from downloadTargetAttributes_, as captured when the download was
      // submitted.
      feature.setByteArrayAttribute(downloadTargetAttributes_.get(helper), helper.getByteArray());
    }
    bridge_.outputFeature("OUTPUT", feature);
  }

  private void rejectWithError(IFMEFeature feature, Exception e) throws Exception
  {
    // The message mapped from FMEDropboxException goes only to the log; the REJECTED attribute
    // receives the exception's own localized message.
    String message = e.getLocalizedMessage();
    if (e instanceof FMEDropboxException) {
      FMEDropboxException de = (FMEDropboxException)e;
      if (de.isBadRequest()) {
        message = logger_.getMessage(930676, de.getLocalizedMessage());
      } else if (de.isUnauthorized()) {
        message = logger_.getMessage(930677);
      }
    }

    logFile_.logMessageString(message, 2);
    rejectWithError(feature, e.getLocalizedMessage());
  }

  private void rejectWithError(IFMEFeature feature, String errorMessage) throws Exception
  {
    // A null message, as from an exception without one, is replaced by a logger message, so the
    // error attribute is always set.
    if (errorMessage == null) {
      String msg = logger_.getMessage(930672);
      feature.setStringAttribute(errorAttribute_, msg);
    } else {
      feature.setStringAttribute(errorAttribute_, errorMessage);
    }

    bridge_.outputFeature("REJECTED", feature);
  }

  /**
   * Retrieve the HTTP proxy from the session if defined
   *
   * @return the http proxy configuration, null if not configured
   */
  private IFMEProxyConfig retrieveProxySettings() throws FMEException
  {

    // Get the network proxy parameter from the session.
    Map<String, String> map = AwsNetworkProxyHelper.getSessionPropertyToMap(session_,
                                                                            "fme_session_prop_network_proxy");
    // Validate if the http_proxy is being set.
    boolean hasHttpProxy = map.containsKey("http_proxy");

    // Quick return if no proxy for http
    if (!hasHttpProxy)
      return null;

    try {

      // Credentials come from the URL's user info, e.g. u:p%40w splits into two parts that decode
      // to u and p@w; a user info with a second colon splits into three parts and yields no
      // credentials.
      URL url = new URL(map.getOrDefault("http_proxy", ""));

      // try to retrieve credentials if any
      Optional<String[]> userInfo = Optional.ofNullable(url.getUserInfo())
          .map(it -> it.split(":"))
          .filter(it -> it.length == 2);

      FMEProxyCredentials credentials = userInfo.isPresent() ?
          new FMEProxyCredentials(URLDecoder.decode(userInfo.get()[0], "UTF-8"),
                                  URLDecoder.decode(userInfo.get()[1], "UTF-8"),
                                  IFMEProxyCredentials.AuthenticationMethod.BASIC) : null;

      // getPort returns -1 when the URL names no port, and that value is passed through unchanged.
      return new FMEProxyConfig(true, // enableProxy
                                url.getHost(), // host
                                url.getPort(), // port
                                "http", // type
                                userInfo.isPresent(), // hasPasswordProtection
                                credentials); // credentials
    }
    catch (MalformedURLException | UnsupportedEncodingException e) {
    }

    // Reached when the proxy URL is malformed or a part cannot be decoded; the factory then runs
    // without a proxy.
    return null;
  }

  @Override
  public void process(IFMEFeature feature, String s) throws Exception
  {
    // Parameters must be read first, because the client needs the token they set.
    fetchFeatureParameters(feature);

    // Create the client (this is done here instead of initialize() because it needs the accessToken)
    client_ = Dropbox.createClient(logger_, accessToken_, proxy_);

    // check uploads and downloads completions
    if(uploadQueue_.peek() != null) {
      // peek avoids blocking when nothing has finished; at most one upload and one download are
      // emitted per incoming feature, and close drains the remainder.
      outputFromUploadQueue();
    }
    if(downloadQueue_.peek() != null) {
      outputFromDownloadQueue();
    }

    // Set before each operation runs, so that if the operation throws, the log records the path
    // involved before the feature is rejected.
    String errorMessage = null;
    try {
      switch (operationType_) {
        case "Download":
          errorMessage = logger_.getMessage(930678, downloadPath_);
          // A DATA_TARGET or SOURCE_TYPE matching none of the three choices calls nothing, so the
          // feature is neither output nor rejected.
          if (dataTarget_.equalsIgnoreCase("File")) {
            downloadToFile(feature);
          } else if (dataTarget_.equalsIgnoreCase("Folder")) {
            downloadToFolder(feature);
          } else if (dataTarget_.equalsIgnoreCase("Attribute")) {
            downloadToAttribute(feature);
          }
          break;
        case "Upload":
          errorMessage = logger_.getMessage(930679, uploadDestinationPath_);
          if (sourceType_.equalsIgnoreCase("File")) {
            uploadFile(feature);
          } else if (sourceType_.equalsIgnoreCase("Folder")) {
            uploadFolder(feature);
          } else if (sourceType_.equalsIgnoreCase("Attribute")) {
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
          // An unknown operation only logs an error; the feature is not output.
          logger_.error(930652, operationType_);
      }
    } catch (Exception e) {
      if (StringUtils.isNotEmpty(errorMessage)) {
        logFile_.logMessageString(errorMessage, 2);
      }
      rejectWithError(feature, e);
    }
  }

  private void downloadToFile(IFMEFeature feature) throws Exception
  {
    // Missing remote paths and type mismatches are rejected immediately, before any helper is
    // queued.
    if(!client_.fileExists(downloadPath_)) {
      String errorMsg = logger_.getMessage(930668, downloadPath_);
      rejectWithError(feature, errorMsg);
      return;
    }
    // Rejected when the remote path is not a file or the local target is an existing directory.
    if(!client_.isFile(downloadPath_) || Files.isDirectory(Paths.get(targetFile_))) {
      String errorMsg = logger_.getMessage(930674);
      rejectWithError(feature, errorMsg);
      return;
    }

    File file = new File(targetFile_);
    DropboxDownloadHelper downloadHelper = new DropboxDownloadHelper(IDropboxFactoryConstants.downloadType.FILE, client_, file, downloadQueue_, downloadPath_, logger_);
    downloadsInProgress_.put(downloadHelper, feature);
    downloadExecutor_.execute(downloadHelper);
  }

  private void downloadToFolder(IFMEFeature feature) throws Exception
  {
    String sourcePath = downloadPath_;
    // One trailing slash is removed, e.g. /photos/ becomes /photos, before the existence and type
    // checks.
    if(sourcePath.endsWith("/")) {
      sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
    }

    if(!client_.fileExists(sourcePath)) {
      String errorMsg = logger_.getMessage(930668, downloadPath_);
      rejectWithError(feature, errorMsg);
      return;
    }
    // Requires a remote folder and an existing local directory.
    if(client_.isFile(sourcePath) || !Files.isDirectory(Paths.get(downloadTargetFolder_))) {
      String errorMsg = logger_.getMessage(930675);
      rejectWithError(feature, errorMsg);
      return;
    }

    File file = new File(downloadTargetFolder_);
    DropboxDownloadHelper downloadHelper = new DropboxDownloadHelper(IDropboxFactoryConstants.downloadType.FOLDER, client_, file, downloadQueue_, sourcePath, logger_);
    downloadsInProgress_.put(downloadHelper, feature);
    downloadExecutor_.execute(downloadHelper);
  }

  private void downloadToAttribute(IFMEFeature feature) throws Exception
  {
    if(!client_.fileExists(downloadPath_)) {
      String errorMsg = logger_.getMessage(930668, downloadPath_);
      rejectWithError(feature, errorMsg);
      return;
    }

    // Only existence is checked here; the byte array comes back through the helper and is attached
    // in outputDownload.
    DropboxDownloadHelper downloadHelper = new DropboxDownloadHelper(IDropboxFactoryConstants.downloadType.ATTRIBUTE, client_, downloadPath_, downloadQueue_, targetAttribute_, logger_);
    downloadsInProgress_.put(downloadHelper, feature);
    downloadTargetAttributes_.put(downloadHelper, targetAttribute_);
    downloadExecutor_.execute(downloadHelper);
  }

  private boolean shouldCreateSharableUrl()
  {
    // True when at least one of the two URL attribute names is set; with both empty, false is
    // passed to the helper.
    return !(urlAttribute_.isEmpty() && directUrlAttribute_.isEmpty());
  }

  private void uploadFile(IFMEFeature feature) throws Exception
  {
    File localSource = new File(sourceFile_);
    // Example: destination /docs or /docs/ with local file C:/data/a.txt both give /docs/a.txt.
    String filePath = uploadDestinationPath_.endsWith("/") ? uploadDestinationPath_ + localSource.getName() :
                                                          uploadDestinationPath_ + "/" + localSource.getName();
    DropboxUploadHelper uploadHelper = new DropboxUploadHelper(
        IDropboxFactoryConstants.uploadType.FILE,
        client_,
        logger_,
        uploadQueue_,
        filePath,
        localSource,
        uploadDestinationPath_,
        shouldCreateSharableUrl()
    );

    uploadsInProgress_.put(uploadHelper, feature);
    uploadUrlAttributes_.put(uploadHelper, new String[]{urlAttribute_, directUrlAttribute_});
    uploadExecutor_.execute(uploadHelper);
  }

  private void uploadFolder(IFMEFeature feature) throws Exception
  {
    File localSource = new File(sourceFolder_);
    String folderName = localSource.getName();
    // Example: destination /backup with local folder C:/data/reports gives /backup/reports.
    String remoteDest = uploadDestinationPath_.endsWith("/") ? uploadDestinationPath_ + folderName :
                                                               uploadDestinationPath_ + "/" + folderName;

    DropboxUploadHelper uploadHelper = new DropboxUploadHelper(
        IDropboxFactoryConstants.uploadType.FOLDER,
        client_,
        logger_,
        localSource,
        uploadQueue_,
        includeSubfolders_,
        remoteDest,
        shouldCreateSharableUrl()
    );

    uploadsInProgress_.put(uploadHelper, feature);
    uploadUrlAttributes_.put(uploadHelper, new String[]{urlAttribute_, directUrlAttribute_});
    uploadExecutor_.execute(uploadHelper);
  }

  private void uploadAttribute(IFMEFeature feature) throws Exception {
    // The remote name is the UPLOAD_ATTR_FILENAME value, joined to the destination with a single
    // slash.
    String filePath = uploadDestinationPath_.endsWith("/") ? uploadDestinationPath_ + uploadAttributeFilename_ :
                                                             uploadDestinationPath_ + "/" + uploadAttributeFilename_;

    // A null uploadData_ makes this constructor throw, and process then rejects the feature.
    try(ByteArrayInputStream stream = new ByteArrayInputStream(uploadData_)) {
      DropboxUploadHelper uploadHelper = new DropboxUploadHelper(
          IDropboxFactoryConstants.uploadType.ATTRIBUTE,
          client_,
          logger_,
          stream,
          uploadQueue_,
          filePath,
          uploadAttributeFilename_,
          uploadData_.length,
          uploadDestinationPath_,
          shouldCreateSharableUrl()
      );

      uploadsInProgress_.put(uploadHelper, feature);
      uploadUrlAttributes_.put(uploadHelper, new String[]{urlAttribute_, directUrlAttribute_});
      uploadExecutor_.execute(uploadHelper);
    }
  }

  private void deleteFileOrFolder(IFMEFeature feature) throws Exception
  {
    // Counted before deletion, since the path no longer exists afterwards; a file counts as 1, and
    // a folder as the number of entries the client reports for it.
    int objectCount;
    try {
      boolean isFile = client_.isFile(pathToDelete_);
      objectCount = !isFile ? client_.getNumberOfEntriesInPath(pathToDelete_) : 1;
      client_.deleteFileOrFolder(pathToDelete_);

    } catch(FileNotFoundException fnfex){
      // A missing path is reported with the path alone; other failures go through the
      // exception-aware reject.
      logger_.error(930668, pathToDelete_);
      String errorMsg = logger_.getMessage(930668, pathToDelete_);
      rejectWithError(feature, errorMsg);
      return;
    } catch(Exception e) {
      logger_.error(930653, pathToDelete_);
      rejectWithError(feature, e);
      return;
    }

    // Written only after a successful delete.
    feature.setIntAttribute(deleteCountAttribute_, objectCount);
    bridge_.outputFeature("OUTPUT", feature);
  }

  private void listObjectsInPath(IFMEFeature feature) throws Exception
  {
    List<IDropboxClient.FMEMetadata> objects;
    try {
      objects = client_.listObjectsInPath(listPath_);
    } catch(FileNotFoundException fnfex){
      logger_.error(930668, listPath_);
      String errorMsg = logger_.getMessage(930668, listPath_);
      rejectWithError(feature, errorMsg);
      return;
    }

    // An empty listing is rejected in the same way as a missing path.
    if(objects.size() == 0) {
      String error = logger_.getMessage(930668, listPath_);
      rejectWithError(feature, error);
      return;
    }
    // Fourteen digits, year down to seconds.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    for(IDropboxClient.FMEMetadata md : objects) {
      // Each entry becomes a copy of the input feature plus entry attributes: files get all six,
      // folders only name, path and type.
      IFMEFeature ftr = session_.createFeature();
      feature.clone(ftr);
      if (md.type == IDropboxClient.FMEMetadata.ObjectType.FILE) {
        ftr.setStringAttribute(nameAttribute_, md.name);
        ftr.setStringAttribute(pathAttribute_, md.path);
        ftr.setLongAttribute(sizeAttribute_, md.numBytes);
        ftr.setStringAttribute(revisionAttribute_, md.revision);
        ftr.setStringAttribute(modifiedAttribute_, dateFormat.format(md.modTime));
        ftr.setStringAttribute(typeAttribute_, "File");
      } else if (md.type == IDropboxClient.FMEMetadata.ObjectType.FOLDER) {
        ftr.setStringAttribute(nameAttribute_, md.name);
        ftr.setStringAttribute(pathAttribute_, md.path);
        ftr.setStringAttribute(typeAttribute_, "Folder");
      }
      bridge_.outputFeature("OUTPUT", ftr);
    }
    // The input feature is not output after a listing; it is disposed once its copies have been
    // emitted.
    feature.dispose();
  }

  //takes the oauth2 token from the desktop FME Named Connection
  private String retrieveAccessToken(String namedConnection) throws Exception
  {
    FMENamedConnectionEnv env = FMENamedConnectionEnv.getNamedConnectionEnv();
    env.setInstallationRoot(session_.fmeHome());
    // Enables the named-connection database in the session settings before the manager is asked
    // for the connection.
    session_.updateSettings("FME_NAMED_CONNECTION_DB", "ON");
    IFMENamedConnectionManager manager = env.getFMENamedConnectionManager();
    IFMENamedConnection connection = manager.getNamedConnection(namedConnection, null);

    if (connection == null) {
      env.getLogger().logWarning(929045, new String[]{namedConnection});
      // A missing connection only logs a warning and yields an empty token, which process passes
      // on to Dropbox.createClient.
      return "";
    } else {
      // The cast assumes an OAuth v2 connection; any other kind throws ClassCastException.
      IFMEOAuthV2Connection oauth = (IFMEOAuthV2Connection) connection;
      oauth.getAuthorizationQueryString();

      // The stored token is decrypted with the key held for the connection's owner.
      return FMENamedConnectionUtils.AESdecryptData(oauth.getAccessToken(), env.getKeyForOwner(oauth.getOwnerName()));
    }
  }

  // creates a map from the parameters in the dialog
  private Map<String, String> createParameterMap(String parameters)
  {
    // Tokens pair up as key;value, e.g. SOURCE_TYPE;File;LIST_PATH gives {SOURCE_TYPE=File}, and
    // an unpaired trailing token is dropped.
    String[] values = parameters.split(";");
    Map<String, String> parameterMap = new HashMap<String, String>();
    for (int i = 0; i + 1 < values.length; i += 2) {
      parameterMap.put(values[i], values[i + 1]);
    }

    return parameterMap;
  }

  // cp932 encoding is substituted by windows-31j
  private static Charset charsetForName(String charsetName) throws UnsupportedEncodingException
  {
    // Case-insensitive, so CP932 is also mapped.
    if (StringUtils.equalsIgnoreCase(charsetName, "cp932")) {
      charsetName = "windows-31j";
    }
    try {
      return Charset.forName(charsetName);
    } catch (IllegalArgumentException e) {
      throw new UnsupportedEncodingException(charsetName);
    }
  }

  private void fetchFeatureParameters(IFMEFeature feature) throws Exception
  {
    // Per-feature fields are cleared first, so a parameter missing from this feature cannot carry
    // over from the previous one.
    sourceFile_ = "";
    sourceFolder_  = "";
    uploadData_  = null;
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
    includeSubfolders_ = false;

    String namedConnection = bridge_.getKeywordValue("NAMED_CONNECTION", feature);
    String parameters = bridge_.getKeywordValue("PARAMETER_SETUP", feature);

    // A null NAMED_CONNECTION leaves accessToken_ at its previous value.
    if (namedConnection != null) {
      accessToken_ = retrieveAccessToken(namedConnection);
    }

    //get tokens from parameterSetup
    Map<String, String> parameterMap = createParameterMap(parameters);
    for(Map.Entry<String, String> entry : parameterMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // Values are decoded before assignment; keys are matched raw, and keys not listed below are
      // ignored.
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
        case "INCLUDE_SUBFOLDERS":
          // Matched case-insensitively; any other value throws, and because fetchFeatureParameters
          // runs outside the try in process, the exception leaves process.
          if (value.equalsIgnoreCase("Yes")) {
            includeSubfolders_ = true;
          } else if (value.equalsIgnoreCase("No") || value.equalsIgnoreCase("<Unused>")) {
            includeSubfolders_ = false;
          } else {
            String errorMsg = logger_.getMessage(930656);
            throw new Exception(errorMsg);
          }
          break;
        case "DATA_TO_UPLOAD":
          // UPLOAD_ENCODING is read straight from the map, so this works whatever order the
          // entries are iterated in.
          String encoding = parameterMap.get("UPLOAD_ENCODING");
          try {
            if (encoding.equalsIgnoreCase("<Unused>")) {
              uploadData_ = null;
            } else if (encoding.equalsIgnoreCase("fme-binary")) {
              // fme-binary treats the value as an attribute name and takes that attribute's raw
              // bytes.
              uploadData_ = feature.getByteArrayAttribute(value);
            } else if (encoding.equalsIgnoreCase("system-default")) {
              // system-default encodes the value string itself in the platform charset, not an
              // attribute's contents.
              uploadData_ = value.getBytes(Charset.defaultCharset());
            } else {
                // Otherwise the attribute's bytes are decoded with the attribute's own encoding
                // and re-encoded in the requested one, e.g. cp932 bytes become UTF-8 bytes when
                // UPLOAD_ENCODING is utf-8.
                String attrEncoding = feature.getAttributeEncoding(value);
                byte[] bytesIn = feature.getByteArrayAttribute(value);
                String s = new String(bytesIn, charsetForName(attrEncoding));
                uploadData_ = s.getBytes(charsetForName(encoding));
            }
          } catch (UnsupportedEncodingException ee) {
              // An unknown charset is logged and uploadData_ keeps its current value, null after
              // the reset.
              logger_.error(930669, encoding);
          } catch (OutOfMemoryError e) {
              logger_.error(930655);
              // Running out of memory stops reading the remaining entries, which keep their reset
              // values.
              return;
          }
          break;
      }
    }
  }
}
