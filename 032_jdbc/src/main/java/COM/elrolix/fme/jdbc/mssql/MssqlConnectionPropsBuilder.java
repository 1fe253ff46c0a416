/*
 * Adds encryption and multi-subnet failover flags to the base SQL Server properties; each flag
 * defaults to false when its directive is absent or unreadable.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

class MssqlConnectionPropsBuilder extends MssqlBaseConnectionPropsBuilder {
    @Override
    public Properties connectionProperties(
            String datasetName, IFMEMappingFile format, IFMESession session) throws Exception {
        Properties properties = super.connectionProperties(datasetName, format, session);

        Boolean encryptConnection = false;
        try {
            encryptConnection = format.fetchBoolean("_ENCRYPT_CONNECTION");
        }
        catch (Exception e) {}

        properties.setProperty("encrypt", encryptConnection.toString());
        // trustServerCertificate is always the inverse of encrypt: with _ENCRYPT_CONNECTION true
        // this gives encrypt=true and trust=false, and when it is false or missing, encrypt=false
        // and trust=true.
        properties.setProperty("trustServerCertificate", Boolean.valueOf(!encryptConnection).toString());
        Boolean multiSubnetFailover = false;
        try {
            multiSubnetFailover = format.fetchBoolean("_MULTI_SUBNET_FAILOVER");
        }
        catch (Exception e) {}
        properties.setProperty("multiSubnetFailover", multiSubnetFailover.toString());

        return properties;
    }
}
