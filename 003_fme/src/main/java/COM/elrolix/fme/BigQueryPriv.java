/*
 * Holds a constant of the Google BigQuery reader in a class whose only constructor is private, so
 * it is never instantiated.
 */
package COM.elrolix.fme;

// Private constants of the Google BigQuery reader
public final class BigQueryPriv
{
    // The built-in client's secret, kept encrypted and opened by BigQueryCommon.decrypt. The
    // encrypted value belongs to the registered built-in client and is not in this source tree,
    // so it is empty here: without _USE_CUSTOM_CLIENT the secret is empty, which only a named
    // OAuth connection (an access token, no refresh) can do without.
    public static final String kFMEEncryptedClientSecret = "";

    private BigQueryPriv()
    {
    }
}
