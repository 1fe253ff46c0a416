/*
 * Wraps one S3 transfer, a single object put or a folder upload, which an S3UploadPool starts when
 * the helper is constructed, so that the wait can run on its own thread. run blocks until the
 * transfer ends and hands it back to the pool through finishUpload. On an AWS exception it records
 * a failure flag, message, code and status, which callers read through the getters once run
 * returns.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.utility.SafeErrorHandlingUtil;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.Transfer;

import java.io.File;

public class S3UploadHelper implements Runnable {
  private Transfer upload_ = null;
  private S3UploadPool uploadPool_ = null;
  private String errorMessage_ = "";
  private String errorCode_ = "";
  /**
   * Stays -1 unless a service-side exception supplies an HTTP status.
   */
  private int statusCode_ = -1;
  private boolean failed_ = false;

  private static final String threadName = "fme-s3-upload-helper-";
  /**
   * Shared by every instance, and each constructor increments it.
   */
  private static int threadNumber = 0;

  public S3UploadHelper(
      PutObjectRequest putObjectRequest, S3UploadPool uploadPool) throws InterruptedException{
    uploadPool_ = uploadPool;
    threadNumber++;
    upload_ = uploadPool_.upload(putObjectRequest);
  }

  public S3UploadHelper(
      String bucketName, String virtualKey, File folder, boolean includeSubdirectories, S3UploadPool uploadPool) throws InterruptedException {
    uploadPool_ = uploadPool;
    threadNumber++;
    upload_ = uploadPool_.uploadFolder(bucketName, virtualKey, folder, includeSubdirectories);
  }

  @Override
  public void run() {
    try {
      // Blocks until the transfer ends, and a failure surfaces as one of the exceptions caught
      // below.
      upload_.waitForCompletion();
      if (upload_.isDone()) {
        uploadPool_.finishUpload(upload_);
      }
    } catch (AmazonS3Exception s3e) {
      failed_ = true;
      errorMessage_ = s3e.getLocalizedMessage();
      errorCode_ = SafeErrorHandlingUtil.convertToRejectionCode(s3e.getErrorCode());
      statusCode_ = s3e.getStatusCode();

      uploadPool_.finishUpload(upload_);
    } catch (AmazonServiceException ase) {
      failed_ = true;
      errorMessage_ = ase.getLocalizedMessage();
      errorCode_ = SafeErrorHandlingUtil.convertToRejectionCode(ase.getErrorCode());
      statusCode_ = ase.getStatusCode();

      uploadPool_.finishUpload(upload_);
    } catch (AmazonClientException ace) {
      failed_ = true;
      errorMessage_ = ace.getLocalizedMessage();
      // Client-side errors carry no service error code or status, so a fixed code is used and
      // statusCode_ stays -1.
      errorCode_ = "ERROR_COULD_NOT_UPLOAD";

      uploadPool_.finishUpload(upload_);
    } catch (InterruptedException e) {
      // Restores the interrupt flag, skips finishUpload and leaves failed_ false.
      Thread.currentThread().interrupt();
    }
  }

  public Transfer getUpload() {
    return upload_;
  }

  public String getThreadName() {
    // Uses the counter's current value, the number of helpers built so far, not a number fixed per
    // instance.
    return threadName + threadNumber;
  }

  public boolean isDone() {
    return upload_.isDone();
  }

  public boolean uploadFailed() {
    return failed_;
  }

  public String getErrorMessage() {
    return errorMessage_;
  }

  public String getErrorCode() {
    return errorCode_;
  }

  public int getStatusCode() {
    return statusCode_;
  }
}
