/*
 * Checked exception thrown with no cause or wrapping the one given.
 */
package COM.elrolix.fme;

class TableProbablyDoesntExistException
    extends Exception
{

    TableProbablyDoesntExistException(){}
    TableProbablyDoesntExistException(Throwable cause){ super(cause); }

}
