// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/** One account on the switch: identity, server, route and its registration state. */
public class ProxyConfig {

    final Map<String, String> headers = new HashMap<>();
    Address identity;
    String serverAddr;
    String route;
    int expires;
    boolean registerEnabled;
    boolean registering;
    RegistrationState state = RegistrationState.None;

    ProxyConfig() {
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setIdentityAddress(Address identity) {
        this.identity = identity;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setCustomHeader(String name, String value) {
        headers.put(name, value);
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    /** The host of the identity address. */
    public String getDomain() {
        return identity != null ? identity.domain : null;
    }

    public RegistrationState getState() {
        return state;
    }
}
