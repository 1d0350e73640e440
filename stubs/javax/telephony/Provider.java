// Stand-in for the JTAPI (javax.telephony) API, which no reachable registry serves: only the members this project calls.
package javax.telephony;

public interface Provider {
    int IN_SERVICE = 1;
    int OUT_OF_SERVICE = 2;
    int SHUTDOWN = 3;

    int getState();
    void addObserver(ProviderObserver observer);
    void removeObserver(ProviderObserver observer);
    Address getAddress(String name);
    void shutdown();
}
