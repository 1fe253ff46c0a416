/*
 * Opens the Access database file through Jackcess with a CryptCodecProvider built from the
 * password, so encrypted pages are decoded as they are read.
 */
package COM.elrolix.fme.jdbc.msaccess;

import com.healthmarketscience.jackcess.CryptCodecProvider;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;

import net.ucanaccess.jdbc.JackcessOpenerInterface;

import java.io.File;
import java.io.IOException;

/**
 * Opens the Access file for UCanAccess, which loads this class by the name MsAccessBackendHelper
 * gives in its jackcessOpener property, so that a file encrypted with a password can be read.
 */
public class MsAccessCryptCodecOpener implements JackcessOpenerInterface
{
    @Override
    public Database open(File file, String password) throws IOException
    {
        // Auto-sync is off, so Jackcess does not force each write to disk one by one.
        return new DatabaseBuilder(file).setAutoSync(false).setCodecProvider(new CryptCodecProvider(password)).open();
    }
}
