/*
 * Shared store for account data. Only the user name and password are persisted: store writes them
 * Base64-encoded to a private SharedPreferences file and load reads them back. The plain-text
 * name, user id, session id and environment live in memory only, and SignInTask fills them after a
 * sign-in. Every string getter turns null into an empty string, so callers test isEmpty() rather
 * than null.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class AuthDataManager {
    private static final String TAG = AuthDataManager.class.getSimpleName();
    private static AuthDataManager instance = null;

    private static final String SHARED_PREFERENCE_NAME = "38EAltyU";
    private static final String USER_NAME_TEXT_PREF_KEY = "wfFOkndA";
    private static final String PASSWORD_TEXT_PREF_KEY = "qqitoxEs";

    private int versionCode;
    private String userName;
    private String password;
    private String plainTextUserName;
    private String userId;
    private String sessionId;
    private String environment;

    /**
     * Created lazily; AuthManager, SignInTask and SignUpTask all read and write this one instance.
     */
    public static AuthDataManager getInstance() {
        if(instance == null) {
            instance = new AuthDataManager();
        }

        return instance;
    }

    private AuthDataManager() {}

    public int getVersionCode() {return versionCode;}

    public String getUserName() {return (userName == null) ? "" : userName;}
    public String getPassword() {return (password == null) ? "" : password;}
    public String getPlainTextUserName() {return (plainTextUserName == null) ? "" : plainTextUserName;}
    public String getUserId() {return (userId == null) ? "" : userId;}
    public String getSessionId() {return (sessionId == null) ? "" : sessionId;}
    public String getEnvironment() {return (environment == null) ? "" : environment;}

    public void setVersionCode(int value) {versionCode = value;}

    public void setPlainTextUserName(String value) {plainTextUserName = value;}
    public void setUserId(String value) {userId = value;}
    public void setSessionId(String value) {sessionId = value;}
    public void setEnvironment(String value) {environment = value;}

    /**
     * Blanks only the in-memory fields, leaving environment and the preference file as they are,
     * so a later load brings back the saved name and password.
     */
    public void clearAccount() {
        userName = "";
        password = "";
        plainTextUserName = "";
        userId = "";
        sessionId = "";
    }

    /**
     * Each value is queued on the editor and then cached in memory, and apply() writes the pair in
     * the background. A null value throws inside storePreference and is caught there, so that key
     * keeps its old stored value while the cached field still becomes null.
     */
    public void store(Context context, String userName, String password) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        storePreference(editor, USER_NAME_TEXT_PREF_KEY, userName);
        this.userName = userName;
        storePreference(editor, PASSWORD_TEXT_PREF_KEY, password);
        this.password = password;

        editor.apply();
    }

    public void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // A missing or undecodable key sets the field to null, which the getters report as an
        // empty string.
        userName = load(preferences, USER_NAME_TEXT_PREF_KEY);
        password = load(preferences, PASSWORD_TEXT_PREF_KEY);
    }

    private void storePreference(SharedPreferences.Editor editor, String key, String value) {
        try {
            String encodedValue = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
            editor.putString(key, encodedValue);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String load(SharedPreferences preferences, String key) {
        String text = null;

        try {
            String encodedValue = preferences.getString(key, null);
            if(encodedValue != null) {
                byte[] textData = Base64.decode(encodedValue, Base64.DEFAULT);
                text = new String(textData, "UTF-8");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }
}
