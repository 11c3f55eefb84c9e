/*
 * Exposes registration-screen actions to page JavaScript through @JavascriptInterface methods, all
 * working against the one RegisterActivity given at construction and the static state in
 * IconceptModel. The profile-storing calls check the profile text and persist it, either to the
 * first locked profile's card and app-private storage or through IconceptUtil, and then move the
 * activity to its study-classes view. The query calls read locked profiles, the
 * subscribablePackage folders on primary and secondary storage, device identifiers and day counts,
 * and return strings or ints for the page to parse. Alerts and toasts go to the activity's
 * handlers as Message objects instead of being shown from the bridge.
 */
package com.zallatia.jsinterface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

import com.zallatia.CustomLogger;
import com.zallatia.OfflineRegistrationActivity;
import com.zallatia.R;
import com.zallatia.RegisterActivity;
import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.UserProfile;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.RegisterUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state besides the activity reference; board choice, profile data and ids go to shared
 * preferences, files and IconceptModel statics.
 */
public class RegisterInterface {

    public static final int GENERIC_PKG_ID = 519;

    /**
     * The register activity
     */
    public RegisterActivity registerActivity;

    /**
     * @param registerActivity
     *            - register Activity
     */
    public RegisterInterface(RegisterActivity registerActivity) {
        this.registerActivity = registerActivity;
    }

    /**
     * Sets the board through RegisterInterface
     *
     * @param boardId
     *            boardId
     */
    public void setBoard(int boardId) {
        // Mode 0 is Context.MODE_PRIVATE; the int board id is widened and stored as a long under
        // "board" in the LNPref file.
        SharedPreferences lnPreference = registerActivity.getSharedPreferences("LNPref", 0);
        SharedPreferences.Editor editor = lnPreference.edit();
        editor.putLong("board", boardId);
        // commit writes synchronously, so the stored board is on disk before the in-memory
        // selection below changes.
        editor.commit();
        // The model's selected board is updated after saving, so the preference and
        // IconceptModel.selectedBoard hold the same board.
        IconceptModel.selectedBoard = IconceptModel.getBoardOfId(boardId);
        CustomLogger.i(this.getClass().toString(), "setting board - " + IconceptModel.selectedBoard.name);
    }

    /*
     * Shows the study classes
     */
    @JavascriptInterface
    public void showStudyClasses() {
        registerActivity.showStudyClasses();
    }

    /**
     * Set the selected board
     *
     * @param boardId
     *            - selected board
     */
    @JavascriptInterface
    public void setSelectedBoard(int boardId) {
        // setBoard has no @JavascriptInterface annotation, so pages can reach it only through this
        // wrapper.
        setBoard(boardId);
    }

