// Stand-in for the JTAPI (javax.telephony) API, which no reachable registry serves: only the members this project calls.
package javax.telephony;

public class JtapiPeerFactory {
    /** Creates the JtapiPeer class of the given name. */
    public static JtapiPeer getJtapiPeer(String className) throws ReflectiveOperationException {
        // A null name fails here; JTAPI would load its default peer.
        return (JtapiPeer) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
