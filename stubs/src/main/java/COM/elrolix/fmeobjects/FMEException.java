/*
 * Stand-in for the host's FMEException (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public class FMEException extends Exception
{
   private static final long serialVersionUID = 1L;

   public FMEException(String message, int code, String extra)
   {
      super(extra == null || extra.isEmpty() ? message : message + " (" + extra + ")");
   }
}
