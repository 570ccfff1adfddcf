/*
 * Sends a user's feedback text to the server as a multipart POST on a background AsyncTask, along
 * with a subject line of account and device details and, when one exists, the app's log file.
 * send() sets up the multipart delimiters on the calling thread. doInBackground builds and writes
 * the request body, then reads the status code. onPostExecute hands the outcome to the listener
 * stored by the constructor. The outcome is null after an HTTP 200 and a localized error string
 * otherwise, so a listener tells success from failure by checking for null.
 */
package com.galdebex.vimo.manager.common;

import android.os.AsyncTask;

import com.galdebex.vimo.R;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.FeedbackListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.AppController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This class will take care of uploading feedback and logs to server
 */
public class FeedbackManager {

    /**
     * Instance of feedback listener
     */
    public FeedbackListener listener;


    /**
     * Constructor to initialize objects of feedback manager
     */
    public FeedbackManager(FeedbackListener callback) {
        // The listener may be null; onPostExecute checks it before calling, so a null callback
        // just discards the outcome.
        this.listener = callback;
    }

    /**
     * This method will send user feedback to vimo server
     *
     * @param feedback user's feedback to send into server
     */
    public void send(String feedback) {

        //Handle null feedback
        if (feedback == null) {
            // Replacing null with an empty string keeps URLEncoder.encode from receiving null
            // later; empty feedback still sends a "content" part with no text.
            feedback = "";
        }

        // CRLF ends every header and separator line of the multipart body.
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        // The boundary is the current time in milliseconds, so a boundary of 12345 gives separator
        // lines "--12345" and a closing line "--12345--".
        final String boundary = "" + System.currentTimeMillis();

        //Start executing background task to upload feedback
        new AsyncTask<String, Void, String>() {
            // Returns null only when the server answered 200; any exception is caught and turned
            // into the same error text as a non-200 reply.
            public String doInBackground(String... text) {

                //Store error message in this variable
                String errorMessage = null;
                // Declared outside the try so the catch block can still disconnect it.
                HttpURLConnection conn = null;

                try {
                    URL serverUrl = new URL("https://feedback.service.example/save-feedback");
                    conn = (HttpURLConnection) serverUrl.openConnection();
                    conn.setUseCaches(false);
                    // Output must be enabled before getOutputStream is called below, or the body
                    // cannot be written.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    // The boundary here must match the one written before each part, or the server
                    // cannot split the body.
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    Logger.message("Preparing user and device information");
                    // Joins "key=value" pairs with "; " into a single line that becomes the
                    // "subject" part.
                    String userDeviceInfo = "number=" + VimoDataManager.getManager().getMyNumber()
                            + "; userId=" + VimoDataManager.getManager().getUserId()
                            + "; deviceId=" + VimoDataManager.getManager().getDeviceId()
                            + "; Android=" + android.os.Build.VERSION.SDK_INT
                            + "; app=" + VimoDataManager.getAppVersionInfo()
                            + "; deviceModel=" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                            + "; isoCountryCode=" + VimoDataManager.getManager().getIsoCountryCode()
                            + "; email=" + PreferenceManager.getPreference().getString("userEmail")
                            + "; carrier=" + AppController.getCarrierName()
                            + "; reachable=" + AppController.getConnectedNetwork();

                    Logger.message("Finding log file to attach");
                    // This runs before the log file is checked and read, so any output it writes
                    // to that file is included in the attachment.
                    Logger.getLogger().writeLogIntoFile(true);

                    File myLogFile = new File(Logger.getLogFilePath());
                    // This marker tells the server whether to expect a file part; the same
                    // exists() check is repeated before attaching.
                    if (myLogFile.exists()) {
                        userDeviceInfo += ("; myLogFile=" + "Sending_feedback_with_attachment");
                    } else {
                        userDeviceInfo += ("; myLogFile=" + "Sending_feedback_without_attachment");
                    }
                    Logger.data("User and Device Info : " + userDeviceInfo);

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                    //Write user and device info
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    // Each part is a separator line, a header, a blank line, the value, and then
                    // one more blank line.
                    dos.writeBytes("Content-Disposition: form-data; name=\"subject\"" + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(userDeviceInfo + lineEnd);
                    dos.writeBytes(lineEnd);

                    //Add feedback data into post
                    Logger.message("Adding user feedback content");
                    // URLEncoder turns spaces into "+", which is then rewritten, so "hi there"
                    // becomes "hi%20there"; a literal "+" is already "%2B" and is not affected.
                    String encodedFeedback = URLEncoder.encode(text[0], "utf-8").replace("+", "%20");
                    Logger.data(encodedFeedback);
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"content\"" + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(encodedFeedback + lineEnd);
                    dos.writeBytes(lineEnd);

                    //Attach the log file if it exists
                    if (myLogFile.exists()) {
                        String myLogFileName = myLogFile.getName();

                        dos.writeBytes(twoHyphens + boundary + lineEnd);
                        // The server sees the log file's own name as the upload file name.
                        dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + myLogFileName + "\"" + lineEnd);
                        dos.writeBytes("Content-Type: multipart/form-data" + "; boundary=" + boundary + lineEnd);

                        dos.writeBytes(lineEnd);

                        FileInputStream fis = new FileInputStream(myLogFile);
                        try {
                            // The buffer is sized from the file length, so the whole log is held
                            // in memory and written in one call.
                            byte[] buffer = new byte[(int) myLogFile.length()];
                            fis.read(buffer);
                            dos.write(buffer);
                        } finally {
                            fis.close();
                        }

                        dos.writeBytes(lineEnd);
                        Logger.message("Sending feedback with attachment");

                    } else {
                        Logger.message("Sending feedback without attachment");
                    }

                    // The closing delimiter "--boundary--" must follow every part, including the
                    // optional attachment.
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    dos.flush();
                    dos.close();

                    Logger.message("Waiting for response from server");
                    // Any status other than 200, including other 2xx codes, is treated as a
                    // failure.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Logger.message("Feedback sent successfully");

                    } else {
                        Logger.error("Unable to submit feedback ");
                        errorMessage = VimoAppHelper.getString(R.string.fs_unable_to_submit_feedback);
                    }

                    Logger.message("Trying to close the connection");
                    // This disconnects on the normal path; the catch block disconnects separately
                    // when an exception occurs.
                    conn.disconnect();
                    Logger.message("Connection is closed");

                } catch (Exception ex) {
                    Logger.error("Unable to submit feedback " + ex);
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Errors in building the URL, writing the body or reading the reply all
                    // produce this one message.
                    errorMessage = VimoAppHelper.getString(R.string.fs_unable_to_submit_feedback);
                }

                return errorMessage;
            }


            @Override
            public void onPostExecute(String result) {
                // Runs on the main thread after doInBackground, receiving its null or error
                // string.
                if (listener != null) {
                    listener.onCompleted(result);
                }
            }
        }.execute(feedback);

    }
}
