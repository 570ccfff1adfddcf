package com.brivovik.network.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.model.MccMnc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * This AppController is the Singleton class which will provide information about the device network
 * and carrier through static getters
 */
public class AppController {

    /**
     * MCC/MNC list loaded once from the assets and cached
     */
    public static ArrayList<MccMnc> mccMncList;
    /**
     * Instance of AppController to work as a Singleton class
     */
    public static final AppController instance = new AppController();

    /**
     * This method will helps to initialize the class public and singleton call
     * @return instance of AppController object
     */
    public static AppController getInstance() {
        return instance;
    }

    /**
     * This method will help to get the carrier name through telephony manager, if carrier name is
     * empty or not available return "None"
     *
     * @return String value of the carrier name
     */
    public static String getCarrierName() {
        TelephonyManager telephonyManager = (TelephonyManager) ViMoNetApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        String name = "None";
        if (telephonyManager != null) {
            String networkOperatorName = telephonyManager.getNetworkOperatorName();

            if (networkOperatorName != null && networkOperatorName
                    .trim().length() > 0) {
                name = networkOperatorName;
            }
        }
        return name;
    }

    /**
     * To check Wifi or others is having the internet connection available
     *
     * @return String Value of the connection, what is connected and what status of connection either active or not
     */
    public static String getConnectedNetwork() {

        ConnectivityManager cm = (ConnectivityManager)
                ViMoNetApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            return (activeNetwork != null && activeNetwork.isConnected()) ?
                    (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? "WIFI" :
                            "Mobile Data" : "No network connection";
        } else {
            return "None";
        }

    }

    /**
     * ArrayList<MccMnc> list will be initialized from assets file named "mccmnc.json"
     * @return Array list Array list object
     */
    public static ArrayList<MccMnc> loadMccMncList() {

        if (mccMncList != null)
            return mccMncList;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    ViMoNetApplication.getApplication().getAssets().open("mccmnc.json"), "UTF-8"));
            StringBuilder jsonString = new StringBuilder();

            String line = "";
            while ((line = reader.readLine())!= null) {
                jsonString.append(line);
            }

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<MccMnc>>() {
            }.getType();
            mccMncList = gson.fromJson(jsonString.toString(), type);
        } catch (IOException e1) {
            mccMncList = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return mccMncList;
    }

    /**
     * Get the mobile country code of the registered network
     *
     * @return  String value of the MCC value in from
     */
    public static String getMcc() {
        TelephonyManager telephonyManager = ((TelephonyManager) ViMoNetApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        if(telephonyManager!= null){
            String networkOperator = telephonyManager.getNetworkOperator();
            if(!TextUtils.isEmpty(networkOperator)) {
                String mcc = networkOperator.substring(0, 3);
                Logger.data("AppController :: mcc :: " + mcc);
                return mcc;
            }
        }
        return null;
    }

    /**
     * Get the mobile network code of the registered network
     *
     * @return String value of the MNC value in from
     *
     */
    public static String getMnc() {
        TelephonyManager telephonyManager = ((TelephonyManager) ViMoNetApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        if(telephonyManager!= null) {
            String networkOperator = telephonyManager.getNetworkOperator();

            if(!TextUtils.isEmpty(networkOperator)) {
                String mnc = networkOperator.substring(3);
                Logger.data("AppController :: mnc :: " + mnc);
                return mnc;
            }
        }
        return null;
    }

    /**
     * Get the combined MCC and MNC of the registered network
     *
     * @return String value combined of the Mcc MNC would be returns from this method
     */
    public static String getMCCMNC() {
        TelephonyManager tm = ((TelephonyManager) ViMoNetApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        if(tm!= null){
            String networkOperator = tm.getNetworkOperator();
            if(!TextUtils.isEmpty(networkOperator)) {
                Logger.data("AppController :: MCCMNC :: " + networkOperator);
                return networkOperator;
            }
        }
        return null;
    }

    /**
     * Check the importance of the current process
     *
     * @return true if we are currently in a foreground or visible
     */
    public static boolean isRunningInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
