/*
 * Signals that the resource's data could not be fully loaded.
 */
package BralaBex;

public class EBralaBexReadError extends EBralaBexError {
    EBralaBexReadError() {
        super("Read error");
    }
}
