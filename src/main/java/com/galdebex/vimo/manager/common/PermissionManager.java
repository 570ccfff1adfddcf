package com.galdebex.vimo.manager.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdebex.vimo.utils.AppVariables;
import com.brivovik.network.helper.Logger;

/**
 * This class will take care of requesting run time permission
 */
public class PermissionManager {

    /**
     * This variable store current instance of permission Manager
     */
    public static final PermissionManager ourInstance = new PermissionManager();

    /**
     * This list store PERMISSIONS required from user
     */
    public String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE};

    /**
     * Return the current instance of permission manager
     *
     * @return instance of permission manager
     */
    public static PermissionManager getInstance() {
        return ourInstance;
    }

    /**
     * This method will ask user for contact permission
     *
     * @param context activity
     */
    public void askContactPermissions(Activity context) {
        Logger.method(this, " askPermissions");
        String[] permissions = new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        };
        if (!hasPermissions(context, permissions)) {
            // Request code 8 is shared with askPermissions(Activity, String[]), while the core set
            // uses 13. Result handlers can tell only these two groups apart.
            ActivityCompat.requestPermissions(context, permissions, AppVariables.PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    /**
     * This method will ask permissions required to work
     *
     * @param context activity
     */
    public void askPermissions(final Activity context) {
        Logger.method(this, " askPermissions");

        if (!hasPermissions(context, PERMISSIONS)) {
            // The whole list is requested when any single entry is missing.
            ActivityCompat.requestPermissions(context, PERMISSIONS, AppVariables.PERMISSIONS_REQUEST_FOR_OTHERS);
        }
    }

    /**
     * This method is used to find out permission are already granted or not
     *
     * @param context     context
     * @param permissions permissions to check
     * @return true is all permissions are granted else false
     */
    public boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array returns true, so callers make no request.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // Stops at the first permission that is not granted.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This method is to ask list of permission to user
     *
     * @param context     activity
     * @param permissions list of permissions
     */
    public void askPermissions(Activity context, String[] permissions) {
        Logger.method(this, " askPermissions");

        if (!hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(context, permissions, AppVariables.PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }
}
