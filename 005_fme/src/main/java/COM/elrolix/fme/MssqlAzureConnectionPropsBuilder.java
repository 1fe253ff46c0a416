/*
 * Takes the SQL Server properties from the parent and then sets the two encryption properties, so
 * they win over any value the parent derived from the mapping file.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Builds the driver properties for Azure SQL Database: those of SQL Server, with the connection
 * always encrypted and the server certificate validated, as Azure accepts encrypted connections only.
 */
class MssqlAzureConnectionPropsBuilder extends MssqlConnectionPropsBuilder {
    @Override
    public Properties connectionProperties(String datasetName, IFMEMappingFile mappingFile, IFMESession session)
    throws Exception {
        // Called first, so the overrides below are applied last; the parent's other properties
        // pass through unchanged.
        Properties props = super.connectionProperties(datasetName, mappingFile, session);
        props.setProperty("encrypt", "true");
        props.setProperty("trustServerCertificate", "false");
        return props;
    }
}
