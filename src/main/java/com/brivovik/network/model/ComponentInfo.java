package com.brivovik.network.model;

/**
 * Address of one backend component as the directory service names it. Gson fills the fields by
 * name from the decrypted reply of servicedirectory.getComponent.
 */
public class ComponentInfo {

    private String domain;
    private int nport;
    private String componentIp;
    private String tokenTimeStamp;
    private int sipPort;
    private int tlsPort;

    /** Host name of the component (the SIP domain for the switch) */
    public String getDomain() {
        return domain;
    }

    /** Port of the component's socket.io server */
    public int getNport() {
        return nport;
    }

    public String getComponentIp() {
        return componentIp;
    }

    /** Time-stamped token the switch takes as SIP password */
    public String getTokenTimeStamp() {
        return tokenTimeStamp;
    }

    public int getSipPort() {
        return sipPort;
    }

    /** TLS port of the switch, 0 when it has none */
    public int getTlsPort() {
        return tlsPort;
    }
}
