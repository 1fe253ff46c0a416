/*
 * FMEException subtype for authentication failures, using the same code table.
 */
package COM.elrolix.fme.fmeconfig.exception;

public class FMEServerSecurityException extends FMEException
{
    public FMEServerSecurityException(int msg, String ... values)
    {
        super(msg, values);
    }
}
