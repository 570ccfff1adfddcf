package com.galdebex.vimo.utils.listener;

/**
 * Receives the outcome once the feedback has been submitted: null on success, else the error text.
 */
public interface FeedbackListener {
    void onCompleted(String errorMessage);
}
