/*
 * Callback that receives an integer status when an image upload finishes.
 */
package com.galdebex.vimo.utils.listener;

public interface ImageUploaderListener {
    void onUploadFinished(int status);
}
