package COM.elrolix.fme.jdbc.msaccess;

import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcLogger;

public class MsAccessFeatureBinder extends FeatureBinder
{
    public MsAccessFeatureBinder(JdbcLogger logger) { super(logger);  }

    /*
     * Default date and time used when a timestamp is missing one of its parts:
     * December 30, 1899 at 00:00:00.
     */
    @Override
    protected String defaultDateForTimestamp() throws Exception {
        // This is December 30, 1899, written as yyyyMMdd.
        return "18991230";
    }

    @Override
    protected String defaultTimeForTimestamp() throws Exception {
        // This is midnight, written as HHmmss.
        return "000000";
    }


}
