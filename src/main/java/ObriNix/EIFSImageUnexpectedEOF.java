/*
 * Reports input that ended too early and names the function that was reading at the time.
 */
package ObriNix;

// For read bits/bytes input data
public class EIFSImageUnexpectedEOF extends EIFSError {
    EIFSImageUnexpectedEOF(String FunctionName) {
        super(new StringBuffer().append("Unexcpected EOF in function '").
                                 append(FunctionName).append("'").toString());
    }
}
