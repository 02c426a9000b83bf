/*
 * Checked exception that carries only a message and adds no fields or behaviour.
 */
package csir.cmore.lib.support;

public class NetworkSyncException extends Exception {

    public NetworkSyncException(String message) {
        super(message);
    }
}
