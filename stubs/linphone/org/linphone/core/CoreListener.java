// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

/** Everything the engine reports; Core fires these on the main looper. */
public interface CoreListener {

    /**
     * Each method here has an empty default body, so a listener needs to override only the events
     * it uses. In the Linphone SDK these interface methods are abstract, and the class
     * CoreListenerStub supplies the empty bodies.
     */
    default void onGlobalStateChanged(Core core, GlobalState state, String message) {}

    default void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {}

    default void onCallStateChanged(Core core, Call call, Call.State state, String message) {}

    default void onNetworkReachable(Core core, boolean reachable) {}

    default void onCallCreated(Core core, Call call) {}

    default void onDtmfReceived(Core core, Call call, int dtmf) {}

    default void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {}

    default void onCallEncryptionChanged(Core core, Call call, boolean on, String authenticationToken) {}

    default void onCallStatsUpdated(Core core, Call call, CallStats stats) {}

    default void onEcCalibrationAudioInit(Core core) {}

    default void onEcCalibrationAudioUninit(Core core) {}

    default void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {}

    default void onCallLogUpdated(Core core, CallLog callLog) {}

    default void onIsComposingReceived(Core core, ChatRoom room) {}

    default void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {}

    default void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {}

    default void onNewSubscriptionRequested(Core core, Friend friend, String url) {}

    default void onNotifyPresenceReceived(Core core, Friend friend) {}

    default void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body) {}

    default void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content body) {}

    default void onBuddyInfoUpdated(Core core, Friend friend) {}

    default void onPublishStateChanged(Core core, Event event, PublishState state) {}

    default void onConfiguringStatus(Core core, ConfiguringState status, String message) {}

    default void onInfoReceived(Core core, Call call, InfoMessage message) {}

    default void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {}

    default void onTransferStateChanged(Core core, Call transferred, Call.State state) {}

    default void onMessageSent(Core core, ChatRoom room, ChatMessage message) {}

    default void onNotifyPresenceReceivedForUriOrTel(Core core, Friend friend, String uriOrTel, PresenceModel presence) {}

    default void onChatRoomStateChanged(Core core, ChatRoom room, ChatRoom.State state) {}

    default void onChatRoomRead(Core core, ChatRoom room) {}

    default void onQrcodeFound(Core core, String result) {}

    default void onFriendListRemoved(Core core, FriendList list) {}

    default void onFriendListCreated(Core core, FriendList list) {}

    default void onReferReceived(Core core, String referTo) {}

    default void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {}

    default void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {}

    default void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url) {}
}
