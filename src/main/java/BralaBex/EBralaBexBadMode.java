/*
 * Signals a bit or byte read attempted while the reader is in the other mode.
 */
package BralaBex;

public class EBralaBexBadMode extends EBralaBexError {
    EBralaBexBadMode() {
        super("Bad bit/byte mode");
    }
}
