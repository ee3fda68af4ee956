/*
 * Raised when the data's leading signature does not match the expected header.
 */
package ObriNix;

public class ENotObriNixError extends EIFSError {
    ENotObriNixError() {
        super("Bad header: This isn't an IFS image");
    }
}
