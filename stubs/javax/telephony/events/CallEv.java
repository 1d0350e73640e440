// Stand-in for the JTAPI (javax.telephony) API, which no reachable registry serves: only the members this project calls.
package javax.telephony.events;

import javax.telephony.Call;

public class CallEv {
    private final Call call;

    public CallEv(Call call) { this.call = call; }

    public Call getCall() { return call; }
}
