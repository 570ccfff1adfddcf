// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/** What one side of a call offers: media and custom SIP headers. */
public class CallParams {

    final Map<String, String> headers = new HashMap<>();
    boolean audio = true;
    boolean video;
    boolean earlyMediaSending;
    MediaDirection videoDirection = MediaDirection.SendRecv;

    public void enableEarlyMediaSending(boolean enable) {
        earlyMediaSending = enable;
    }

    public void enableAudio(boolean enable) {
        audio = enable;
    }

    public void enableVideo(boolean enable) {
        video = enable;
    }

    public void setVideoDirection(MediaDirection direction) {
        videoDirection = direction;
    }

    public void addCustomHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getCustomHeader(String name) {
        return headers.get(name);
    }
}
