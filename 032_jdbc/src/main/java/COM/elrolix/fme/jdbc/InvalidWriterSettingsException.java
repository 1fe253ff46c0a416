package COM.elrolix.fme.jdbc;

/**
 * Exception thrown when invalid writer settings are detected.
 */

public class InvalidWriterSettingsException extends RuntimeException
{
    /**
     * Keep fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2018022000L;

    public InvalidWriterSettingsException(String message)
    {
        super(message);
    }

}
