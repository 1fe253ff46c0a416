/*
 * FMEException subtype for server-side errors, using the same code table.
 */
package COM.elrolix.fme.fmeconfig.exception;

public class FMEServerException extends FMEException
{
    public FMEServerException(int msg, String ... values)
    {
        super(msg, values);
    }
}
