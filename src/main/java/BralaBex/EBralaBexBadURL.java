/*
 * Signals that no connection could be opened for a URL, quoting its external form in the message.
 */
package BralaBex;

import java.net.URL;

public class EBralaBexBadURL extends EBralaBexError {
    EBralaBexBadURL(URL url) {
        super(new StringBuffer().append("Bad URL - ").append(
                              url.toExternalForm()).toString());
    }
}
