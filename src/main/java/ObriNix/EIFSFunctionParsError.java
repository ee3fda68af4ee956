/*
 * Reports a bad parameter value, naming both the parameter and the function in quotes in the
 * message.
 */
package ObriNix;

public class EIFSFunctionParsError extends EIFSError {
    EIFSFunctionParsError(String FunctionName, String ParamName) {
        super(new StringBuffer().append("Bad parameter '").append(ParamName).
                                 append("' in function '").append(FunctionName).
                                 append("'").toString());
    }
}
