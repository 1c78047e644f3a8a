/*
 * Keeps the app's per-user settings and purchase flags in one private SharedPreferences store
 * behind a lazily created singleton, and writes every change straight to disk with commit. Setup
 * must run first, because it creates the prefs and editor that every getter and setter uses. It
 * stamps the last-use time, registers a new user or re-sends an existing one to the server, and
 * fills in the audio-feedback default. Subscriptions are kept per channel under prefixed keys, and
 * a channel counts as subscribed only when its stored value decodes back to the current user id.
 */
package com.pellanor.declanflashcards;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class UserDataClass {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static UserDataClass INSTANCE = null;

    /**
     * Synchronized so that two threads calling at once still share one instance; that instance has
     * no prefs until Setup runs.
     */
    public static synchronized UserDataClass getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserDataClass();
        }
        return INSTANCE;
    }

    private UserDataClass() {
    }

    /**
     * The last-use time is stored as whole seconds since the epoch, cast to an int. SetupNewUser
     * runs before the audio check, so a brand-new user gets the flag set false there and keeps it,
     * while an existing user who lacks the key gets true.
     */
    public void Setup(Activity activity) {

        // Setup preferences
        prefs = activity.getSharedPreferences("CPUserOptions", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Update when last used
        SetPrefInteger("cp_whenlastused", (int) (System.currentTimeMillis()/1000));

        // User Setup
        SetupNewUser(activity);

        if (!prefs.contains("cp_audiofeedback")) {
            SetPrefBoolean("cp_audiofeedback", true);
        }

    }

    /**
     * A missing cp_userid marks a new user, who gets "ANDR" plus a random string, the device's
     * Android ID and the default time-zone ID, all stored before the server call. An existing user
     * whose cp_useruploaded flag is false or absent is sent to the server again with the stored
     * values.
     */
    public void SetupNewUser(Context c) {

        String userid = UserDataClass.getInstance().GetPrefString("cp_userid");
        Boolean useruploaded = UserDataClass.getInstance().GetPrefBool("cp_useruploaded");

        if (userid == null) {
            // This is a new user

            // Generate a new unique identifier
            MiscClass Misc = MiscClass.getInstance();
            userid = "ANDR" + Misc.ramdomString(60);

            // Store the userid in prefs
            UserDataClass.getInstance().SetPrefString("cp_userid", userid);

            String udid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            UserDataClass.getInstance().SetPrefString("cp_udid", udid);

            String timezone = TimeZone.getDefault().getID();
            UserDataClass.getInstance().SetPrefString("cp_timezone", timezone);

            // Upload the user to the server
            ServerStuffClass ssc = ServerStuffClass.getInstance();
            ssc.addUser(userid, udid, timezone);

            SetPrefInteger("cp_numuses", 1);
            SetPrefBoolean("cp_audiofeedback", false);

        } else if (useruploaded == false) {

            // Upload the user to the server
            String udid = UserDataClass.getInstance().GetPrefString("cp_udid");
            String timezone = UserDataClass.getInstance().GetPrefString("cp_timezone");
            ServerStuffClass ssc = ServerStuffClass.getInstance();
            ssc.addUser(userid, udid, timezone);

        }

    }

    public boolean UseAudioFeedback() {
        return UserDataClass.getInstance().GetPrefBool("cp_audiofeedback");
    }

    /**
     * Bumps the local use count, starting from 0 if the key is absent, and commits it before
     * telling the server; it then refreshes the last-use time in seconds.
     */
    public void IncrementNumUses() {
        int numuses = prefs.getInt("cp_numuses", 0);
        numuses++;
        editor.putInt("cp_numuses", numuses);
        editor.commit();

        String userid = UserDataClass.getInstance().GetPrefString("cp_userid");

        // Increment server
        ServerStuffClass ssc = ServerStuffClass.getInstance();
        ssc.incrementNumUses(userid);

        SetPrefInteger("cp_whenlastused", (int) (System.currentTimeMillis()/1000));

    }

    // Where the student is up to in their current learning session
    public void SetState(String mainstate, String substate, int stateindex) {
        UserDataClass.getInstance().SetPrefString("cp_mainstate", mainstate);
        UserDataClass.getInstance().SetPrefString("cp_substate", substate);
        UserDataClass.getInstance().SetPrefInteger("cp_stateindex", stateindex);
    }

    /**
     * Returns the saved session position under the keys mainstate, substate and stateindex; with
     * nothing saved, both strings are null and the index is 0.
     */
    public ContentValues GetState() {
        String mainstate = UserDataClass.getInstance().GetPrefString("cp_mainstate");
        String substate = UserDataClass.getInstance().GetPrefString("cp_substate");
        int stateindex = UserDataClass.getInstance().GetPrefInteger("cp_stateindex");

        ContentValues values = new ContentValues();
        values.put("mainstate", mainstate);
        values.put("substate", substate);
        values.put("stateindex", stateindex);

        return values;
    }

    /**
     * Reads the same key as UseAudioFeedback with the same false default, but directly from prefs
     * rather than through the singleton.
     */
    public boolean PlayAudioFeedback() {
        return prefs.getBoolean("cp_audiofeedback", false);
    }

    public void DumpAllPrefs() {

        Log.i("flashcards_log", "------ DumpAllPrefs ------");
        String key;
        String value;

        // getAll returns every key in the store, so the log lists all settings, in no fixed order.
        Map<String,?> keys = prefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()) {
            key = entry.getKey();
            value = entry.getValue().toString();
            Log.i("flashcards_log", key + ": " + value);
        }
    }

    /* Getters and Setters that need to be used regardless of context - also commits immediately */

    public String GetPrefString(String prefname) {
        // Stored String value from last time
        String stored = prefs.getString(prefname, null);
        return stored;
    }
    public void SetPrefString(String prefname, String prefvalue) {
        editor.putString(prefname, prefvalue);
        editor.commit();
    }

    /**
     * Lets callers tell "never set" apart from a stored 0: a missing key gives -1 here but 0 from
     * GetPrefInteger.
     */
    public int GetPrefIntegerMinusDefault(String prefname) {
        int n = prefs.getInt(prefname, -1);
        return n;
    }
    public int GetPrefInteger(String prefname) {
        int n = prefs.getInt(prefname, 0);
        return n;
    }
    public void SetPrefInteger(String prefname, Integer prefvalue) {
        editor.putInt(prefname, prefvalue);
        editor.commit();
    }

    public long GetPrefLong(String prefname) {
        long n = prefs.getLong(prefname, 0);
        return n;
    }
    public void SetPrefLong(String prefname, Long prefvalue) {
        editor.putLong(prefname, prefvalue);
        editor.commit();
    }

    public Boolean GetPrefBool(String prefname) {
        boolean n = prefs.getBoolean(prefname, false);
        return n;
    }
    public void SetPrefBoolean(String prefname, Boolean prefvalue) {
        editor.putBoolean(prefname, prefvalue);
        editor.commit();
    }

    public void RemovePrefForKey(String prefname) {
        editor.remove(prefname);
        editor.commit();
    }

    /**
     * Clears every key, cp_userid included, so the next Setup treats the device as a new user and
     * registers a fresh id.
     */
    public void Reset() {
        editor.clear();
        editor.commit();
    }

    /**
     * The channel's cp_sub_ value is the user id with its halves swapped, then Base64-encoded; for
     * an id "ABCD", the halves "AB" and "CD" become "CDAB" before encoding. The token, an
     * unacknowledged flag and the purchase time go under their own prefixed keys in the same
     * commit.
     */
    public void SetSubbedToChannel(String channelname, long purchasetime, String purchasetoken) {

        String channelstringtosave =  "cp_sub_" + channelname;
        String channelstringtotokensave =  "cp_subtoken_" + channelname;
        String channelstringtoackntledsave =  "cp_subacknowledged_" + channelname;
        String channelstringtotimesave =  "cp_subtime_" + channelname;

        String userid = prefs.getString("cp_userid", "");

        String reversed = "";
        int half1length = userid.length() / 2;
        String userid1 = userid.substring(0, half1length);
        String userid2 = userid.substring(half1length, userid.length());
        reversed = userid2 + userid1;

        // getBytes here and new String(bytes) in GetChannelSubStatus both use the platform default
        // charset, so the round trip gives back the same text.
        byte[] bytes = reversed.getBytes();
        String encrypted = Base64.getEncoder().encodeToString(bytes);

        editor.putString(channelstringtosave, encrypted.toString());
        editor.putString(channelstringtotokensave, purchasetoken);
        editor.putBoolean(channelstringtoackntledsave, false);
        editor.putLong(channelstringtotimesave, purchasetime);
        editor.commit();

    }

    /**
     * Removes only the subscription marker and the purchase time; the token and acknowledged keys
     * for the channel stay in the store.
     */
    public void RemoveSubForChannel(String channelname) {

        String channelstringtosave =  "cp_sub_" + channelname;

        editor.remove(channelstringtosave);

        String channelstringtotimesave =  "cp_subtime_" + channelname;

        editor.remove(channelstringtotimesave);

        editor.commit();

    }

    /**
     * On the first call, or after the key is removed, this stores the current time and returns 0.
     * Later calls give whole seconds since that stored time, so 90,500 ms elapsed gives 90. The
     * stored time changes only through SetCheckedInAppNow.
     */
    public long GetCheckedInAppAgo() {

        long checkedInTime;

        if(prefs != null && prefs.contains("cp_checkinapptime")) {

            // The default is never used, since contains was checked just above.
            checkedInTime = prefs.getLong("cp_checkinapptime", new Date().getTime());

        } else {

            SetCheckedInAppNow();
            return 0;

        }

        long millis = new Date().getTime() - checkedInTime;

        return millis/1000;

    }

    public void SetCheckedInAppNow() {

        long now = new Date().getTime();
        editor.putLong("cp_checkinapptime", now);
        editor.commit();

    }

    /**
     * Only checks that a french subscription value exists; unlike GetChannelSubStatus, it does not
     * decode that value or compare it with the user id.
     */
    public boolean HavePurchased() {
        return (GetPrefString("cp_sub_french") != null);
    }

    /**
     * Returns 1 when the channel's stored value decodes and un-swaps to the current cp_userid, and
     * 0 when the key is absent or the ids differ; for example, "CDAB" splits into "CD" and "AB"
     * and rejoins as "ABCD".
     */
    public int GetChannelSubStatus(String channelname) {

        String channelstringtosave =  "cp_sub_" + channelname;
        String decrypted;

        if (prefs == null || !prefs.contains(channelstringtosave)) {
            return 0;
        }

        decrypted = prefs.getString(channelstringtosave, null);

        byte[] bytes = Base64.getDecoder().decode(decrypted);
        decrypted = new String(bytes);

        String reversed = decrypted;
        int half1length = reversed.length() / 2;
        String userid1 = reversed.substring(0, half1length);
        String userid2 = reversed.substring(half1length, reversed.length());
        String userid = userid2 + userid1;

        String userid_db = prefs.getString("cp_userid", "");
        return userid.equals(userid_db) ? 1 : 0;

    }

    /**
     * Posts the user id, device id and action pair as a URL-encoded form to setLastAction.php
     * under the app URL; the reply is handled later in the callback.
     */
    public void SetLastAction(String _lastaction, String _lastactionvalue) {

        String URL = _GlobalVariables.getInstance().returnAppURL() + "setLastAction.php";

        String userid = UserDataClass.getInstance().GetPrefString("cp_userid");
        String udid = UserDataClass.getInstance().GetPrefString("cp_udid");

        String postData = "userid=" + Uri.encode(userid) + "&udid=" + Uri.encode(udid) + "&lastaction=" + Uri.encode(_lastaction) + "&lastactionvalue=" + Uri.encode(_lastactionvalue);

        ServerCallPHPClass scphpc = new ServerCallPHPClass();
        scphpc.setServerTaskListener(new ServerCallPHPClass.OnServerTaskListener() {
            @Override
            public void serverResponse(String results) {
                // A reply that contains the marker sets cp_nukeme to 1; any other reply, or a null
                // one, changes nothing.
                if (results != null && results.contains("!!!nukeme!!!")) {
                    SetPrefInteger("cp_nukeme", 1);
                }
            }
        });
        scphpc.execute(URL, postData);

    }

}
