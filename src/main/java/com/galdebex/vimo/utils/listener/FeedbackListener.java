package com.galdebex.vimo.utils.listener;

/**
 * Receives the feedback text once the user has finished entering it.
 */
public interface FeedbackListener {
    void onCompleted(String feedback);
}
