/*
 * Checked exception with no message or cause, declaring no members.
 */
package COM.elrolix.fme;

class TableDoesntExistException
    extends Exception
{
}
