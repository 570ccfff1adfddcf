/*
 * Uploads a bitmap as a PNG in a multipart POST on a background AsyncTask and reports an integer
 * outcome to an ImageUploaderListener. The body holds a userId part read from preferences, an
 * optional fullExtension part and the image file. An upload counts as successful only when the
 * HTTP status is 200 and the JSON reply has a status of 200 and a non-empty url. The listener then
 * receives 200; in every other case it receives -1.
 */
package com.galdebex.vimo.manager.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.galdebex.vimo.utils.listener.ImageUploaderListener;
import com.brivovik.network.helper.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * This class will provide functionality to upload images to vimo server
 */
public class ImageUploader {

    /**
     * TAG name for logging print statement
     */
    public static final String TAG = "ImageUploader";

    /**
     * This method will trigger image to upload into vimo server
     *
     * @param fileObj       bitmap object of image to upload
     * @param fullExtension extension of image to upload
     * @param callback      to inform user about image uploading completed or not
     */
    public void uploadImage(Bitmap fileObj, final String fullExtension, final ImageUploaderListener callback) {
        // A null bitmap returns before any task starts, so the listener is never called.
        if (fileObj == null) {
            Logger.error(TAG + " :: Received invalid image.");
            return;
        }
        // A null callback is only logged; the upload still runs and onPostExecute skips notifying.
        if (callback == null) {
            Logger.error(TAG + " :: Invalid listener for image uploader");
        }

        // upload the file
        new AsyncTask<Bitmap, Void, Integer>() {
            @Override
            public Integer doInBackground(Bitmap... images) {
                // Each upload gets its own time-based boundary, which must match the Content-Type
                // header and every separator line.
                final String boundary = "" + System.currentTimeMillis();
                // This stays -1 unless the JSON check sets it, so a non-200 status, unexpected
                // JSON or any exception all yield -1.
                Integer responseCode = -1;

                HttpURLConnection conn = null;
                try {
                    URL serverUrl = new URL("https://api.service.example/api/upload");
                    conn = (HttpURLConnection) serverUrl.openConnection();
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    Logger.message(TAG + " :: Attaching image to upload");

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + "userId" + "\"\r\n");
                    dos.writeBytes("\r\n");
                    // getString returns null when no userId is stored; writeBytes then throws, the
                    // catch handles it, and the result is -1.
                    dos.writeBytes(PreferenceManager.getPreference().getString("userId"));
                    dos.writeBytes("\r\n");

                    // When fullExtension is null this part is left out entirely.
                    if (fullExtension != null) {
                        dos.writeBytes("--" + boundary + "\r\n");
                        dos.writeBytes("Content-Disposition: form-data; name=\"fullExtension\"\r\n");
                        dos.writeBytes("\r\n");
                        dos.writeBytes(fullExtension);
                        dos.writeBytes("\r\n");
                    }

                    Bitmap image = images[0];
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The PNG is encoded fully into memory before writing; being lossless, PNG
                    // does not use the quality value of 100.
                    image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] buffer = byteArrayOutputStream.toByteArray();

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + "test_image_filename.png" + "\"\r\n");
                    dos.writeBytes("Content-Type: image/png" + "; boundary=" + boundary + "\r\n");

                    dos.writeBytes("\r\n");

                    dos.write(buffer);

                    dos.writeBytes("\r\n");

                    // The closing delimiter ends the body after the file part.
                    dos.writeBytes("--" + boundary + "--" + "\r\n");
                    dos.flush();
                    dos.close();

                    Logger.message(TAG + " :: Waiting for response from server");
                    // The response body is read only after a 200 reply.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        Logger.message(TAG + " :: response :: " + response);

                        JSONObject jsonObject = new JSONObject(response.toString());
                        // Both keys are required, so {"status":200,"url":"x"} passes and
                        // {"status":200,"url":""} fails; a non-numeric status makes getInt throw,
                        // giving -1.
                        if (jsonObject.has("status") && jsonObject.has("url") && jsonObject.getInt("status") == 200 && jsonObject.getString("url").length() > 0) {
                            responseCode = HttpURLConnection.HTTP_OK;
                            Logger.message(TAG + " :: Image uploaded successfully");
                        }
                    }

                    Logger.message(TAG + " :: Trying to close the connection");
                    // This disconnects on the normal path; the catch block disconnects if anything
                    // threw before this point.
                    conn.disconnect();
                    Logger.message(TAG + " :: Connection is closed");

                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Logger.error(TAG + " :: Unable to upload the image");
                    }

                } catch (Exception ex) {
                    Logger.error(TAG + " :: Unable to upload the image " + ex);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return responseCode;
            }


            @Override
            public void onPostExecute(Integer result) {
                Logger.message(TAG + " :: onPostExecute :: " + result);

                if (callback != null) {
                    // Runs on the main thread and receives either 200 or -1.
                    callback.onUploadFinished(result);
                }
            }
        }.execute(fileObj);
    }
}
