/*
 * Base checked exception for the byte and bit reader; it keeps one message and prints it between a
 * fixed prefix and an exclamation mark.
 */
package BralaBex;

public class EBralaBexError extends Exception {
    private String FError;

    EBralaBexError(String s) {
        FError = s;
    }

    public String toString() {
        return new StringBuffer().append("TBralaBex Error: ").
							append(FError).append("!").toString();
    }
}
