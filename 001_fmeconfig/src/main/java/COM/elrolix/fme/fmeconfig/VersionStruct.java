package COM.elrolix.fme.fmeconfig;

/**
 * Stores the server, format and schema versions of a package.
 * 
 */
public class VersionStruct {
	public String server;	 //!< The server version
	public String format;     //!< The version of the package format
	public String schema;     //!< The version of the package schema
	
	/**
	 * Values are stored as given, with no checks, so null is allowed.
	 */
	public VersionStruct(String server, String format, String schema) {
		super();
		this.server = server;
		this.format = format;
		this.schema = schema;
	}
}
