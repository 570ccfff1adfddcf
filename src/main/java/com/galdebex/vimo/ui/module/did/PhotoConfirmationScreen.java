/*
 * Takes a photo with the camera, shrinks it, shows it for confirmation and uploads it with the
 * extension. Once the upload succeeds, it continues down one of several paths, chosen by which
 * arguments the screen was given. onCreateView reads those arguments and opens the camera. The
 * captured bitmap comes back through updateScreen, which writes it as a JPEG to a cache file,
 * resizes it and keeps it in imageToUpload for the upload button. After a successful upload,
 * startPayment picks the next step, and the socket replies it triggers are handled in onSuccess
 * and onFailure, keyed by request id.
 */
package com.galdebex.vimo.ui.module.did;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.ImageUploader;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.model.didnumber.SelectedInfo;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.get_number.GetNumberDetailScreen;
import com.galdebex.vimo.ui.module.payment.PaymentScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.ImageUploaderListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoConfirmationScreen extends VimoBaseScreen implements ConnectionListener {
    public ImageView photo;
    /**
     * Read from the arguments on first view creation; any of them may be null, and which ones are
     * non-null decides the branch taken in startPayment.
     */
    public String didIsoCountryCode, fullExtension, regionCode;
    public SelectedInfo selectedInfo;
    /**
     * Set only by updateScreen, so it stays null until a camera result has been processed; the
     * upload button refuses to upload while it is null.
     */
    public Bitmap imageToUpload;
    public PhotoConfirmationScreen() {
        screenName = "PhotoConfirmationScreen";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built only once and then reused, so the arguments are read and the camera is
        // launched only on first creation, not every time the view is returned again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_photo_confirmation, container, false);
            didIsoCountryCode = getArguments().getString("didIsoCountryCode");
            regionCode = getArguments().getString("regionCode");
            fullExtension = getArguments().getString("fullExtension");
            selectedInfo = getArguments().getParcelable("service");
            photo = (ImageView) contentView.findViewById(R.id.photo);
            Button btnRetake = (Button) contentView.findViewById(R.id.btnRetake);
            btnRetake.setOnClickListener(this);
            Button btnUpload = (Button) contentView.findViewById(R.id.btnUpload);
            btnUpload.setOnClickListener(this);
            // The camera opens as soon as the screen first appears; the captured image reaches
            // this screen later through updateScreen.
            startCamera();
        }
        return contentView;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btnRetake) {
            startCamera();
        } else if (vId == R.id.btnUpload) {
            if (imageToUpload == null) {
                Logger.error(screenName + " :: Not yet selected the image");
                AlertViewManager.showAlert(R.string.ps_please_make_a_photo_of_yourself);
                return;
            }
            // This loader is dismissed inside onUploadFinished whatever the status, so every
            // upload attempt closes it.
            LoaderManager.showLoader(getActivity(), null);// Show a progress without message
            new ImageUploader().uploadImage(imageToUpload, fullExtension, new ImageUploaderListener() {
                @Override
                public void onUploadFinished(int status) {
                    Logger.method(this, "onUploadFinished :: " + status);
                    LoaderManager.dismiss();// To close the progress
                    // Only status 200 moves on; any other status leaves imageToUpload as it is, so
                    // the user can press upload again without retaking the photo.
                    if (status == 200) {// if uploaded successfully, go for payment
                        startPayment();
                    } else {
                        VimoAppHelper.showToast(screenName + " :: Unable to upload your document. Please try again.");
                    }
                }
            });
        }
    }

    /**
     * Branch order: with no selectedInfo, a non-null fullExtension means an ID was resent for an
     * existing number, and otherwise country and region codes request a trial number. With
     * selectedInfo, a payment method sends a buy request at once, and no payment method opens
     * PaymentScreen to choose one.
     */
    private void startPayment() {
        Logger.method(this, "startPayment");
        if (selectedInfo == null) {
            if (fullExtension != null) {
                AlertViewManager.showAlert(R.string.ans_thanks_for_resending_your_id);
                DidNumberManager.getManager().setUpdatedFullExtension(fullExtension);
                // Stores the resent extension and reloads the number list before the screens are
                // cleared, so the my-number tab shown next can reflect it.
                DidNumberManager.getManager().loadMyNumbers();
                if (getVimoActivity() != null) {
                    VimoBaseActivity vimoActivity = getVimoActivity();
                    // goToRoot clears the stacked screens before the dashboard is switched to the
                    // my-number tab.
                    vimoActivity.goToRoot();
                    ((DashboardActivity) vimoActivity).showScreenPage(TAB_MY_NUMBER);
                } else {
                    Logger.error("PhotoConfirmationScreen :: Activity instance is not available to clear the screens");
                }
            } else if (didIsoCountryCode != null && regionCode != null) {// Request a trial extension for the region
                LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
                RequestParam param = VimoRequestParam.myParam();
                param.addParam("didIsoCountryCode", didIsoCountryCode);
                param.addParam("regionCode", regionCode);
                // The reply comes back to onSuccess or onFailure of this screen under the
                // ServiceTrialExtension request id.
                VimoSocketNetwork.send(param, RequestID.ServiceTrialExtension, 3000, "clientedge", this);
            } else {
                Logger.error(screenName + " :: Selected extension information is not available. Need to start the flow again");
                VimoAppHelper.showAlertView(getActivity(), null, VimoAppHelper.getString(R.string.unable_to_process_your_request_please_try_again_later));
            }
        } else {
            if (selectedInfo.getPaymentMethod() != null) {
                LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
                RequestParam param = VimoRequestParam.myParam();
                param.addParam("paymentMethod", selectedInfo.getPaymentMethod());
                param.addParam("extension", selectedInfo.getExtension());
                param.addParam("durationType", selectedInfo.getBuyingOptions().getDurationType());
                // Numbers are turned into strings by prefixing an empty string, so a duration of
                // 12 is sent as "12".
                param.addParam("duration", "" + selectedInfo.getBuyingOptions().getDuration());
                param.addParam("cost", "" + selectedInfo.getBuyingOptions().getCost());
                VimoSocketNetwork.send(param, RequestID.ServiceBuyExtension, this);
            } else {
                PaymentScreen paymentScreen = new PaymentScreen();
                Bundle args = new Bundle();
                args.putParcelable("service", selectedInfo);
                paymentScreen.setArguments(args);
                // No request is sent on this path, so no loader is shown; the service is passed on
                // under the same "service" key this screen read it from.
                addScreen(paymentScreen);
            }
        }
    }

    @Override
    public void onSuccess(Object response, int reqId) {
        Logger.method(this, "onSuccess");
        // processServerResponse turns the raw reply into a model object; a null result ends
        // handling after dismissing the loader, and a request id other than the two handled below
        // is ignored.
        Object resp = VimoSocketNetwork.network().processServerResponse(response, this, reqId);
        if (resp == null) {
            Logger.error(screenName + " :: Received null response for request id " + reqId);
            LoaderManager.dismiss();
            return;
        }
        if (reqId == RequestID.ServiceBuyExtension.myReqId()) {// Buy number request
            final InitTrans initTrans = (InitTrans) resp;
            // Records the bought extension, reloads the number list and broadcasts
            // "reloadServiceReceiver" so listeners can refresh, then closes the loader and returns
            // to the root screen.
            DidNumberManager.getManager().setUpdatedFullExtension(initTrans.getFullExtension());
            DidNumberManager.getManager().reloadMyNumbers();
            VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);
            LoaderManager.dismiss();
            if (getVimoActivity() != null)
                getVimoActivity().goToRoot();
            else
                Logger.error(screenName + " :: Activity is not active to close photo confirmation screen");
        } else if (reqId == RequestID.ServiceTrialExtension.myReqId()) {// Get trial number request
            final InitTrans initTrans = (InitTrans) resp;
            // An extension that is null, empty or only whitespace, such as "  ", is treated as
            // missing.
            if (initTrans.getFullExtension() == null || initTrans.getFullExtension().trim().length() == 0) {
                Logger.error(screenName + " :: Full extension is not received. Showing **please contact vimo team** message");
                // Reuses onFailure so the loader is dismissed and the contact message is shown
                // through the same alert path as a server failure.
                onFailure(getString(R.string.please_contact_team_vimo), -11111111, reqId);
            } else {
                // A valid trial extension is handed to GetNumberDetailScreen under the "extension"
                // key.
                GetNumberDetailScreen detailScreen = new GetNumberDetailScreen();
                Bundle args = new Bundle();
                args.putString("extension", initTrans.getFullExtension());
                detailScreen.setArguments(args);
                addScreen(detailScreen);
            }
        }
    }

    @Override
    public void onFailure(String message, int errorCode, int reqId) {
        Logger.method(this, "onFailure");
        Logger.error(screenName + " :: Request ID : " + reqId + " ==> " + message);
        LoaderManager.dismiss();
        // A null message only dismisses the loader and logs, without showing an alert.
        if (message != null)
            AlertViewManager.showAlert(message);
    }

    /**
     * On API 23 and later, any missing camera or storage permission is requested and the method
     * returns without opening the camera; it goes on only when both are already granted. It then
     * inserts an empty MediaStore image entry so the camera app can write the full-size photo to
     * that uri.
     */
    public void startCamera() {
        Logger.method(this, "startCamera");
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            if (VimoAppHelper.permissionNotGranted("android.permission.CAMERA"))
                permissions.add("android.permission.CAMERA");
            if (VimoAppHelper.permissionNotGranted("android.permission.WRITE_EXTERNAL_STORAGE"))
                permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissions.size() > 0) {
                String[] pers = permissions.toArray(new String[permissions.size()]);
                ActivityCompat.requestPermissions(getActivity(), pers, PERMISSIONS_REQUEST_CAMERA);
                result = false;
            }
        }
        if (!result)
            return;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        Uri imageUri = getVimoActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (imageUri != null) {
            Logger.message(screenName + " :: imageUri.getPath() :: " + imageUri);
            // The uri is saved in preferences under "imageUri" as a string.
            PreferenceManager.getPreference().addPreference("imageUri", imageUri.toString());
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Three different extra keys all ask for the front camera; a camera app ignores any
            // extras it does not read, so sending all three does no harm.
            imageCaptureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);// For front camera
            imageCaptureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);// For front camera
            imageCaptureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);// For front camera
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // The result is delivered to the activity under CAMERA_REQUEST rather than to this
            // screen directly.
            ActivityCompat.startActivityForResult(getActivity(), imageCaptureIntent, CAMERA_REQUEST, null);
        } else {
            // If the MediaStore entry cannot be created, only a toast is shown and no camera is
            // opened.
            VimoAppHelper.showToast(R.string.unable_to_process_your_request_please_try_again_later);
        }
    }

    @Override
    public void updateScreen(Object resultData) {
        Logger.method(this, "updateScreen");
        if (resultData != null && resultData instanceof Bitmap) {
            try {
                Bitmap temp = (Bitmap) resultData;
                String filePath = VimoAppHelper.getHelper().getCacheDir("temp.jpg").getAbsolutePath();
                FileOutputStream fOut = new FileOutputStream(filePath);
                Logger.data("temp.getWidth() == " + temp.getWidth() + "   temp.getHeight() == " + temp.getHeight());
                // Quality follows the longer side: a 4000x3000 photo takes the width branch, and
                // 4000 > 2000 gives 50. A 900x1200 photo takes the height branch, and 1200 > 1000
                // gives 80. A side of 1000 or less keeps 100. Equal sides fall into the height
                // branch.
                int compressionQuality = 3;
                if (temp.getWidth() > temp.getHeight()) {
                    if (temp.getWidth() > 10000)
                        compressionQuality = 3;
                    else if (temp.getWidth() > 8000)
                        compressionQuality = 8;
                    else if (temp.getWidth() > 5000)
                        compressionQuality = 20;
                    else if (temp.getWidth() > 2000)
                        compressionQuality = 50;
                    else if (temp.getWidth() > 1000)
                        compressionQuality = 80;
                    else
                        compressionQuality = 100;
                } else {
                    if (temp.getHeight() > 10000)
                        compressionQuality = 3;
                    else if (temp.getHeight() > 8000)
                        compressionQuality = 8;
                    else if (temp.getHeight() > 5000)
                        compressionQuality = 20;
                    else if (temp.getHeight() > 2000)
                        compressionQuality = 50;
                    else if (temp.getHeight() > 1000)
                        compressionQuality = 80;
                    else
                        compressionQuality = 100;
                }
                Logger.message(screenName + " :: Quality to be reduced :: " + compressionQuality);
                temp.compress(Bitmap.CompressFormat.JPEG, compressionQuality, fOut);
                fOut.flush();
                fOut.close();
                Logger.message(screenName + " :: Stored the image in temp file");
                // A second pass decodes the temp file and scales it to fit within 800x800 at
                // quality 100; the first pass only lowers the JPEG size before this decode.
                Compressor compressor = new Compressor(getContext());
                compressor.setMaxHeight(800);
                compressor.setMaxWidth(800);
                compressor.setQuality(100);
                compressor.setCompressFormat(Bitmap.CompressFormat.JPEG);
                imageToUpload = compressor.compressToBitmap(new File(filePath));
            } catch (IOException e) {
                e.printStackTrace();
                imageToUpload = null;
            }
            // If the temp file could not be written or compressToBitmap returned null, the raw
            // camera bitmap is used instead, so any Bitmap result leaves imageToUpload non-null.
            if (imageToUpload != null)
                photo.setImageBitmap(imageToUpload);
            else {
                imageToUpload = (Bitmap) resultData;
                photo.setImageBitmap(imageToUpload);
            }
        } else if (resultData != null && resultData instanceof String) {
            Logger.error(screenName + " :: Received null image");
            getVimoActivity().goBack();
        }
    }
}