    /**
     * store sdcard profile
     *
     * @param profileData
     *            - profile data
     */
    @JavascriptInterface
    public void storeSdcardProfile(String profileData) {
        try {
            // A null or empty profile is reported with code -1, then the study-classes view is
            // shown and nothing is written.
            if (profileData == null || profileData.length() == 0) {
                IconceptUtil.invalidProfile(registerActivity, -1);
                // The short pause comes between reporting the invalid profile and switching the
                // view.
                Thread.sleep(15);
                registerActivity.showStudyClasses();
                return;
            }
            else {
                // Only the first locked profile is used; its card id names the private copy and
                // its path locates the card's data folder.
                List<UserProfile> lockedProfiles = registerActivity.lockedProfiles;
                if (lockedProfiles != null && lockedProfiles.size() != 0) {
                    UserProfile lockedPofile = lockedProfiles.get(0);
                    String cardId = lockedPofile.sdcardId;
                    String extPath = lockedPofile.path;
                    String filepath = extPath + "/data/login.app";
                    System.out.println("string filepath : " + filepath);
                    CustomLogger.i(this.getClass().toString(), "string filepath : " + filepath);
                    // A result of 0 means the profile data is valid for this card; any other value
                    // is passed on as the error code and nothing is written.
                    int validityStat = RegisterUtil.isValidProfileData(registerActivity.getBaseContext(), profileData, cardId, true);
                    if (validityStat != 0) {
                        IconceptUtil.invalidProfile(registerActivity, validityStat);
                        Thread.sleep(15);
                        registerActivity.showStudyClasses();
                        return;
                    }

                    // This one 1 KB buffer is reused by both copy loops below.
                    byte data[] = new byte[1024];
                    FileOutputStream fos = null;
                    try {
                        // An existing login.app is deleted and a new one created, so the file
                        // holds only the new profile text.
                        File f = new File(filepath);
                        if (f.exists()) {
                            f.delete();
                        }
                        f.createNewFile();
                        fos = new FileOutputStream(f);

                        // getBytes uses the platform default charset; the loop copies at most 1024
                        // bytes per pass until the source is drained.
                        ByteArrayInputStream bais = new ByteArrayInputStream(profileData.getBytes());
                        while (bais.available() > 0) {
                            int count = bais.read(data);
                            fos.write(data, 0, count);
                        }

                        fos.flush();
                        fos.close();
                        bais.close();
                    }
                    catch (Exception e) {
                        // A failed card write is only logged; the app-private copy below is still
                        // attempted.
                        CustomLogger.e(getClass().toString(), null, e);
                    }
                    finally {
                        // Closes the stream when an exception skipped the close above.
                        if (fos != null) {
                            try {
                                fos.close();
                            }
                            catch (Exception e) {
                                CustomLogger.e(getClass().toString(), null, e);
                            }
                        }
                    }
                    FileOutputStream oStream = null;
                    try {
                        // The private copy is named login.app plus the card id, so each card keeps
                        // its own entry; MODE_PRIVATE replaces any earlier copy.
                        oStream = registerActivity.openFileOutput("login.app." + cardId, Context.MODE_PRIVATE);
                        ByteArrayInputStream rStream = new ByteArrayInputStream(profileData.getBytes());
                        while (rStream.available() > 0) {
                            int count = rStream.read(data);
                            oStream.write(data, 0, count);
                        }

                        oStream.flush();
                        oStream.close();
                        rStream.close();
                    }
                    catch (Exception e) {
                        CustomLogger.e(getClass().toString(), null, e);
                    }
                    finally {
                        if (oStream != null) {
                            try {
                                oStream.close();
                            }
                            catch (Exception e) {
                                CustomLogger.e(getClass().toString(), null, e);
                            }
                        }
                    }
                }
                else {
                    // With no locked profile there is no card to write to, so code -2 is reported.
                    IconceptUtil.invalidProfile(registerActivity, -2);
                    Thread.sleep(15);
                    registerActivity.showStudyClasses();
                    return;
                }
            }
        }
        catch (Exception e) {
            // Any exception from validation, sleep or the view switch is reported as code -1 and
            // logged, and control then falls through to the view switch below.
            IconceptUtil.invalidProfile(registerActivity, -1);
            CustomLogger.e(getClass().toString(), null, e);
        }
        // Reached after both writes (even if either failed) or after the catch above.
        registerActivity.showStudyClasses();
    }

    /**
     * Stores the user profile
     *
     * @param profileData
     *            - profile data
     * @param iSessionId
     *            - Iconcept session Id
     * @param hashPassword
     *            - hash password
     */
    @JavascriptInterface
    public void storeProfile(String profileData, String iSessionId, String hashPassword) {
        CustomLogger.i(this.getClass().toString(), " 3 argu storeProfile : " + profileData);
        // An invalid profile ends the call silently: nothing is saved and the view does not
        // change.
        boolean isProfileValid = IconceptUtil.checkProfileValidity(registerActivity, profileData);
        CustomLogger.i(this.getClass().toString(), "isProfileValid - " + isProfileValid);
        if (isProfileValid) {
            IconceptUtil.writeUserDirectory(registerActivity, profileData);
            String userId = IconceptUtil.getLoggedInUserDetail(profileData, "userId");
            if (userId == "") {
                userId = IconceptUtil.getLoggedInUserDetail(profileData, "id");
            }
            if (userId != "") {
                // The user id is saved through IconceptModel.context rather than the activity.
                IconceptUtil.saveCurrentUserIdPref(IconceptModel.context, userId);
            }
            if (iSessionId != null) {
                System.out.println("sessionId received");
            }
            // The session id is saved even when null, while the hash password is saved only when
            // present.
            IconceptUtil.saveIconceptSessionIdPref(registerActivity, iSessionId);
            if (hashPassword != null) {
                IconceptUtil.saveHashPasswordPref(registerActivity, hashPassword);
            }

            registerActivity.showStudyClasses();
        }
    }

