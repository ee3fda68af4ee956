package ObriNix;

// For read bits/bytes input data
public class EIFSImageBadReadMode extends EIFSError {
    /**
     * TFractalHeader maps cached-file bit/byte mode errors to this.
     */
    EIFSImageBadReadMode() {
        super("Bad bit/byte read mode");
    }
}
