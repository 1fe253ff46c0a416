/*
 * A Firebird backend helper that takes everything from GenericJdbcBackendHelper except the answer
 * that a commit must follow DDL statements.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMESession;

class FirebirdBackendHelper extends GenericJdbcBackendHelper
{
	FirebirdBackendHelper(JdbcLogger logger, JdbcBackendHelper.Direction direction, IFMESession session, IConnectionSettingsBuilder connectionSettingsBuilder)
	{
		super(logger, direction, session, connectionSettingsBuilder);
	}

	/**
	 * Differs from the generic helper only in returning true here.
	 */
	@Override
	public boolean requiresCommitAfterDdl()
	{
		return true;
	}
}
