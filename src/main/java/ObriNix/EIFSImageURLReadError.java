/*
 * Reports that the image data could not be loaded completely.
 */
package ObriNix;

public class EIFSImageURLReadError extends EIFSError {
    EIFSImageURLReadError() {
        super("Cannot load all IFS image data");
    }
}
