package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Creates connection properties.
 */
class SapHanaConnectionPropsBuilder extends SapHanaBaseConnectionPropsBuilder {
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

    // See if an SSL directive is present and default to false.
    Boolean sslEnabled = false; // default false
    // A missing or unreadable _ENCRYPT_CONNECTION directive leaves encryption off, because any
    // exception from fetchBoolean is swallowed.
    try {
      sslEnabled = ddfile.fetchBoolean("_ENCRYPT_CONNECTION");
    } catch (Exception e) {
      // Don't need to do anything here.
    }

    // One flag drives both settings, so encryption never runs without certificate validation.
    props.setProperty("encrypt", sslEnabled.toString());
    props.setProperty("validateCertificate", sslEnabled.toString());
    return props;
  }
}
