/*
 * Holds two integer settings in one shared instance and saves them to a private SharedPreferences
 * file. store turns each value into its decimal string, Base64-encodes it and puts it under its
 * own key. load reverses this, and keeps the in-memory value when a key is absent or cannot be
 * decoded. Callers set values and then call store, or call load before reading the getters.
 */
package com.galratix.games.oshirore.gpcommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class PreferenceDataManager {
    private static final String TAG = PreferenceDataManager.class.getSimpleName();
    private static PreferenceDataManager instance = null;

    private static final String SHARED_PREFERENCE_NAME = "hSvgN4sd";
    private static final String DOWNLOAD_SETTING_PREF_KEY = "cLoAT51h";
    private static final String REVIEW_PREF_KEY = "jM1XSJD1";

    private int downloadSetting = 0;
    private int review = 0;

    private PreferenceDataManager() {
    }

    /**
     * The instance is created lazily on the first call; later calls return the same object with
     * its current in-memory values.
     */
    public static PreferenceDataManager getInstance() {
        if(instance == null) {
            instance = new PreferenceDataManager();
        }

        return instance;
    }

    int getDownloadSetting() {return downloadSetting;}
    int getReview() {return review;}

    void setDownloadSetting(int value) {
        downloadSetting = value;
    }
    public void setReview(int value) {review = value;}

    public void store(Context context) {
        // apply() commits both keys together in memory and writes the file in the background, so a
        // change is saved only when store is called after the setters.
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        store(editor, DOWNLOAD_SETTING_PREF_KEY, String.valueOf(downloadSetting));
        store(editor, REVIEW_PREF_KEY, String.valueOf(review));

        editor.apply();
    }

    void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        String string = load(preferences, DOWNLOAD_SETTING_PREF_KEY);
        if (string != null) {
            // Only decimal integer text parses here; any other decoded string makes parseInt throw
            // out of load.
            downloadSetting = Integer.parseInt(string);
        }

        string = load(preferences, REVIEW_PREF_KEY);
        if (string != null) {
            review = Integer.parseInt(string);
        }
    }

    private void store(SharedPreferences.Editor editor, String key, String value) {
        try {
            // On an exception the key is simply not put, so the value already in the file stays.
            String encodedValue = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
            editor.putString(key, encodedValue);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key was never stored or decoding fails, which load treats as keeping
     * the current value.
     */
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
