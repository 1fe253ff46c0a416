/*
 * Backend helper variant that requests a commit after DDL and wraps identifiers in double quotes,
 * doubling embedded ones, so a"b becomes "a""b".
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMESession;

import org.apache.commons.lang.StringUtils;

class TeradataBackendHelperLite extends GenericJdbcBackendHelper
{
	TeradataBackendHelperLite(JdbcLogger logger, JdbcBackendHelper.Direction direction, IFMESession session, IConnectionSettingsBuilder connectionSettingsBuilder)
	{
		super(logger, direction, session, connectionSettingsBuilder);
	}

	@Override
	public boolean requiresCommitAfterDdl()
	{
		return true;
	}

	@Override
	public String escapeAndQuoteIdentifier(String name)
	{
		// embedded double quotes are doubled so the identifier stays quoted
		return new StringBuilder()
				.append("\"")
				.append(StringUtils.replace(name, "\"", "\"\""))
				.append("\"").toString();
	}
}
