package com.brivovik.network.listener;

/**
 * This interface help to socket monitoring for socket events - disconnect
 */
public interface SocketIoManagerListener {
    /**
     * This method helps to recognize the what component disconnected with the reason.
     *
     * @param componentName  particular component to which reason belongs to
     * @param reason         reason of the disconnection
     * @param trialOfConnect number of connection attempts
     */
    void didDisconnected(String componentName, String reason, int trialOfConnect);
}
