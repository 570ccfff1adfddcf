/*
 * Holds the signed-in account's state (user, token, plan, number, balance, currency, country, call
 * type) as one process-wide instance, seeded from saved preferences and handed out by getManager
 * until resetDataManager replaces it. Most other methods read those fields to format money, dates
 * and links, or keep the local database, the phone book and preferences in step with lists the
 * server sends, such as local access lines, caller IDs and the support number. Call-type changes
 * are written back to preferences and pushed to the current activity on its UI thread. The rest
 * are helpers for app setup, screens, storage, permissions and version info.
 */
package com.galdebex.vimo.manager.common;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galdebex.vimo.R;
import com.galdebex.vimo.accountsync.VimoContactSync;
import com.galdebex.vimo.db.MyDatabaseHandler;
import com.galdebex.vimo.model.didnumber.Country;
import com.galdebex.vimo.model.seller.PreferredSeller;
import com.galdebex.vimo.model.services.CallerIdInfo;
import com.galdebex.vimo.model.services.CountryInfo;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.ui.module.balance.BuyCreditScreen;
import com.galdebex.vimo.ui.module.balance.BuyVoucherScreen;
import com.galdebex.vimo.ui.module.balance.TopupScreen;
import com.galdebex.vimo.ui.module.did.BuyNumberIntroScreen;
import com.galdebex.vimo.ui.module.did.BuyNumberScreen;
import com.galdebex.vimo.ui.module.more.NotificationScreen;
import com.galdebex.vimo.ui.module.sendcredit.V2OTransferScreen;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.log.ContactsLog;
import com.brivovik.contacts.log.ContactsLogListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.NetworkCodes;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.manager.DsDomainManager;
import com.brivovik.sipmno.SipVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class VimoDataManager implements AppVariables, SipVariables {

    public static final String PSC_CHECK_BALANCE = "https://www.paysafecard.com/en-gb/check-balance/";
    public static final String PSC_CURRENCY_CONVERTER = "https://www.paysafecard.com/currency-calculator/";
    public static final String PSC_TERMS_AND_CONDITION = "https://www.paysafecard.com/en-gb/terms-and-conditions/";

    /**
     * The shared instance; getManager creates it on first use and resetDataManager swaps in a
     * fresh one that reloads everything from preferences.
     */
    public static VimoDataManager instanceManager;
    public String userId;
    public String token;
    public String planId;
    public String myNumber;

    /**
     * Cached copy of the local access lines held in the database; null or empty means it has not
     * been read yet, and readPatchlineNumbers fills it then.
     */
    public ArrayList<String> patchlineNumbers = null;
    /**
     * Last line chosen by getPatchline; updatePatchline clears it so a stale pick is not returned
     * after the list changes.
     */
    public String myPatchLineNumber;

    public String myBalance;
    public String currency;
    public String country;
    public String countryCode;
    public String isoCountryCode;
    /**
     * Filled by loadCountryList together with isoCountryCodeList; the two lists share indexes, so
     * entry i of one matches entry i of the other.
     */
    public ArrayList<CountryInfo> countryList = null;
    public ArrayList<String> isoCountryCodeList = null;
    public ArrayList<Country> countriesForNumbers = null;

    public static Object sourceData;
    /**
     * Results keyed by activity ID; addActivityResult ignores null data, and a second result for
     * the same ID replaces the first.
     */
    public Map<Integer, Object> stackForActivityResult = new HashMap<>();
    public String myDeviceId;

    public boolean isLocalAccessCall = false;
    public boolean loadingVimoSwitch = false;
    public boolean loadingAuthToken = false;
    public static PreferredSeller sellerDetail;
    /**
     * Built lazily by getCost(float) and kept for later calls; its currency is reset on every call
     * because the account currency can change.
     */
    public NumberFormat numberFormat;
    /**
     * Caller ID types; getCallerIds marks the seeded registered-number entry with cTypeDefault.
     */
    public static final int cTypeDefault = 0;
    public static final int cTypeExtension = 1;
    public static final int cTypeCustom = 2;
    public String referralId;
    /**
     * Time at which the switch request was marked as loading, or 0 when it is not;
     * isLoadingVimoSwitch uses it to expire a stuck flag.
     */
    public double vimoswitchTimestamp = 0;
    public String dtmfDelimiter;

    /**
     * Each stored field goes through its setter, so a missing balance becomes "0". The call type
     * is saved inverted under "isVoipDefaultInApp", so it is negated here, and setLocalAccessCall
     * writes it straight back and asks the current activity, if any, to refresh its call type.
     */
    public VimoDataManager() {
        // Load account details from preferences
        PreferenceManager preference = PreferenceManager.getPreference();
        setMyNumber(preference.getString("number"));
        setUserId(preference.getString("userId"));
        setPlanId(preference.getString("planId"));
        setToken(preference.getString("token"));
        setCurrency(preference.getString("currency"));
        setCountryCode(preference.getString("countryCode"));
        setIsoCountryCode(preference.getString("isoCountryCode"));
        setLocalAccessCall(!preference.getBoolean("isVoipDefaultInApp"));
        setMyBalance(preference.getString("current_balance"));
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Only the Arabic and Persian language codes count as right-to-left; every other language
     * gives false.
     */
    public static boolean isRightToLeft() {
        String language = getSystemLanguage();
        return (language != null && (language.equalsIgnoreCase("ar") ||
                language.equalsIgnoreCase("fa")));
    }

    public static VimoDataManager getManager() {
        if (instanceManager == null)
            instanceManager = new VimoDataManager();
        return instanceManager;
    }

    /**
     * A null result is dropped instead of being stored, so a lookup for that ID finds nothing.
     */
    public void addActivityResult(int activityId, Object data) {
        if (data != null) {
            stackForActivityResult.put(activityId, data);
        }
    }

    public Map<Integer, Object> getStackForActivityResult() {
        return stackForActivityResult;
    }

    /**
     * Falls back to preferences when the field is null, for example after the value was cleared in
     * memory.
     */
    public String getUserId() {
        if (userId == null)
            setUserId(PreferenceManager.getPreference().getString("userId"));
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getPlanId() {
        return planId;
    }

    public void setMyNumber(String number) {
        myNumber = number;
    }

    public String getMyNumber() {
        return myNumber;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public ArrayList<String> getCountryCodeList() {
        return isoCountryCodeList;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Formats with the UK currency style and at most three fraction digits in the account
     * currency, so 1.5 in GBP gives "£1.50". For euro every comma is turned into a dot; otherwise
     * a "TRY" code in the text is shown as "TL". An unknown currency code makes
     * Currency.getInstance throw IllegalArgumentException.
     */
    public String getCost(float amount) {
        if (numberFormat == null) {
            numberFormat = NumberFormat.getCurrencyInstance(Locale.UK);
            numberFormat.setMaximumFractionDigits(3);
        }
        if (currency != null)
            numberFormat.setCurrency(Currency.getInstance(currency));
        if (isEuro())
            return numberFormat.format(amount).replace(",", ".");
        String cost = numberFormat.format(amount);
        if (cost != null && cost.contains("TRY")) {
            cost = cost.replace("TRY", "TL");
        }
        return cost;
    }

    /**
     * Always three decimals with no currency sign, so 2.5 gives "2.500".
     */
    public static String formattedCostWithoutPlus(float amount) {
        String costValue = String.format(Locale.ENGLISH, "%.3f", amount);
        if (getManager().isEuro()) {
            costValue = costValue.replace(",", ".");
        }
        return costValue;
    }

    /**
     * Positive amounts get a leading plus sign while zero and negatives do not, so 2.5 gives
     * "+2.500", 0 gives "0.000" and -1 gives "-1.000".
     */
    public static String formattedCost(float amount) {
        String costValue;
        if (amount > 0f)
            costValue = "+" + String.format(Locale.ENGLISH, "%.3f", amount);
        else
            costValue = String.format(Locale.ENGLISH, "%.3f", amount);
        if (getManager().isEuro()) {
            costValue = costValue.replace(",", ".");
        }
        return costValue;
    }

    /**
     * Puts the given prefix in front of the already formatted cost, which carries its own currency
     * sign as well.
     */
    public String getCost(String amount, String currencyCode) {
        return currencyCode + getCost(amount);
    }

    public String getCost(float amount, String currencySymbol) {
        return currencySymbol + getCost(amount);
    }

    /**
     * A null amount counts as zero; text that is not a number makes Float.parseFloat throw
     * NumberFormatException.
     */
    public String getCost(String amount) {
        if (amount == null)
            amount = "0.0";
        return getCost(Float.parseFloat(amount));
    }

    /**
     * Works like getCost(float) but with a new formatter and the given currency, so the cached
     * formatter and the account currency are left untouched; the euro and "TRY" rules still follow
     * the account currency.
     */
    public String getCostWithCurrency(float rate, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.UK);
        format.setMaximumFractionDigits(3);
        if (currency != null)
            format.setCurrency(Currency.getInstance(currency));
        if (isEuro())
            return format.format(rate).replace(",", ".");
        String cost = format.format(rate);
        if (cost != null && cost.contains("TRY")) {
            cost = cost.replace("TRY", "TL");
        }
        return cost;
    }

    public boolean isEuro() {
        return (currency != null && currency.equalsIgnoreCase("eur"));
    }

    /**
     * Null and empty balances are both stored as "0", so getMyBalance never returns null after
     * this runs.
     */
    public void setMyBalance(String myBalance) {
        this.myBalance = myBalance;
        if (this.myBalance == null || myBalance.length() == 0)
            this.myBalance = "0";
    }

    public String getMyBalance() {
        return myBalance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getReferralId() {
        return referralId;
    }

    public void setReferralId(String referralId) {
        this.referralId = referralId;
    }

    /**
     * Read from the platform's secure settings only when the cached value is null or blank, then
     * reused.
     */
    public String getDeviceId() {
        if (myDeviceId == null || myDeviceId.trim().length() == 0) {
            myDeviceId = Settings.Secure.getString(ViMoNetApplication.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return myDeviceId;
    }

    public long getCurrentUtcTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("utc"));
        return calendar.getTimeInMillis();
    }

    /**
     * Renders only the clock time in the UK short time style, in the device time zone.
     */
    public String getFormattedTime(double timestamp) {
        Calendar calendar = Calendar.getInstance(Locale.UK);
        calendar.setTimeInMillis((long) timestamp);
        DateFormat format = DateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.UK);
        return format.format(calendar.getTime());
    }

    /**
     * Renders only the date, using the German short date pattern with dots between the day, month
     * and year.
     */
    public String getFormattedDate(double timestamp) {
        Calendar calendar = Calendar.getInstance(Locale.UK);
        calendar.setTimeInMillis((long) timestamp);
        DateFormat format = DateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.GERMAN);
        return format.format(calendar.getTime());
    }

    /**
     * Zero means no timestamp and gives "None". A time on the current day fills the "****"
     * placeholder of the today text, the day before within the same year fills the yesterday text,
     * and anything else fills "****" with the date and "++++" with the time.
     */
    public String getRecentDateTime(double timestamp) {
        if (timestamp == 0) return "None";
        Calendar c = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) timestamp);
        DateFormat format = DateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.UK);
        if (c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
            return VimoAppHelper.getString(R.string.rds_today_at).replace("****", format.format(calendar.getTime()));
        } else if (c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && (c.get(Calendar.DAY_OF_YEAR) - 1) == calendar.get(Calendar.DAY_OF_YEAR)) {
            return VimoAppHelper.getString(R.string.rds_yesterday_at).replace("****", format.format(calendar.getTime()));
        } else {
            format = DateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.GERMAN);
            return VimoAppHelper.getString(R.string.rds_at).replace("****", format.format(calendar.getTime())).replace("++++",
                    getFormattedTime(timestamp));
        }
    }

    /**
     * Same choice of case as getRecentDateTime but returns only the time for today, a fixed word
     * for yesterday and only the date for older times.
     */
    public String getRecentDateOrTime(double timestamp) {
        if (timestamp == 0) return "None";
        Calendar c = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) timestamp);
        if (c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
            return getFormattedTime(timestamp);
        } else if (c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && (c.get(Calendar.DAY_OF_YEAR) - 1) == calendar.get(Calendar.DAY_OF_YEAR)) {
            return VimoAppHelper.getString(R.string.rcs_yesterday);
        } else {
            return getFormattedDate(timestamp);
        }
    }

    /**
     * Both moments are cut down to their day by formatting and parsing "dd MM yyyy", and the gap
     * is divided by one day and rounded, so an hour shift still yields whole days. The result is
     * the record date minus today, so yesterday gives -1 and tomorrow 1; a parse failure is logged
     * and gives 0.
     */
    public int getDifferenceInDays(double timestamp) {
        if (timestamp == 0) return 0;
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("utc"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("utc"));
        calendar.setTimeInMillis((long) timestamp);
        SimpleDateFormat day = new SimpleDateFormat("dd MM yyyy", Locale.US);
        long duration = 0;
        try {
            Date currentDate = day.parse(day.format(c.getTime()));
            Date callRecordDate = day.parse(day.format(calendar.getTime()));
            duration = callRecordDate.getTime() - currentDate.getTime();
        } catch (Exception e) {
            Logger.error(e);
            e.printStackTrace();
        }
        return (int) Math.round(duration / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Elapsed time from the timestamp to now in whole hours, truncated, so 90 minutes ago gives 1
     * and a future time gives a negative or zero value; 0 means no timestamp.
     */
    public int getDifferenceInHours(double timestamp) {
        Logger.data("Timestamp :: " + timestamp);
        if (timestamp == 0) return 0;
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("utc"));
        double duration = c.getTimeInMillis() - timestamp;
        return (int) ((long) duration / (60 * 60 * 1000));
    }

    /**
     * The result is the count of calendar days from timestamp2's date to timestamp1's, also across
     * years. For example, days 40 and 35 in one year give 5.
     */
    public int getDifferenceInDays(double timestamp1, double timestamp2) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long) timestamp1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) timestamp2);
        // Both calendars are set to midnight of their own day, so the time of day cannot shift the
        // result and rounding absorbs a 23 or 25 hour day.
        for (Calendar day : new Calendar[]{c, calendar}) {
            day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
            day.set(Calendar.MILLISECOND, 0);
        }
        return (int) Math.round((c.getTimeInMillis() - calendar.getTimeInMillis()) / 86400000d);
    }

    /**
     * Needs loadCountryList to have run first; otherwise the code list is null and the result is
     * null. The code is upper-cased before the lookup because the list holds upper-case codes, so
     * "de" and "DE" find the same entry.
     */
    public CountryInfo findCountry(String isoCode) {
        if (isoCountryCodeList != null && isoCode != null) {
            int index = isoCountryCodeList.indexOf(isoCode.toUpperCase(Locale.ENGLISH));
            if (index >= 0 && countryList.size() > index) {
                return countryList.get(index);
            }
        }
        return null;
    }

    /**
     * Returns the cached list when present. Each asset line is split on commas as name, ISO code
     * and dialling code, and needs at least three fields or ArrayIndexOutOfBoundsException is
     * thrown, which is not caught. A read failure sets the result to null, so the next call tries
     * the file again.
     */
    public ArrayList<CountryInfo> loadCountryList() {
        if (countryList != null)
            return countryList;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ViMoNetApplication.getApplication().getAssets().open("countries.dat"), "UTF-8"))) {
            String mLine;
            countryList = new ArrayList<>();
            isoCountryCodeList = new ArrayList<>();
            while ((mLine = reader.readLine()) != null) {
                String[] data = mLine.split(",");
                CountryInfo info = new CountryInfo();
                info.setCountryName(data[0]);
                info.setIsoCountryCode(normalize(data[1].toUpperCase()));
                info.setCountryCode(data[2]);
                countryList.add(info);
                // The code list is appended in the same step as the country list so both keep the
                // same index for each country.
                isoCountryCodeList.add(normalize(info.getIsoCountryCode()));
            }
        } catch (IOException e) {
            countryList = null;
        }
        return countryList;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not show here; null becomes an empty
     * list rather than staying null.
     */
    public void setCountriesForNumbers(ArrayList<Country> countriesForNumbers) {
        if (countriesForNumbers == null)
            this.countriesForNumbers = new ArrayList<>();
        else
            this.countriesForNumbers = new ArrayList<>(countriesForNumbers);
    }

    public ArrayList<Country> getCountriesForNumbers() {
        return countriesForNumbers;
    }

    /**
     * Splits each accented letter into its base letter plus combining marks and then removes the
     * marks, so "é" becomes "e".
     */
    public static String normalize(String text) {
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(text).replaceAll("");
    }

    /**
     * Maps each network error code to the text shown to the user, several codes sharing the
     * generic retry message. The domain and port are set on the domain manager before the network
     * manager is configured, and the switch request ID is passed in as the only entry of the
     * request list.
     */
    public void configureNetworkManager(Context context) {
        Logger.message("VimoDataManager :: configureNetworkManager");
        SparseArray<String> messageArray = new SparseArray<>();
        Context application = ViMoNetApplication.getApplication();
        messageArray.put(NetworkCodes.EC_NETWORK_DOWN, application.getString(R.string.please_check_your_internet_connection));
        messageArray.put(NetworkCodes.EC_CONNECT_ERROR, application.getString(R.string.network_error_please_try_again_later));
        messageArray.put(NetworkCodes.EC_CONNECT_TIMEOUT,  application.getString(R.string.network_error_please_try_again_later));
        messageArray.put(NetworkCodes.EC_DISCONNECTED, application.getString(R.string.network_error_please_try_again_later));
        messageArray.put(NetworkCodes.EC_COMPONENT_INVALID, application.getString(R.string.network_error_please_try_again_later));
        messageArray.put(NetworkCodes.EC_SOCKET_ERROR, application.getString(R.string.network_error_please_try_again_later));
        messageArray.put(NetworkCodes.EC_REQUEST_TIMEOUT, application.getString(R.string.unable_to_process_your_request_please_try_again_later));
        messageArray.put(NetworkCodes.EC_INVALID_RESPONSE, application.getString(R.string.unable_to_process_your_request_please_try_again_later));
        messageArray.put(-5009, application.getString(R.string.unable_to_process_your_request_please_try_again_later));
        messageArray.put(-5010, application.getString(R.string.unable_to_process_your_request_please_try_again_later));
        List<Integer> requestArray = new ArrayList<>();
        requestArray.add(RequestID.ServiceVimoSwitch.myReqId());
        DsDomainManager.getManager().addDsDomain("ds.backend.example");
        DsDomainManager.getManager().setDsPortNo(COMP_PORT);
        NetworkManager.getManager().configureNetworkManager(context, messageArray, null, requestArray);
    }

    /**
     * Sets up the contacts library with the app name, the account country for number formatting
     * and a label for each phone type; mobile, home, work and main keep their own labels and the
     * other listed types all share the "other" label. Its log output is then forwarded to the app
     * logger.
     */
    public void configureContactManager(Context context) {
        Logger.message("VimoDataManager :: configureContactManager");
        ContactConfig.getInstance().setContext(context);
        ContactConfig.getInstance().setAppName("vimo");
        ContactConfig.getInstance().setIsoCountryCode(getIsoCountryCode());
        ContactConfig.getInstance().setNoName(R.string.no_name);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, R.string.mobile);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, R.string.home);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, R.string.work);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN, R.string.main);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, R.string.other);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, R.string.other);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE, R.string.other);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER, R.string.other);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, R.string.other);
        ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, R.string.other);
        ContactsLog.setListener(new ContactsLogListener() {
            @Override
            public void method(Object inData, String mesg) {
                Logger.method(inData, mesg);
            }

            @Override
            public void message(String mesg) {
                Logger.message(mesg);
            }

            @Override
            public void error(String mesg) {
                Logger.error(mesg);
            }

            @Override
            public void data(Object data) {
                Logger.data(data);
            }

            @Override
            public void error(Object data) {
                Logger.error(data);
            }
        });
    }

    public void updateCallerId(int id, String callerId) {
        MyDatabaseHandler.dbHandler().updateCallerId(id, callerId);
    }

    public void updateActiveCallerId(int id) {
        MyDatabaseHandler.dbHandler().updateActiveCallerId(id);
    }

    public void addCallerId(CallerIdInfo info) {
        MyDatabaseHandler.dbHandler().addCallerId(info);
    }

    public void removeCallerId(CallerIdInfo info) {
        removeCallerId(info.getCallerId());
    }

    public void removeCallerId(int id) {
        MyDatabaseHandler.dbHandler().removeCallerId(id);
    }

    /**
     * Uses the active caller ID from the database; when that has no number it falls back to the
     * first entry of getCallerIds, which always has at least one.
     */
    public CallerIdInfo getCurrentCallerId() {
        CallerIdInfo info = MyDatabaseHandler.dbHandler().getCurrentCallerId();
        if (info.getNumber() == null) {
            ArrayList<CallerIdInfo> callerIds = getCallerIds();
            if (callerIds.size() > 0)
                info = callerIds.get(0);
        }
        return info;
    }

    /**
     * When the database has no caller IDs, an active default entry for the registered number is
     * built, added to the result and saved, so later calls load it from the database and do not
     * create it again.
     */
    public ArrayList<CallerIdInfo> getCallerIds() {
        ArrayList<CallerIdInfo> callerIds = new ArrayList<>(MyDatabaseHandler.dbHandler().getCallerIds());
        if (callerIds.size() == 0) {
            CallerIdInfo info = new CallerIdInfo();
            info.setCallerIdType(cTypeDefault);
            info.setNumber(myNumber);
            // The plus sign is added because the stored number is kept without it.
            info.setIntNumber(ContactsManager.getManager().getFormattedNumber("+" + myNumber));
            info.setLabel(VimoAppHelper.getString(R.string.cis_registered_number));
            info.setIsoCode(VimoDataManager.getManager().getIsoCountryCode());
            info.setIsActive(true);
            callerIds.add(info);
            addCallerId(info);
        } else {
            Logger.message("Caller id loaded from database");
        }
        return callerIds;
    }

    public static void resetDataManager() {
        Logger.message("VimoDataManager :: resetDataManager");
        instanceManager = new VimoDataManager();
    }

    /**
     * Only reads the database when the cache is null or empty, so an empty list is read again on
     * each call.
     */
    private void readPatchlineNumbers() {
        if (patchlineNumbers == null || patchlineNumbers.size() == 0) {
            patchlineNumbers = new ArrayList<>(MyDatabaseHandler.dbHandler().getPatchlines());
        }
    }

    /**
     * Without write-contacts permission this returns at once and leaves the phone book, the
     * database and the cache unchanged. Otherwise it adds or updates the local access contact,
     * replaces the stored lines and the cache, and switches to local access calls only if the user
     * has not picked a call type and calling over data is not the default.
     */
    private void updatePatchlineNumbers(ArrayList<String> lineNumbers) {
        Logger.method(this, "updatePatchlineNumbers");
        if (VimoAppHelper.permissionNotGranted(Manifest.permission.WRITE_CONTACTS)) {
            Logger.error("updatePatchlineNumbers :: Phone book access permission is not available");
            return;
        }
        ContactObject contact = ContactsManager.getManager().getContactByName(VimoAppHelper.getString(R.string.cls_vimo_local_access));
        if (contact == null) {
            VimoContactSync.addContact(ViMoNetApplication.getApplication(), VimoAppHelper.getString(R.string.cls_vimo_local_access), lineNumbers);
        } else {
            VimoContactSync.updateContact(ViMoNetApplication.getApplication(), contact.getContactId(), lineNumbers);
        }
        // The old rows are cleared before the new list is added, so lines the server dropped do
        // not stay in the database.
        MyDatabaseHandler.dbHandler().clearPatchline();
        MyDatabaseHandler.dbHandler().addPatchline(lineNumbers);
        patchlineNumbers = new ArrayList<>(lineNumbers);
        if (!PreferenceManager.getPreference().getBoolean("isUserChangedCallType") && !PreferenceManager.getPreference().getBoolean("voipDefault")) {
            setLocalAccessCall(true);
        }
    }

    /**
     * An empty list turns local calls off and removes the stored lines and the phone-book contact
     * if any were stored. A non-empty list turns them on and rewrites everything only when it
     * differs from the stored one, or when the phone-book contact has gone missing.
     */
    public void updatePatchline(ArrayList<String> lineNumbers) {
        Logger.method(this, "updatePatchline");
        myPatchLineNumber = null;
        readPatchlineNumbers();
        if (lineNumbers.size() == 0) {
            PreferenceManager.getPreference().addPreference("enabledLocalCall", false);
            setLocalAccessCall(false);
            if (patchlineNumbers.size() != 0) {
                patchlineNumbers = new ArrayList<>();
                MyDatabaseHandler.dbHandler().clearPatchline();
                VimoContactSync.deleteContactFromPhoneBook(VimoAppHelper.getString(R.string.cls_vimo_local_access));
            } else {
                Logger.message("No patchline info in local database");
            }
        } else {
            PreferenceManager.getPreference().addPreference("enabledLocalCall", true);
            // Lists of different size always differ; same-size lists are compared by removing each
            // new number from a copy of the old list. For stored [A, B] and new [B, C], A is left
            // over, so the lines are rewritten.
            if (patchlineNumbers.size() != lineNumbers.size()) {
                updatePatchlineNumbers(lineNumbers);
            } else {
                ArrayList<String> temp = new ArrayList<>(patchlineNumbers);
                for (String number : lineNumbers)
                    temp.remove(number);
                if (temp.size() != 0) {
                    updatePatchlineNumbers(lineNumbers);
                } else {
                    Logger.message("Patchline numbers are already exist in local database");
                    ContactObject contact = ContactsManager.getManager().getContactByName(VimoAppHelper.getString(R.string.cls_vimo_local_access));
                    if (contact == null) {
                        Logger.message("Local access number is not available in native phone book. Going to add");
                        updatePatchlineNumbers(lineNumbers);
                    }
                }
            }
        }
    }

    /**
     * One stored line is always returned; with several, one is picked at random on each call. With
     * none, the previous pick is returned, which is null after updatePatchline has run.
     */
    public String getPatchline() {
        readPatchlineNumbers();
        if (patchlineNumbers.size() == 1) {
            myPatchLineNumber = patchlineNumbers.get(0);
        } else if (patchlineNumbers.size() > 0) {
            Random random = new Random();
            myPatchLineNumber = patchlineNumbers.get(random.nextInt(patchlineNumbers.size()));
        }
        return myPatchLineNumber;
    }

    /**
     * The preference holds the opposite value, which the constructor negates when it reads it
     * back. The screen update is posted to the activity's UI thread because callers may run on
     * other threads.
     */
    public void setLocalAccessCall(boolean localAccessCall) {
        Logger.message("Updating call type ( is Vimo Call ? " + localAccessCall + " )");
        this.isLocalAccessCall = localAccessCall;
        PreferenceManager.getPreference().addPreference("isVoipDefaultInApp", !localAccessCall);
        final VimoBaseActivity activity = VimoAppHelper.getHelper().getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateCallType();
                }
            });
        }
    }

    public boolean isLocalAccessCall() {
        return isLocalAccessCall;
    }

    /**
     * Balance comes from preferences, with a missing or empty value counted as zero and a
     * non-numeric value throwing NumberFormatException. Options keep their input order; for
     * example a balance of 2 with a minimum of 5 drops the "mainbalance" option, and a balance of
     * 5 or more drops "voucher" instead.
     */
    public static ArrayList<PaymentOption> getSortedPaymentOptions(ArrayList<PaymentOption> options, float minimumCredit) {
        String rawBalance = PreferenceManager.getPreference().getString("current_balance");
        float currentBalance;
        if (rawBalance != null && rawBalance.length() > 0) {
            currentBalance = Float.parseFloat(rawBalance);
        } else {
            currentBalance = 0f;
        }
        ArrayList<PaymentOption> paymentOptions = new ArrayList<>();
        // Balance below the minimum credit drops the main balance option; otherwise the voucher option is dropped
        for (PaymentOption option : options) {
            if (currentBalance < minimumCredit) {
                if (!option.getType().equals("mainbalance")) {
                    paymentOptions.add(option);
                }
            } else {
                if (!option.getType().equals("voucher")) {
                    paymentOptions.add(option);
                }
            }
        }
        return paymentOptions;
    }

    /**
     * Builds a plain-text email carrying device, app, network and account details. The logger is
     * asked to write its log to a file first so the path can be attached through the app's
     * FileProvider authority, the package name plus ".provider". A device with no email app only
     * gets a logged error.
     */
    public void callForSupport(Context context) {
        Logger.method(this, "callForSupport");
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@site.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report Problem in Registration");
        String message = "";
        message += "deviceId=" + getDeviceId();
        message += "\nAndroid=" + Build.VERSION.SDK_INT;
        message += "\napp=" + getAppVersionInfo();
        message += "\ndeviceModel=" + Build.MANUFACTURER + " " + Build.MODEL;
        message += "\nisoCountryCode=" + getIsoCountryCode();
        message += "\ncarrier=" + AppController.getCarrierName();
        message += "\nreachable=" + AppController.getConnectedNetwork();
        message += "\nnumber=" + getMyNumber();
        Logger.getLogger().writeLogIntoFile(true);
        String logFile = Logger.getLogFilePath();
        if (logFile != null && !logFile.equalsIgnoreCase("")) {
            File filelocation = new File(logFile);
            Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", filelocation);
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
            message = message + "\n\n\n " + "Email has application log";
        } else {
            message = message + "\n\n\n " + "Application log is not available";
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Logger.error("onClick :: report problem :: " + ex.getMessage());
        }
    }

    /**
     * Null, empty and malformed addresses all show the same toast before returning false, so the
     * check has a visible side effect.
     */
    public boolean isValidEmail(String email) {
        if (email == null || TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            VimoAppHelper.showToast(R.string.fs_enter_valid_email_id);
            return false;
        } else {
            return true;
        }
    }

    public void setDtmfDelimiter(String dtmfDelimiter) {
        this.dtmfDelimiter = dtmfDelimiter;
    }

    /**
     * Loaded from preferences while the cached value is null; if the preference is also missing,
     * every call reads it again.
     */
    public String getDtmfDelimiter() {
        if (dtmfDelimiter == null) {
            setDtmfDelimiter(PreferenceManager.getPreference().getString("dtmfDelimiter"));
        }
        return dtmfDelimiter;
    }

    public void showBuyCreditScreen() {
        BuyCreditScreen screen = new BuyCreditScreen();
        VimoAppHelper.getHelper().addScreen(screen);
    }

    public void showNotificationScreen() {
        NotificationScreen screen = new NotificationScreen();
        VimoAppHelper.getHelper().addScreen(screen);
    }

    public void showTransferCreditScreen() {
        V2OTransferScreen screen = new V2OTransferScreen();
        VimoAppHelper.getHelper().addScreen(screen);
    }

    public void showTopupScreen() {
        TopupScreen screen = new TopupScreen();
        VimoAppHelper.getHelper().addScreen(screen);
    }

    public void showBuyVoucherScreen() {
        BuyVoucherScreen screen = new BuyVoucherScreen();
        VimoAppHelper.getHelper().addScreen(screen);
    }

    /**
     * With search criteria the number search screen opens with them as its arguments; without them
     * the intro screen opens.
     */
    public void showBuyNumberScreen(Bundle searchCriteria) {
        Logger.method(this, "showBuyNumberScreen");
        if (searchCriteria != null) {
            BuyNumberScreen screen = new BuyNumberScreen();
            screen.setArguments(searchCriteria);
            VimoAppHelper.getHelper().addScreen(screen);
        } else {
            BuyNumberIntroScreen screen = new BuyNumberIntroScreen();
            VimoAppHelper.getHelper().addScreen(screen);
        }
    }

    /**
     * The loading flags are read and written under the instance lock, so threads calling these
     * methods see each other's updates.
     */
    public synchronized void setLoadingAuthToken(boolean status) {
        this.loadingAuthToken = status;
    }

    public synchronized boolean isLoadingAuthToken() {
        return loadingAuthToken;
    }

    /**
     * Starting a load records the current time and ending it sets the time back to 0.
     */
    public synchronized void setLoadingVimoSwitch(boolean status) {
        this.loadingVimoSwitch = status;
        if (status) {
            vimoswitchTimestamp = VimoAppHelper.getCurrentTime();
        } else {
            vimoswitchTimestamp = 0;
        }
    }

    /**
     * For example, a load started at T and checked after T plus 41000 ms is cleared and reported
     * as not loading. When no load is running the timestamp is 0, so the reset also runs and the
     * flag stays false.
     */
    public synchronized boolean isLoadingVimoSwitch() {
        // Treat a loading state older than 40 seconds as expired
        if (VimoAppHelper.getCurrentTime() > vimoswitchTimestamp + 40000) {
            setLoadingVimoSwitch(false);
        }
        return loadingVimoSwitch;
    }

    /**
     * Does nothing without write-contacts permission. An empty number removes the stored number
     * and the phone-book contact; a new number is stored and added, a changed number replaces the
     * stored one and updates or re-adds the contact, and an unchanged number only re-adds the
     * contact if it is missing.
     */
    public void updateCustomerSupportInfo(String number) {
        Logger.method(this, "updateCustomerSupportInfo");
        if (VimoAppHelper.permissionNotGranted(Manifest.permission.WRITE_CONTACTS)) {
            Logger.error("Phone book access permission is not available");
            return;
        }
        String currentSupport = MyDatabaseHandler.dbHandler().getCustomerSupport();
        Logger.data("Current customer support number :: " + currentSupport);
        if (number == null || number.length() == 0) {
            if (currentSupport != null) {
                // Remove the customer support number from native phone book
                VimoContactSync.deleteContactFromPhoneBook(VimoAppHelper.getString(R.string.cls_vimo_customer_support));
            }
            MyDatabaseHandler.dbHandler().clearCustomerSupport();
        } else {
            ArrayList<String> customerSupport = new ArrayList<>();
            customerSupport.add(number);
            if (currentSupport == null) {
                // Add the customer support number to native phone book
                Logger.message("Customer support number is not available in local database");
                MyDatabaseHandler.dbHandler().addCustomerSupport(number);
                VimoContactSync.addContact(ViMoNetApplication.getApplication(), VimoAppHelper.getString(R.string.cls_vimo_customer_support), customerSupport);
            } else if (!currentSupport.equalsIgnoreCase(number)) {
                // Update customer support number in native phone book
                Logger.message("Customer support number in local database is different. Going to update it.");
                MyDatabaseHandler.dbHandler().clearCustomerSupport();
                MyDatabaseHandler.dbHandler().addCustomerSupport(number);
                ContactObject contact = ContactsManager.getManager().getContactByName(VimoAppHelper.getString(R.string.cls_vimo_customer_support));
                if (contact == null) {
                    VimoContactSync.addContact(ViMoNetApplication.getApplication(), VimoAppHelper.getString(R.string.cls_vimo_customer_support), customerSupport);
                } else {
                    VimoContactSync.updateContact(ViMoNetApplication.getApplication(), contact.getContactId(), customerSupport);
                }
            } else {
                Logger.message("Customer support number already exist in local database");
                ContactObject contact = ContactsManager.getManager().getContactByName(VimoAppHelper.getString(R.string.cls_vimo_customer_support));
                if (contact == null) {
                    Logger.message("Customer support number is not available in native phone book. Going to add");
                    VimoContactSync.addContact(ViMoNetApplication.getApplication(), VimoAppHelper.getString(R.string.cls_vimo_customer_support), customerSupport);
                }
            }
        }
    }

    /**
     * Each popup is saved under the preference key named by its "screen" value as a one-element
     * list, so a later popup for the same screen replaces an earlier one.
     */
    public void updatePopupList(ArrayList<Map<String, String>> popups) {
        Logger.method(this, "updatePopupList");
        for (Map<String, String> popup : popups) {
            ArrayList<Map<String, String>> stackPerScreen = new ArrayList<>();
            stackPerScreen.add(popup);
            PreferenceManager.getPreference().addPreference(popup.get("screen"), stackPerScreen);
        }
    }

    /**
     * The size is in bytes, so any more than 2000 free bytes counts as free space.
     */
    public static boolean hasFreeSpace() {
        return getAvailableInternalMemorySize() > 2000;
    }

    /**
     * From API 18 the long getters are used; older releases only have the int ones. The product of
     * available blocks and block size is the free space in bytes.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
    }

    public static boolean isSdAvailable() {
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Before Android 6.0 permissions are granted at install, so access is assumed; later releases
     * check the runtime permission.
     */
    public static boolean hasMicrophoneAccess() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(ViMoNetApplication.getApplication(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * A "p" splits the main number from the extension; for "123p45" the result is the formatted
     * "+123" followed by ", 45". Parts after a second "p" are left out, and a number without "p"
     * is formatted whole.
     */
    public static String getMyExtensionNumber(String rawNumber) {
        if (rawNumber == null) return null;
        String[] split = rawNumber.split("p");
        if (split.length > 1) {
            // Extension number
            return ContactsManager.getManager().getFormattedNumber("+" + split[0])
                    + ", " + split[1];
        } else {
            return ContactsManager.getManager().getFormattedNumber("+" + rawNumber);
        }
    }

    /**
     * Returns -1 when the package info cannot be read.
     */
    public static int getBuildNumber() {
        int buildNumber = -1;
        try {
            PackageInfo packageInfo = ViMoNetApplication.getApplication().getPackageManager().getPackageInfo(ViMoNetApplication.getApplication().getPackageName(), 0);
            buildNumber = packageInfo.versionCode;
        } catch (Exception localException) {
        }
        return buildNumber;
    }

    /**
     * Returns null when the package info cannot be read.
     */
    public static String getAppVersionNumber() {
        String version = null;
        try {
            PackageInfo packageInfo = ViMoNetApplication.getApplication().getPackageManager().getPackageInfo(ViMoNetApplication.getApplication().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception localException) {
        }
        return version;
    }

    /**
     * Combines the version name and the version code in brackets; returns null when the package
     * info cannot be read.
     */
    public static String getAppVersionInfo() {
        String appVersionInfo = null;
        try {
            PackageInfo packageInfo = ViMoNetApplication.getApplication().getPackageManager().getPackageInfo(ViMoNetApplication.getApplication().getPackageName(), 0);
            appVersionInfo = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (Exception localException) {
        }
        return appVersionInfo;
    }

    /**
     * The page path is followed by the account plan and the device language as query values; a
     * missing plan shows as the text "null".
     */
    public static String getTermsAndCondition(String pagePath) {
        return "http://api.backend.example/" + pagePath + "?planId=" + VimoDataManager.getManager().getPlanId() + "&language=" + VimoDataManager.getSystemLanguage();
    }

    public static String getTermsAndConditionUrl() {
        return getManager().getUrlFor("terms-conditions");
    }

    public static String getPolicyUrl() {
        return getManager().getUrlFor("policies");
    }

    public static String getAboutUsUrl() {
        return getManager().getUrlFor("about-us");
    }

    /**
     * The country part is the account ISO code in lower case followed by the device language; with
     * no ISO code the "at" country path is used.
     */
    private String getUrlFor(String pageName) {
        String url;
        if (isoCountryCode != null) {
            url = "http://site.example/" + isoCountryCode.toLowerCase(Locale.ENGLISH) + "/" + getSystemLanguage() + "/" + pageName + "/";
        } else {
            // Default
            url = "http://site.example/at/" + getSystemLanguage() + "/" + pageName + "/";
        }
        return url;
    }
}
