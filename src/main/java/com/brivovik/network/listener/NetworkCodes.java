package com.brivovik.network.listener;

/**
 * Failure codes the networking library hands to its listeners. The user-visible message for each
 * is the one given to NetworkManager.configureNetworkManager.
 */
public interface NetworkCodes {
    /** No active network */
    int EC_NETWORK_DOWN = -5001;
    /** The server could not be reached */
    int EC_CONNECT_ERROR = -5002;
    /** The connection was not made in time */
    int EC_CONNECT_TIMEOUT = -5003;
    /** The connection closed before the reply came */
    int EC_DISCONNECTED = -5004;
    /** The directory service gave no usable component */
    int EC_COMPONENT_INVALID = -5005;
    /** The socket could not be made for the given host */
    int EC_SOCKET_ERROR = -5006;
    /** No reply within the request's timeout */
    int EC_REQUEST_TIMEOUT = -5007;
    /** The reply is not what the request expects */
    int EC_INVALID_RESPONSE = -5008;
}
