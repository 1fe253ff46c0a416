/*
 * Runs one download on a worker thread. FILE copies into target, FOLDER lists everything below the
 * remote path and rebuilds it locally, and ATTRIBUTE keeps the bytes in memory. run catches any
 * exception and adds the helper to the shared queue in finally, so the consumer taking from the
 * queue gets each helper once. The consumer must check failed before using the bytes or files. The
 * fields set on the worker are written before the helper is queued, so a consumer that takes it
 * from the queue sees them.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.factory.IDropboxFactoryConstants.downloadType;
import COM.elrolix.fmeserver.plugin.dropbox.IDropboxClient;
import COM.elrolix.utility.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;

/**
 * Downloads one file into a local file or into bytes for an attribute, or a folder with everything
 * below it into a local folder, on a worker thread. When finished, successful or not, it puts itself
 * on the queue exactly once.
 */
public class DropboxDownloadHelper implements Runnable {
    private final downloadType type_;

    private final IDropboxClient client_;

    private final BlockingQueue<DropboxDownloadHelper> queue_;

    private final String remotePath_;

    private final File target_;

    /**
     * Set only by run when execute throws; null means the download succeeded.
     */
    private Exception exception_ = null;

    /**
     * Filled only by a successful ATTRIBUTE download.
     */
    private byte[] bytes_ = null;

    public DropboxDownloadHelper(final downloadType type, final IDropboxClient client, final File target,
            final BlockingQueue<DropboxDownloadHelper> queue, final String remotePath, final ILogger logger) {
        type_ = type;
        client_ = client;
        target_ = target;
        queue_ = queue;
        remotePath_ = remotePath;
    }

    /**
     * The factory sets the bytes on the feature's target attribute itself.
     */
    public DropboxDownloadHelper(final downloadType type, final IDropboxClient client, final String remotePath,
            final BlockingQueue<DropboxDownloadHelper> queue, final String targetAttribute, final ILogger logger) {
        // The target is null, so of the three cases only ATTRIBUTE touches no local File.
        this(type, client, (File) null, queue, remotePath, logger);
    }

    @Override
    public void run() {
        try {
            execute();
        }
        catch (final Exception e) {
            exception_ = e;
        }
        finally {
            // In finally so that failures reach the queue too; otherwise a consumer blocked on
            // take would wait for a helper that never comes.
            queue_.add(this);
        }
    }

    private void execute() throws Exception {
        switch (type_) {
            case FILE:
                download(remotePath_, target_);
                break;

            case FOLDER:
                // The folder arrives under its own name inside the target folder, e.g. "/a/b" into
                // "t" gives "t/b". An empty target is the working folder, as for the factory's check.
                final File base = new File(target_.getAbsoluteFile(), remotePath_.substring(remotePath_.lastIndexOf('/') + 1));
                base.mkdirs();
                for (final IDropboxClient.FMEMetadata md : client_.listObjectsInPathRecursive(remotePath_)) {
                    // The remote prefix is cut off to place each entry under base, e.g.
                    // "/a/b/c/x.txt" listed under "/a/b" lands at base/c/x.txt.
                    final File local = new File(base, md.path.substring(remotePath_.length()));
                    if (md.type == IDropboxClient.FMEMetadata.ObjectType.FOLDER) {
                        local.mkdirs();
                    }
                    else if (md.type == IDropboxClient.FMEMetadata.ObjectType.FILE) {
                        // The parent folders are made here as well, in case the listing gives a
                        // file before its folder.
                        local.getParentFile().mkdirs();
                        download(md.path, local);
                    }
                }
                break;

            case ATTRIBUTE:
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole file is held in memory before its bytes are kept.
                client_.downloadFile(remotePath_, out);
                bytes_ = out.toByteArray();
                break;
        }
    }

    private void download(final String remotePath, final File file) throws Exception {
        // try-with-resources closes the file even when the download throws.
        try (final OutputStream out = new FileOutputStream(file)) {
            client_.downloadFile(remotePath, out);
        }
    }

    public boolean failed() {
        return exception_ != null;
    }

    public Exception getException() {
        return exception_;
    }

    /**
     * The downloaded bytes for an attribute; null for a file or a folder.
     */
    public byte[] getByteArray() {
        return bytes_;
    }
}
