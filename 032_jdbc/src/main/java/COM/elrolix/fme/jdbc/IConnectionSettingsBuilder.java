/*
 * Each format supplies one implementation; both methods receive the same connection name, mapping
 * file and session, one returning the URL string and the other the Properties.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Builds the JDBC URL and the connection properties of one format from its mapping file.
 */
public interface IConnectionSettingsBuilder {
   String connectionString(String connection, IFMEMappingFile mappingFile, IFMESession session);

   Properties connectionProperties(String connection, IFMEMappingFile mappingFile, IFMESession session);
}
