/*
 * Reports that the image's URL could not be used.
 */
package ObriNix;

public class EIFSImageBadURL extends EIFSError {
    EIFSImageBadURL() {
        super("Bad URL of IFS image");
    }
}
