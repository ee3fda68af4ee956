/*
 * Signals a byte read attempted past the end of the buffer.
 */
package BralaBex;

public class EBralaBexUnexpectedEOF extends EBralaBexError {
    EBralaBexUnexpectedEOF() {
        super("Unexpected EOF");
    }
}
