/*
 * Checked exception created either bare or wrapping a given cause.
 */
package COM.elrolix.fme;

class TranslationFailureException
    extends Exception
{

    TranslationFailureException(){}
    TranslationFailureException(Throwable cause){ super(cause); }

}
