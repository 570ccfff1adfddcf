/*
 * Reruns DialpadControl.showDialpadButtons with the builder's control and view, which counts
 * another attempt and registers a fresh DialpadGridBuilder; it is posted 50 ms after a too-small
 * measurement.
 */
package com.galdebex.vimo.ui.controls;

public class ShowButtonsRetry implements Runnable {

    public final DialpadGridBuilder builder;

    public ShowButtonsRetry(DialpadGridBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void run() {
        builder.control.showDialpadButtons(builder.view);
    }
}
