// Stand-in for Avaya's JTAPI client (com.avaya.jtapi.tsapi), which no reachable registry serves: only the members this project calls.
package com.avaya.jtapi.tsapi;

public interface LucentV5CallInfo {
    String getUCID();
}
