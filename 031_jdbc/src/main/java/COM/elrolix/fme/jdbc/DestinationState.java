/*
 * Tracks where a writer's destination table stands in the current transaction.
 */
package COM.elrolix.fme.jdbc;

/**
 * State of a writer feature type's table: not yet prepared, prepared in the open transaction, or
 * committed.
 */
public enum DestinationState
{
	UNPREPARED, PREPARED, COMMITED
}
