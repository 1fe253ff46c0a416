/*
 * Checked exception whose only constructor wraps a causing throwable.
 */
package COM.elrolix.fme.jdbc;

public class TableProbablyDoesntExistException extends Exception {
  private static final long serialVersionUID = 2018041700L;

  public TableProbablyDoesntExistException(Throwable throwable) {
    super(throwable);
  }
}
