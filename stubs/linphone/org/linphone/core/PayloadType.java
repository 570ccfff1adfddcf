// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

/** An audio codec the engine can offer. */
public class PayloadType {

    final String mimeType;
    final int clockRate;
    boolean enabled = true;

    PayloadType(String mimeType, int clockRate) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return mimeType + "/" + clockRate;
    }

    public void enable(boolean enable) {
        enabled = enable;
    }

    public boolean enabled() {
        return enabled;
    }
}
