package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Creates connection properties.
 */
class SapHanaCloudConnectionPropsBuilder extends SapHanaBaseConnectionPropsBuilder {
  /**
   * Returns properties for establishing a connection to SapHana.
   *
   * @param dataSource  Full SapHana connection parameters
   * @param ddfile      The mapping file
   * @param session     The FMESession.
   * @return The connection properties.
   * @throws Exception
   */
  @Override
  public Properties connectionProperties(final String dataSource, final IFMEMappingFile ddfile,
                                         final IFMESession session)
          throws Exception
  {
    Properties props = super.connectionProperties(dataSource, ddfile, session);
    // Cloud connections always encrypt and validate the server certificate. Unlike the on-premise
    // builder, no directive can turn this off.
    props.setProperty("encrypt", String.valueOf(true));
    props.setProperty("validateCertificate", String.valueOf(true));
    return props;
  }
}
