/*
 * Stand-in for the host library's Dropbox failure (the host library cannot be had here): a failed
 * Dropbox call with the HTTP status that refused it (400 bad request, 401 unauthorized, else 0).
 */
package COM.elrolix.fmeserver.plugin.dropbox;

public class FMEDropboxException extends Exception
{
   private static final long serialVersionUID = 1L;

   private final int status_;

   public FMEDropboxException(String message, int status, Throwable cause)
   {
      super(message, cause);
      status_ = status;
   }

   public boolean isBadRequest()
   {
      return status_ == 400;
   }

   public boolean isUnauthorized()
   {
      return status_ == 401;
   }
}
