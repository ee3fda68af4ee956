/*
 * Signals a seek target below zero or beyond the loaded byte length.
 */
package BralaBex;

public class EBralaBexBadSeek extends EBralaBexError {
    EBralaBexBadSeek() {
        super("Invalid offset position");
    }
}
