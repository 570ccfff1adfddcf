package com.galdebex.vimo.manager.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.VimoEncryption;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class will manage image view to load image from cache or internet
 */
public class ImageDownloader {

    /**
     * Vimo instance of image loader to do image processing
     */
    public static ImageDownloader ourInstance = new ImageDownloader();
    /**
     * Directory name to store temporary image
     */
    public static final String TEMP_DIRECTORY_NAME = "tempImage";

    /**
     * This map will handle unique list of image loaded
     */
    public Map<String, Bitmap> loadedImageList;

    /**
     * This map will handle image view mapped with image url
     */
    public Map<String, ImageView> imageViewMap;
    /**
     * This will store instance of image directory file
     */
    public File tempImageDirectory;


    /**
     * Creates the downloader and prepares its cache directory
     */
    public ImageDownloader() {
        // These maps are keyed by the full image URL string.
        loadedImageList = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        imageViewMap = new HashMap<>();

        // Runs when the singleton is created at class load, so ViMoNetApplication must already
        // hold the application by then.
        initialize();
    }

    /**
     * This method will return the instance of image downloader
     *
     * @return instance of image downloader
     */
    public static ImageDownloader getInstance() {
        return ourInstance;
    }


    /**
     * This will update loaded image view with latest image
     *
     * @param image    image to set in the view
     * @param imageUrl url the image was loaded from
     */
    private void updateImage(Bitmap image, final String imageUrl) {
        // The bitmap is cached before the UI post. With no activity, no view is updated, but a
        // later getImage for the same URL sets it from this cache.
        loadedImageList.put(imageUrl, image);
        Activity activity = VimoAppHelper.getHelper().getActivity();

        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is looked up when the Runnable runs. If clearImageViews ran in
                    // between, nothing is drawn.
                    if (getImageViewMap().get(imageUrl) != null) {
                        getImageViewMap().get(imageUrl).setImageBitmap(loadedImageList.get(imageUrl));
                    }
                }
            });
        }

    }

    /**
     * This method will reset all stored image views
     */
    public void clearImageViews() {
        // The bitmap cache is kept, but getImage checks only this map, so the next request for a
        // cleared URL starts a new download thread.
        getImageViewMap().clear();
    }

    /**
     * This method will load image from url or the local cache to provided view
     *
     * @param view  imageview to map with image
     * @param imageUrl url of image source
     */
    public synchronized void getImage(ImageView view, String imageUrl) {

        if (view != null && imageUrl != null) {
            // Only the first view registered for a URL starts a download. Later calls do not
            // replace that view and only get the bitmap if it has already loaded.
            if (getImageViewMap().get(imageUrl) == null) {
                getImageViewMap().put(imageUrl, view);


                ImageDownloadThread imageDownloadThread = new ImageDownloadThread(imageUrl);
                imageDownloadThread.start();

            } else {
                if (loadedImageList.get(imageUrl) != null) {
                    view.setImageBitmap(loadedImageList.get(imageUrl));
                }
            }

        } else {
            Logger.error("getImage :: Can not load the image");
        }
    }


    /**
     * Return list of image view which mapped with image url
     *
     * @return image url mapped image view list
     */
    public synchronized Map<String, ImageView> getImageViewMap() {
        return this.imageViewMap;
    }

    /**
     * This method will initialize image downloader
     */
    public synchronized void initialize() {

        ContextWrapper cw = new ContextWrapper(ViMoNetApplication.getApplication().getApplicationContext());
        // The directory is fetched again only when it is missing or was deleted.
        if (tempImageDirectory == null || !tempImageDirectory.exists()) {
            tempImageDirectory = cw.getDir(TEMP_DIRECTORY_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * This thread will download the image in background
     */
    public class ImageDownloadThread extends Thread {

        /**
         * This will hold url of image
         */
        public String imageUrl;

        /**
         * This constructor will initiate the image download thread
         *
         * @param url url of the image to download
         */
        public ImageDownloadThread(String url) {
            imageUrl = url;
        }

        @Override
        public void run() {
            if (tempImageDirectory != null) {
                try {
                    // The cache file is named by the MD5 of the whole URL, so ".../a/photo.png" and
                    // ".../b/photo.png" get files of their own.
                    File imageFile = new File(tempImageDirectory, VimoEncryption.bytesToHex(MessageDigest.getInstance("MD5").digest(imageUrl.getBytes("UTF-8"))));
                    // A cache hit returns before any network access. A missing file, failed decode
                    // or exception falls through to the download.
                    if (imageFile.exists()) {
                        FileInputStream imageStream = new FileInputStream(imageFile);
                        Bitmap image;
                        try {
                            image = BitmapFactory.decodeStream(imageStream);
                        } finally {
                            imageStream.close();
                        }
                        if (image != null) {
                            updateImage(image, imageUrl);
                            return;
                        }
                    }
                } catch (Exception ex) {
                }
            }

            HttpURLConnection connect = null;
            InputStream inputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;

            try {
                URL url = new URL(imageUrl);
                connect = (HttpURLConnection) url.openConnection();
                connect.connect();

                // getContentLength returns -1 when the length is unknown, so responses without a
                // positive Content-Length are logged as unavailable.
                if (connect.getContentLength() > 0) {
                    inputStream = new BufferedInputStream(connect.getInputStream(), 8192);

                    byteArrayOutputStream = new ByteArrayOutputStream();

                    byte[] buffer = new byte[8192];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }

                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                    if (bitmap != null) {
                        try {
                            File imagePath = new File(tempImageDirectory, VimoEncryption.bytesToHex(MessageDigest.getInstance("MD5").digest(imageUrl.getBytes("UTF-8"))));

                            FileOutputStream fos = new FileOutputStream(imagePath);
                            // Always stored as PNG whatever the source format; the quality value
                            // is ignored for PNG. A failed write still lets the view update below.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                        } catch (Exception ex) {
                        }

                        updateImage(bitmap, imageUrl);
                    } else {
                        Logger.error("Error happened while downloading image from " + imageUrl);
                    }
                } else {
                    Logger.error("Image is not available at " + imageUrl);
                }

            } catch (Throwable io) {
                Logger.error("Unable to download the image :: " + imageUrl);

            } finally {

                try {
                    if (connect != null) {
                        connect.disconnect();
                    }

                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.flush();
                        byteArrayOutputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }
}
