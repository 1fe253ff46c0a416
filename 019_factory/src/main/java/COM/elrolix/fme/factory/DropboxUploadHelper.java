/*
 * Performs one upload through an IDropboxClient as a Runnable, so a caller can hand several
 * helpers to worker threads and collect them from one shared queue. Each public constructor picks
 * what is sent: a local file, a local folder tree, or bytes read from a stream at once. Each
 * funnels into the private constructor. run calls execute, which uploads according to type_ and
 * then, if asked, creates a shared link for remotePath_. Any exception is kept rather than thrown.
 * The consumer takes a finished helper off the queue and only then reads uploadFailed,
 * getException and the two URLs.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.factory.IDropboxFactoryConstants.uploadType;
import COM.elrolix.fmeserver.plugin.dropbox.IDropboxClient;
import COM.elrolix.utility.ILogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/**
 * Uploads one file, folder or block of attribute bytes on a worker thread, then shares it when asked.
 * When finished, successful or not, it puts itself on the queue exactly once.
 */
public class DropboxUploadHelper implements Runnable {
    /**
     * Chooses the branch in execute; a null value makes the switch throw NullPointerException,
     * which run records like any other failure.
     */
    private final uploadType type_;

    private final IDropboxClient client_;

    /**
     * Shared by the helpers of one batch; a consumer learns that a helper is finished only by
     * taking it from this queue.
     */
    private final BlockingQueue<DropboxUploadHelper> queue_;

    /**
     * The remote path of the uploaded file, or of the folder that receives the local folder.
     */
    private final String remotePath_;

    /**
     * Set for file and folder uploads and null for the stream constructor, so the ATTRIBUTE branch
     * never touches it.
     */
    private final File local_;

    /**
     * Holds the bytes read at construction; null for file and folder uploads.
     */
    private final byte[] data_;

    private final boolean includeSubfolders_;

    private final boolean shareLink_;

    /**
     * Written on the worker thread and read by whoever takes this helper off the queue; queueing
     * happens after the write, which makes the value visible to that reader.
     */
    private Exception exception_ = null;

    /**
     * Stays null unless shareLink_ was true and the upload did not throw.
     */
    private String url_ = null;

    private String directUrl_ = null;

    public DropboxUploadHelper(final uploadType type, final IDropboxClient client, final ILogger logger, final BlockingQueue<DropboxUploadHelper> queue,
            final String remoteFilePath, final File localFile, final String destFolder, final boolean shareLink) {
        // A single file has no subfolders and no in-memory data, so includeSubfolders is false and
        // data is null.
        this(type, client, queue, remoteFilePath, localFile, null, false, shareLink);
    }

    public DropboxUploadHelper(final uploadType type, final IDropboxClient client, final ILogger logger, final File localFolder,
            final BlockingQueue<DropboxUploadHelper> queue, final boolean includeSubfolders, final String remoteDest, final boolean shareLink) {
        // remoteDest names the remote folder that execute creates and then fills.
        this(type, client, queue, remoteDest, localFolder, null, includeSubfolders, shareLink);
    }

    /**
     * The caller closes the stream once this returns, so its bytes are read here.
     */
    public DropboxUploadHelper(final uploadType type, final IDropboxClient client, final ILogger logger, final InputStream data,
            final BlockingQueue<DropboxUploadHelper> queue, final String remoteFilePath, final String fileName, final int length,
            final String destFolder, final boolean shareLink) throws Exception {
        // readNBytes stops at length bytes or at end of stream, so a shorter stream gives a
        // shorter upload; a negative length throws before any field is set.
        this(type, client, queue, remoteFilePath, null, data.readNBytes(length), false, shareLink);
    }

    private DropboxUploadHelper(final uploadType type, final IDropboxClient client, final BlockingQueue<DropboxUploadHelper> queue,
            final String remotePath, final File local, final byte[] data, final boolean includeSubfolders, final boolean shareLink) {
        type_ = type;
        client_ = client;
        queue_ = queue;
        remotePath_ = remotePath;
        local_ = local;
        data_ = data;
        includeSubfolders_ = includeSubfolders;
        shareLink_ = shareLink;
    }

    @Override
    public void run() {
        try {
            execute();
        }
        catch (final Exception e) {
            // The failure is kept for the consumer instead of ending the worker thread.
            exception_ = e;
        }
        finally {
            // In finally so that a consumer waiting for one entry per helper is released on
            // success and on failure alike.
            queue_.add(this);
        }
    }

    private void execute() throws Exception {
        switch (type_) {
            case FILE:
                // try-with-resources closes the file even when uploadFile throws.
                try (final InputStream in = new FileInputStream(local_)) {
                    client_.uploadFile(remotePath_, in);
                }
                break;

            case FOLDER:
                // Checked before createFolder so that a missing path, or one that is not a folder,
                // fails before anything is created remotely.
                if (!local_.isDirectory()) {
                    throw new FileNotFoundException(local_.getPath());
                }
                client_.createFolder(remotePath_);
                uploadFolder(local_, remotePath_);
                break;

            case ATTRIBUTE:
                // No close is needed: a ByteArrayInputStream holds no system resource.
                client_.uploadFile(remotePath_, new ByteArrayInputStream(data_));
                break;
        }
        // Reached only when the upload did not throw; for FOLDER the link covers the whole remote
        // folder.
        if (shareLink_) {
            // On the next line, a link containing dl=0 gets dl=1 in its place, a link whose query
            // is ?a=b gets &dl=1 appended, and a link with no query gets ?dl=1.
            url_ = client_.createSharedLink(remotePath_);
            // The direct link downloads the object rather than showing its page.
            directUrl_ = url_.contains("dl=0") ? url_.replace("dl=0", "dl=1") : url_ + (url_.contains("?") ? "&" : "?") + "dl=1";
        }
    }

    /**
     * Uploads the files of the folder into remoteFolder, and its subfolders too when asked.
     */
    private void uploadFolder(final File folder, final String remoteFolder) throws Exception {
        // Children are sorted by File's natural ordering, so uploads run in a repeatable order;
        // entries that are neither files nor folders are skipped.
        final File[] children = folder.listFiles();
        Arrays.sort(children);
        for (final File child : children) {
            // Remote paths always use a forward slash, whatever the local separator, and nest as
            // deeply as the local tree does.
            final String remotePath = remoteFolder + "/" + child.getName();
            if (child.isFile()) {
                try (final InputStream in = new FileInputStream(child)) {
                    client_.uploadFile(remotePath, in);
                }
            }
            else if (includeSubfolders_ && child.isDirectory()) {
                // The remote subfolder is created before its contents; the recursion ends at
                // folders that have no subfolders.
                client_.createFolder(remotePath);
                uploadFolder(child, remotePath);
            }
        }
    }

    /**
     * Meaningful only after the helper has come off the queue.
     */
    public boolean uploadFailed() {
        return exception_ != null;
    }

    public Exception getException() {
        return exception_;
    }

    public String getURL() {
        return url_;
    }

    public String getDirectURL() {
        return directUrl_;
    }
}
