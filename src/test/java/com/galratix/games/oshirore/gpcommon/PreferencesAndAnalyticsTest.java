/*
 * Checks what MainActivity persists and prompts, and what it sends to the analytics libraries. The
 * SDK calls under test write log lines tagged Adjust, AppsFlyer and Repro, and most assertions
 * compare those messages. Preferences live in the PreferenceDataManager singleton, so tests set or
 * overwrite values in memory and start a new activity to prove that load restores the stored copy.
 * Dialogs are found through ShadowAlertDialog and driven by clicking their buttons.
 */
package com.galratix.games.oshirore.gpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.galratix.games.oshirore.gpcommon.kpi.AdjustHelper;
import com.galratix.games.oshirore.gpcommon.kpi.AppsFlyerHelper;
import com.galratix.games.oshirore.gpcommon.kpi.ReproHelper;
import com.galratix.games.oshirore.gpcommon.notification.MyFirebaseInstanceIDService;
import com.google.firebase.iid.FirebaseInstanceId;

import host.Device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Preferences, the review and permission prompts, analytics and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesAndAnalyticsTest {
    private static List<String> logs(String tag) {
        // Returns only the message texts logged under one tag, in logging order, so lists can be
        // compared directly.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static AlertDialog shownDialog() {
        // The dialog fragment shows its dialog on a later main-thread pass, so this waits for it.
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadSettingAndReviewFlagSurviveARestart() {
        MainActivity activity = Device.start(MainActivity.class).get();
        // SetDownloadSetting stores immediately; the review flag is set and stored by hand.
        activity.SetDownloadSetting(2);
        PreferenceDataManager.getInstance().setReview(1);
        PreferenceDataManager.getInstance().store(activity);

        // These overwrite memory without storing, so the restart must reload 2 and 1 from storage
        // to pass.
        PreferenceDataManager.getInstance().setDownloadSetting(0);
        PreferenceDataManager.getInstance().setReview(0);
        MainActivity restarted = Device.start(MainActivity.class).get();
        assertEquals(2, restarted.GetDownloadSetting());
        assertEquals(1, PreferenceDataManager.getInstance().getReview());
    }

    @Test
    public void reviewPromptStoresTheFlagAndOpensTheStoreOnlyOnce() {
        // The singleton keeps values in memory, so the flag is reset to allow the prompt.
        PreferenceDataManager.getInstance().setReview(0);
        MainActivity activity = Device.start(MainActivity.class).get();
        activity.ShowReviewDialog("お楽しみいただけましたか？");
        AlertDialog dialog = shownDialog();
        // The positive button sets the review flag to 1 and opens a view intent on the store page
        // carrying the package id.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await(() -> !dialog.isShowing());

        assertEquals(1, PreferenceDataManager.getInstance().getReview());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().contains("id=com.galratix.games.oshirore"));

        ShadowAlertDialog.reset();
        // With the flag now 1, ShowReviewDialog shows nothing; idling the main looper makes sure
        // no late dialog appears.
        activity.ShowReviewDialog("お楽しみいただけましたか？");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reviewPromptClosesWithoutRating() {
        PreferenceDataManager.getInstance().setReview(0);
        MainActivity activity = Device.start(MainActivity.class).get();
        activity.ShowReviewDialog("お楽しみいただけましたか？");
        AlertDialog dialog = shownDialog();
        // The negative button only closes the dialog: the flag stays 0 and no activity is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.await(() -> !dialog.isShowing());
        assertEquals(0, PreferenceDataManager.getInstance().getReview());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionPromptNamesThePermissionAndOpensTheAppsSettings() {
        MainActivity activity = Device.start(MainActivity.class).get();
        activity.ShowPermissionDialog("android.permission.CAMERA");
        AlertDialog dialog = shownDialog();
        // The message begins with the permission name followed by a space.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("android.permission.CAMERA "));
        // Confirming opens the app's details settings for this package and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await(activity::isFinishing);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galratix.games.oshirore", settings.getData().toString());
    }

    @Test
    public void analyticsStartWithTheAppAndFollowItsLifecycle() {
        ActivityController<MainActivity> controller = Device.start(MainActivity.class);
        // The test application is not debuggable by default, so Adjust starts in production.
        assertTrue(logs("Adjust").contains("initSdk YOUR_ADJUST_APP_TOKEN production"));
        assertTrue(logs("AppsFlyer").contains("init YOUR_APPS_FLYER_DEV_KEY"));
        assertTrue(logs("AppsFlyer").contains("startTracking"));
        assertTrue(logs("Repro").contains("setup YOUR_REPRO_TOKEN"));
        // At start, Repro is given the current Firebase instance token for push.
        assertTrue(logs("Repro").contains("setPushRegistrationID " + FirebaseInstanceId.getInstance().getToken()));

        ShadowLog.clear();
        // Lifecycle callbacks are forwarded to Adjust, which logs exactly one line for each.
        controller.pause().resume();
        assertEquals(List.of("onPause", "onResume"), logs("Adjust"));

        // Setting the debuggable flag before the next start switches Adjust to sandbox.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Device.start(MainActivity.class);
        assertTrue(logs("Adjust").contains("initSdk YOUR_ADJUST_APP_TOKEN sandbox"));
    }

    @Test
    public void eventsReachTheAnalyticsServices() {
        MainActivity activity = Device.start(MainActivity.class).get();
        ShadowLog.clear();
        AdjustHelper.eventTracking("ev1tok");
        // The purchase amount 480 reaches Adjust as revenue 480.0 in JPY.
        AdjustHelper.purchaseEventTracking("pur1tok", 480);
        AppsFlyerHelper.eventTracking(activity, "tutorial_end");
        AppsFlyerHelper.purchaseEventTracking(activity, "gem_100", 480);
        AppsFlyerHelper.setUserID("100001");
        // A JSON object string becomes the event's parameters ({stage=3}); an empty string sends
        // the event with none.
        ReproHelper.track("stage_clear", "{\"stage\":3}");
        ReproHelper.track("login", "");
        ReproHelper.setUserID("100001");

        assertEquals(List.of("trackEvent ev1tok", "trackEvent pur1tok 480.0 JPY"), logs("Adjust"));
        List<String> appsFlyer = logs("AppsFlyer");
        assertEquals("trackEvent tutorial_end {}", appsFlyer.get(0));
        // A purchase goes to AppsFlyer as af_purchase with revenue, content id and JPY currency; a
        // plain event carries an empty map.
        assertTrue(appsFlyer.get(1).startsWith("trackEvent af_purchase {"));
        assertTrue(appsFlyer.get(1).contains("af_revenue=480") && appsFlyer.get(1).contains("af_content_id=gem_100")
                && appsFlyer.get(1).contains("af_currency=JPY"));
        assertEquals("setCustomerUserId 100001", appsFlyer.get(2));
        assertEquals(List.of("track stage_clear {stage=3}", "track login", "setUserID 100001"), logs("Repro"));
    }

    @Test
    public void conversionDataReachesReproForItsThreeAttributesOnly() {
        Device.start(MainActivity.class);
        ShadowLog.clear();
        Map<String, String> data = new HashMap<>();
        data.put("clickid", "c1");
        data.put("media_source", "m1");
        data.put("campaign", "k1");
        data.put("af_status", "Non-organic");
        // Of the four keys, only clickid, media_source and campaign reach Repro, each as a profile
        // named "AppsFlyer: " plus the key; af_status is dropped.
        AppsFlyerLib.getInstance().loadConversionData(data);
        List<String> repro = logs("Repro");
        assertEquals(3, repro.size());
        assertTrue(repro.contains("setStringUserProfile AppsFlyer: clickid c1"));
        assertTrue(repro.contains("setStringUserProfile AppsFlyer: media_source m1"));
        assertTrue(repro.contains("setStringUserProfile AppsFlyer: campaign k1"));

        // A null key makes the conversion handler throw NullPointerException, which this test
        // expects.
        data.put(null, "x");
        assertThrows(NullPointerException.class, () -> AppsFlyerLib.getInstance().loadConversionData(data));
    }

    @Test
    public void disabledHelpersAndBadJsonSendNothing() {
        MainActivity activity = Device.start(MainActivity.class).get();
        ShadowLog.clear();
        // A JSON array is not an object, so nothing is sent to Repro; the helper writes its own
        // log line under ReproHelper.
        ReproHelper.track("stage_clear", "[1, 2]");
        assertTrue(logs("Repro").isEmpty());
        assertFalse(logs("ReproHelper").isEmpty());

        // Initializing again with false turns both helpers off, so later events and the token
        // refresh send nothing.
        AppsFlyerHelper.initialize(activity.getApplication(), "key", false);
        ReproHelper.initialize(activity.getApplication(), "token", false);
        AppsFlyerHelper.eventTracking(activity, "tutorial_end");
        ReproHelper.track("login", "");
        ReproHelper.refreshToken();
        assertTrue(logs("AppsFlyer").isEmpty());
        assertTrue(logs("Repro").isEmpty());
    }

    @Test
    public void newPushTokenGoesToRepro() {
        Device.start(MainActivity.class);
        ShadowLog.clear();
        // A new token makes Repro register the current FirebaseInstanceId token; the argument
        // "fresh" is not what gets sent.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken("fresh");
        assertEquals(List.of("setPushRegistrationID " + FirebaseInstanceId.getInstance().getToken()), logs("Repro"));
    }
}
