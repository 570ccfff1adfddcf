/*
 * Holds the SIP settings in one object made when the class loads and reached only through
 * getInstance. Each setter overwrites its field with no check and each getter returns the stored
 * value as it is. Until the app sets them, the booleans read as false, the strings and sipAuthInfo
 * as null, and the ints as 0. No method is synchronized, so the whole state is shared without
 * locking.
 */
package com.brivovik.sipmno;

import com.brivovik.sipmno.model.SipAuthInfo;

/**
 * Process-wide SIP settings, filled by the app at start-up and read by SipManager.
 */
public class SipConfiguration {

    /**
     * Created during class initialisation, so getInstance never returns null and needs no lazy
     * check or lock.
     */
    private static final SipConfiguration instance = new SipConfiguration();

    /**
     * Every field below is reached only through the accessors of the single instance, so a value
     * set anywhere is seen by every later reader.
     */
    private boolean debugMode;
    private boolean videoCall;
    private SipAuthInfo sipAuthInfo;
    private String appName;
    private String channelName;
    private String isoCountryCode;
    private int logoResourceId;
    private int ringtone;
    private int ringback;
    private int linphonercDefault;
    private int linphonercFactory;
    private int lpconfig;
    private int rootca;
    private int vcardGrammar;

    /**
     * A private constructor keeps the instance above the only one that exists.
     */
    private SipConfiguration() {
    }

    public static SipConfiguration getInstance() {
        return instance;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    /**
     * Null until the first setSipAuthInfo; the same object is handed out every time.
     */
    public SipAuthInfo getSipAuthInfo() {
        return sipAuthInfo;
    }

    public void setSipAuthInfo(SipAuthInfo sipAuthInfo) {
        this.sipAuthInfo = sipAuthInfo;
    }

    public int getRingtone() {
        return ringtone;
    }

    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

    public void setRingback(int ringback) {
        this.ringback = ringback;
    }

    public void setLinphonerc_default(int linphonercDefault) {
        this.linphonercDefault = linphonercDefault;
    }

    public void setLinphonerc_factory(int linphonercFactory) {
        this.linphonercFactory = linphonercFactory;
    }

    public void setLpconfig(int lpconfig) {
        this.lpconfig = lpconfig;
    }

    public void setRootca(int rootca) {
        this.rootca = rootca;
    }

    public void setVcard_grammar(int vcardGrammar) {
        this.vcardGrammar = vcardGrammar;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setLogoResourceId(int logoResourceId) {
        this.logoResourceId = logoResourceId;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }
}
