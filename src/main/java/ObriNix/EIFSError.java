/*
 * Base checked exception for image decoding; toString wraps the stored message in a fixed prefix
 * and a trailing exclamation mark.
 */
package ObriNix;

// Work classes exceptions
public class EIFSError extends Exception {
    private String FError;

    EIFSError(String s) {
        FError = s;
    }

    public String toString() {
        return new StringBuffer().append("IFS Error: ").append(FError).
								  append("!").toString();
    }
}
