/*
 * Reports a problem in the decompression map, placing the given detail after a fixed prefix.
 */
package ObriNix;

public class EIFSDecompressionMapError extends EIFSError {
    EIFSDecompressionMapError(String Error) {
        super(new StringBuffer().append("Decompression map error: ").
                              append(Error).toString());
    }
}
