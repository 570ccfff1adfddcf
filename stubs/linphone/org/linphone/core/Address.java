// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

/** A SIP address, sip:user@host:port;transport=... */
public class Address {

    String username;
    String domain;
    String displayName;
    int port;
    TransportType transport = TransportType.Udp;

    /** Null when the text is not a SIP address with a host. */
    static Address parse(String uri) {
        if (uri == null || !(uri.startsWith("sip:") || uri.startsWith("sips:"))) {
            return null;
        }
        Address address = new Address();
        String rest = uri.substring(uri.indexOf(':') + 1);
        int semi = rest.indexOf(';');
        if (semi >= 0) {
            String params = rest.substring(semi).toLowerCase();
            address.transport = params.contains("transport=tls") ? TransportType.Tls
                    : params.contains("transport=tcp") ? TransportType.Tcp : TransportType.Udp;
            rest = rest.substring(0, semi);
        }
        if (uri.startsWith("sips:")) {
            address.transport = TransportType.Tls;
        }
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            address.username = rest.substring(0, at);
            rest = rest.substring(at + 1);
        }
        int colon = rest.lastIndexOf(':');
        if (colon >= 0) {
            try {
                address.port = Integer.parseInt(rest.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            rest = rest.substring(0, colon);
        }
        if (rest.isEmpty()) {
            return null;
        }
        address.domain = rest;
        return address;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String asStringUriOnly() {
        return "sip:" + (username != null ? username + "@" : "") + domain + (port > 0 ? ":" + port : "")
                + (transport != TransportType.Udp ? ";transport=" + transport.name().toLowerCase() : "");
    }
}
