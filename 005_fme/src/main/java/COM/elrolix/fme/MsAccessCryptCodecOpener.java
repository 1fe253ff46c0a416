/*
 * Hands UCanAccess a Jackcess database opened with a crypt codec built from the password, so
 * password-encrypted files can be read.
 */
package COM.elrolix.fme;

import java.io.File;
import java.io.IOException;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.CryptCodecProvider;

import net.ucanaccess.jdbc.JackcessOpenerInterface;

/**
 * Opens MS Access files for the UCanAccess driver, which loads this class by the name that
 * MsAccessBackendHelper gives in its jackcessOpener property, so that encrypted files can be read
 * with their password.
 */
public class MsAccessCryptCodecOpener implements JackcessOpenerInterface {
    public Database open(File file, String password) throws IOException {
        // Auto-sync off lets Jackcess hold writes instead of flushing them to the file after every
        // change.
        return new DatabaseBuilder(file).setAutoSync(false).setCodecProvider(new CryptCodecProvider(password)).open();
    }
}
