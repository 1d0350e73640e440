// Stand-in for the JTAPI (javax.telephony) API, which no reachable registry serves: only the members this project calls.
package javax.telephony.events;

public class ProvShutdownEv implements ProvEv {
}
