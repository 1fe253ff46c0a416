/*
 * FMEException subtype for connection failures, using the same code table.
 */
package COM.elrolix.fme.fmeconfig.exception;

public class FMEServerConnectionException extends FMEException
{
    public FMEServerConnectionException(int msg, String ... values)
    {
        super(msg, values);
    }
}
