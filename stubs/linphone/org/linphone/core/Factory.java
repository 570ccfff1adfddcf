// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

/** Makes the engine's objects. */
public class Factory {

    private static final Factory instance = new Factory();
    boolean debug;
    String tag = "Linphone";

    public static Factory instance() {
        return instance;
    }

    /** With debug on, every call state is logged under the tag. */
    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
        this.tag = tag;
    }

    public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
        Core core = new Core(systemContext);
        core.settings.put("config", configPath);
        core.settings.put("factory_config", factoryConfigPath);
        return core;
    }

    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, passwd, domain);
    }
}
