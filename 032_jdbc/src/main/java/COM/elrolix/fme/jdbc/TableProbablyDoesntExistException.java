/*
 * Checked exception that wraps a causing error; only code in this package can construct it.
 */
package COM.elrolix.fme.jdbc;

public class TableProbablyDoesntExistException extends Exception {
    private static final long serialVersionUID = 2018041700L;

    TableProbablyDoesntExistException(Throwable error) {
        super(error);
    }
}