    /**
     * Stores the user profile
     *
     * @param profileData
     *            - profile data
     */
    @JavascriptInterface
    public void storeProfile(String profileData) {
        CustomLogger.i(this.getClass().toString(), "storeProfile : " + profileData);
        // Same check-and-write path as the three-argument form, without saving user id, session id
        // or password.
        boolean isProfileValid = IconceptUtil.checkProfileValidity(registerActivity, profileData);
        CustomLogger.i(this.getClass().toString(), "isProfileValid - " + isProfileValid);
        if (isProfileValid) {
            IconceptUtil.writeUserDirectory(registerActivity, profileData);
            registerActivity.showStudyClasses();
        }
    }

    /**
     * Shows activate dialog
     */
    private void showActivateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.registerActivity);
        // Not cancelable, so back presses and outside taps cannot close it; Cancel ends the app
        // and Ok opens the activation page.
        builder.setCancelable(false);
        builder.setMessage(this.registerActivity.getResources().getString(R.string.no_subsc_available_error_msg));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                registerActivity.finishApp();
            }
        });

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                registerActivity.openActivatePage();
            }
        });

        builder.show();
    }

    /**
     * The package id is made of the 5th, 10th and 15th characters of the key
     */
    @JavascriptInterface
    public int getPackageFromScratchCard(String productKey) {
        // Zero-based indexes 4, 9 and 14 pick the 5th, 10th and 15th characters; for a key with 0,
        // 4 and 2 at those places the string is "042" and the result is 42. Keys shorter than 15
        // characters throw StringIndexOutOfBoundsException, and non-digits there throw
        // NumberFormatException.
        String pkgIdStr = productKey.substring(4, 5) + productKey.substring(9, 10) + productKey.substring(14, 15);
        return Integer.parseInt(pkgIdStr);
    }

    @JavascriptInterface
    public String getAvailableSUInSdcard() {
        List<String> total = null;
        String suData = "";
        String children_pri[] = null;
        String children_sec[] = null;
        // Each entry in the subscribablePackage folders is a file name whose leading digits give a
        // subscribable unit id.
        File dir_pri = new File(IconceptModel.externalStorageDirPrimary + "/" + "subscribablePackage" + "/");

        if (dir_pri.exists())
            children_pri = dir_pri.list();

        // The secondary storage folder is scanned only when a secondary directory is configured.
        if (IconceptModel.externalStorageDirSecondary != null) {
            File dir_sec = new File(IconceptModel.externalStorageDirSecondary + "/" + "subscribablePackage" + "/");
            if (dir_sec.exists())
                children_sec = dir_sec.list();
        }
        Message m = new Message();
        m.obj = new Boolean(true);

        // Primary names come first and secondary names are appended; with only secondary names
        // those are used alone, and with neither the result is an empty string.
        if (children_pri != null)
            total = new ArrayList<String>(Arrays.asList(children_pri));

        if (children_pri != null && children_sec != null) {
            total.addAll(Arrays.asList(children_sec));
        }

        if (children_pri == null && children_sec != null) {
            total = new ArrayList<String>(Arrays.asList(children_sec));
        }
        Object[] children = null;
        if (total != null && total.size() > 0)
            children = total.toArray();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // Only names of digits followed by a dot count, e.g. "1234.zip" gives id "1234";
                // other names are skipped.
                if (!((String) children[i]).matches("^\\d+\\..*")) {
                    continue;
                }
                String suId = ((String) children[i]).substring(0, ((String) children[i]).indexOf("."));
                boolean accessible = false;

                // A unit is accessible when the user has a subscription with that id whose day
                // difference from now is not negative; for the demo guest address no subscription
                // is checked, so no unit is accessible.
                if (IconceptModel.getUserProfile() != null) {
                    List<SubscribableUnit> subscribableUnits = IconceptModel.getUserProfile().getSubscriptionsOfId(suId);
                    if (!IconceptModel.guestEmailId.equalsIgnoreCase("demo@sample-tenant.example")) {
                        for (SubscribableUnit subscribableUnit : subscribableUnits) {
                            int differenceDays = DU.getDifferenceDays(subscribableUnit.expiryDate, new Date());
                            if (differenceDays < 0) {
                                continue;
                            }
                            else {
                                accessible = true;
                                break;
                            }
                        }
                    }

                }

                // Only units without a live subscription are listed, so the result names card
                // content the user could still activate.
                if (!accessible) {
                    List<String> installedSUList;
                    // When entityInfo.app exists it is read as a comma-separated id list, and
                    // units not in it are skipped; when it is absent no unit is filtered out here.
                    File file = new File(IconceptModel.externalStorageDirPrimary + "/" + "data/entityInfo/entityInfo.app");
                    if (file.exists()) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        FileInputStream is = null;
                        try {
                            is = new FileInputStream(file);
                            byte[] b = new byte[1024];
                            int len = 0;
                            while ((len = is.read(b)) > 0) {
                                baos.write(b, 0, len);
                            }
                        }
                        catch (Exception e) {
                            CustomLogger.e(this.getClass().toString(), null, e);
                        }
                        finally {
                            if (is != null) {
                                try {
                                    is.close();
                                }
                                catch (Exception e) {
                                    CustomLogger.e(this.getClass().toString(), null, e);
                                }
                            }
                        }
                        byte fileContentBytes[] = baos.toByteArray();
                        String fileContent = new String(fileContentBytes);
                        // Ids are compared exactly, so an entry carrying spaces or a line break
                        // will not match.
                        installedSUList = Arrays.asList(fileContent.split(","));
                        if (!installedSUList.contains(suId))
                            continue;
                    }
                    // The model's cached unit is used first; otherwise the unit file is read and
                    // registered, and a failure there is logged and the unit left out.
                    SubscribableUnit su = IconceptModel.getAvailableSubscribableUnit(suId);
                    if (su == null) {
                        if (IconceptUtil.isSUFileExists(Long.parseLong(suId))) {
                            File suFilePath = IconceptUtil.getSuFilePath(Long.parseLong(suId));
                            try {
                                String subscribableUnitXML = IconceptModel.fetchData(suFilePath);
                                su = IconceptModel.setAvailableSubscribableUnit(subscribableUnitXML, Long.parseLong(suId));
                            }
                            catch (Exception e) {
                                CustomLogger.e(this.getClass().toString(), "getAvailableSUInSdcard " + " Online Register", e);
                            }

                        }
                    }
                    // Entries take the form "1234:Physics," with a trailing comma; an id present
                    // in both folders appears twice.
                    if (su != null)
                        suData += suId + ":" + su.name + ",";
                }
            }
        }

        Message m1 = new Message();
        m1.obj = new Boolean(false);
        return suData;
    }

    /**
     *
     * @param productKey
     * @return always -1
     */
    @JavascriptInterface
    public int getPackageId(String productKey) {
        return -1;
    }

    /**
     * @return always null
     */
    @JavascriptInterface
    public String getAvailablePkgIds() {
        return null;
    }

    /**
     * Returns the device Id
     *
     * @return device Id
     */
    @JavascriptInterface
    public String getDeviceId() {
        // ANDROID_ID is read from the secure settings through the activity's base context.
        return Settings.Secure.getString(registerActivity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the device brand
     *
     * @return device brand
     */
    @JavascriptInterface
    public String getBrand() {
        return IconceptUtil.getBrand();
    }

    /**
     * Gets the number of days diff
     *
     * @return number of days
     */
    @JavascriptInterface
    public int getDaysDiff() {
        // Day count between now and DU's activation reference date; its sign follows
        // DU.getDifferenceDays' argument order.
        int clientDateInDays = DU.getDifferenceDays(DU.now(), DU.getActivationRefDate());
        return clientDateInDays;
    }

    @JavascriptInterface
    public int getStoredUserId(String emailId, String password) {
        // Delegates the lookup to the offline registration activity's static method, passing this
        // activity.
        return OfflineRegistrationActivity.getUserId(emailId, password, registerActivity);
    }

    @JavascriptInterface
    public int getUserId() {
        // Returns -1 when no user profile is loaded; a non-numeric userId throws
        // NumberFormatException.
        return (IconceptModel.getUserProfile() != null) ? Integer.parseInt(IconceptModel.getUserProfile().userId) : -1;
    }

    /**
     * Error URL
     *
     * @return error URL
     */
    @JavascriptInterface
    public String getErrorURL() {
        return registerActivity.errorURL;
    }

    @JavascriptInterface
    public void showAlert(String message) {
        // JavaScript interface calls do not run on the main thread, so the text is handed to the
        // activity's alert handler as the Message object.
        Message m = new Message();
        m.obj = message;
        registerActivity.alertHandler.sendMessage(m);
    }

    /**
     * Shows toast
     *
     * @param message
     *            - Toast message
     */
    @JavascriptInterface
    public void showToast(String message) {
        // Same hand-off as showAlert, through the toast handler instead.
        Message m = new Message();
        m.obj = message;
        registerActivity.toastHandler.sendMessage(m);
    }

    @JavascriptInterface
    public String getCardId() {
        String sdcardId;
        List<UserProfile> lockedProfiles = registerActivity.lockedProfiles;
        // The card id comes from the first locked profile, or is empty when there is none.
        if (lockedProfiles != null && lockedProfiles.size() != 0) {
            UserProfile lockedPofile = lockedProfiles.get(0);
            sdcardId = lockedPofile.sdcardId;
        }
        else {
            sdcardId = "";
        }
        return sdcardId;
    }

    @JavascriptInterface
    public String getPackages() {

        List<UserProfile> lockedProfiles = registerActivity.lockedProfiles;
        String pkgIds;
        if (lockedProfiles != null && lockedProfiles.size() != 0) {
            UserProfile lockedPofile = lockedProfiles.get(0);
            List<SubscribableUnit> subscriptions = lockedPofile.subscriptions;
            // Subscription ids are joined with a trailing comma, e.g. "12,15,"; the result is
            // empty when no profile is locked or it has no subscriptions.
            pkgIds = "";
            for (SubscribableUnit subscribableUnit : subscriptions) {
                pkgIds += subscribableUnit.id + ",";
            }
        }
        else {
            pkgIds = "";
        }
        return pkgIds;
    }

    @JavascriptInterface
    public String getDeviceDetails() {
        return displayPhoneDetails();
    }

    private String displayPhoneDetails() {
        // Uses IconceptModel.context rather than the activity to reach the telephony service.
        TelephonyManager telephonyManager = (TelephonyManager) IconceptModel.context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = getDeviceID(telephonyManager);
        System.out.println("RegisterActivity IMEI no: " + imei + "modelNo" + Build.MODEL);
        JSONObject jsonObject = new JSONObject();

        try {
            // Exactly one field is set: with no IMEI the JSON is
            // {"imei":null,"modelNo":"<model>"}, otherwise modelNo is null and imei holds the
            // number.
            if (imei == null) {
                jsonObject.put("imei", JSONObject.NULL);
                jsonObject.put("modelNo", Build.MODEL);
            }
            else {
                jsonObject.put("modelNo", JSONObject.NULL);
                jsonObject.put("imei", imei);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private String getDeviceID(TelephonyManager telephonyManager) {
        // TelephonyManager.getDeviceId needs the phone-state permission and returns null on
        // devices without a telephony id, which displayPhoneDetails turns into the model-number
        // form.
        String id = telephonyManager.getDeviceId();
        return id;
    }
}
