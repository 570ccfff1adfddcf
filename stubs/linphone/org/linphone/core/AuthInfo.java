// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

/** Credentials for one account; the switch checks them when a proxy registers. */
public class AuthInfo {

    final String username;
    final String password;
    final String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
