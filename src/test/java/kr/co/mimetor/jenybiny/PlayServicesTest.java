/*
 * Robolectric tests of what MainActivity does with the install referrer, with a missing or a
 * stored advertising id, and with a test-keys build. Each test prepares the app through AppRun,
 * launches MainActivity and reads the outcome from Prefs, the test server's recorded requests,
 * toasts or dialogs. PlayStore is given to the activity as its installReferrerClient, and the test
 * then calls onInstallReferrerSetupFinished itself. The @After hook cancels whatever requests a
 * test left pending before the next test prepares.
 */
package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * The install referrer, the advertising id and Play services, the root warning.
 * Their hosts (the Play Store, Play services, a rooted device) are not here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
    @After
    public void cancelRequests() {
        // Runs after every test, failed ones included, so requests started by one launch are
        // cancelled before the next test prepares.
        AppRun.cancelRequests();
    }

    /**
     * The Play Store's side of the referrer connection: it hands over the referrer it was given.
     */
    static class PlayStore extends InstallReferrerClient {
        final String referrer;
        /**
         * Set by endConnection. The referrer test asserts it after both the OK and the
         * SERVICE_UNAVAILABLE callback, so the activity must close the connection either way.
         */
        boolean ended = false;

        PlayStore(String referrer) {
            this.referrer = referrer;
        }

        /**
         * Always ready and never connecting: nothing calls back on its own, so the test invokes
         * onInstallReferrerSetupFinished directly.
         */
        @Override public boolean isReady() { return true; }
        @Override public void startConnection(InstallReferrerStateListener listener) { }
        @Override public void endConnection() { ended = true; }

        @Override
        public ReferrerDetails getInstallReferrer() {
            Bundle bundle = new Bundle();
            // ReferrerDetails reads the referrer from this bundle key, so getInstallReferrer
            // returns the constructor's string unchanged.
            bundle.putString("install_referrer", referrer);
            return new ReferrerDetails(bundle);
        }
    }

    /**
     * Built from the status code GoogleApiAvailability reports under Robolectric, so the expected
     * toast matches whatever number that environment gives rather than a fixed one.
     */
    private static final String PLAY_MISSING = "Google Play is Not available("
            + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication()) + ")";

    /**
     * The stored referrer keeps only the utm parameters. Its decoded openurl is stored until
     * notice_confirm is set and cleared after that. A failed setup keeps the old referrer.
     */
    @Test
    public void referrerCampaignIsKeptAndItsLinkOnlyBeforeTheNotice() {
        Context context = AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        // Without the Play Store the connection ends with nothing stored.
        assertEquals("", Prefs.getString(context, "app_refer", ""));

        // gclid and a percent-encoded openurl ride along with three utm parameters.
        PlayStore store = new PlayStore("utm_source=mail&utm_medium=cpc&utm_campaign=winter&gclid=9&openurl=https%3A%2F%2Fshop.example%2Fevent");
        main.installReferrerClient = store;
        main.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
        assertEquals("utm_source=mail&utm_medium=cpc&utm_campaign=winter", Prefs.getString(context, "app_refer", ""));
        assertEquals("https://shop.example/event", Prefs.getString(context, "app_refer_openurl", ""));
        assertTrue(store.ended);

        Prefs.putString(context, "notice_confirm", "20250101");
        main.installReferrerClient = new PlayStore("utm_medium=push&openurl=https%3A%2F%2Fshop.example%2Fevent");
        main.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
        assertEquals("utm_medium=push", Prefs.getString(context, "app_refer", ""));
        // Empty rather than the earlier link: with notice_confirm set, the stored openurl is
        // overwritten, not merely left alone.
        assertEquals("", Prefs.getString(context, "app_refer_openurl", ""));

        PlayStore unavailable = new PlayStore("utm_source=none");
        main.installReferrerClient = unavailable;
        // SERVICE_UNAVAILABLE stores nothing, so app_refer still holds utm_medium=push, yet the
        // connection is still ended.
        main.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);
        assertEquals("utm_medium=push", Prefs.getString(context, "app_refer", ""));
        assertTrue(unavailable.ended);
    }

    /**
     * Waiting for app_landing.php shows the start runs through to landing without Play services.
     * The toast appears, no id is stored and app_log carries an empty app_gaid.
     */
    @Test
    public void withoutPlayServicesTheStartGoesOnWithoutAnAdvertisingId() {
        Context context = AppRun.prepare();
        AppRun.launchMain();
        AppRun.waitFor(() -> !AppRun.server().requests("app_landing.php").isEmpty());

        assertTrue(ShadowToast.showedToast(PLAY_MISSING));
        assertEquals("", Prefs.getString(context, "app_gaid", ""));
        assertEquals("", AppRun.server().requests("app_log.php").get(0).get("app_gaid"));
    }

    @Test
    public void aStoredAdvertisingIdAndTokenAreSentWithoutAskingPlayServices() {
        Context context = AppRun.prepare();
        // The stored id and token are expected in the requests as they are, with no Play services
        // toast, so the lookup is skipped.
        Prefs.putString(context, "app_gaid", "38400000-8cf0-11bd-b23e-10b96e40000d");
        Prefs.putString(context, "device_id", "fcm-token-1");
        AppRun.launchMain();
        AppRun.waitFor(() -> !AppRun.server().requests("app_landing.php").isEmpty());

        assertFalse(ShadowToast.showedToast(PLAY_MISSING));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", AppRun.server().requests("app_log.php").get(0).get("app_gaid"));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", AppRun.server().requests("app_landing.php").get(0).get("app_gaid"));
        assertEquals("fcm-token-1", AppRun.server().requests("app_log.php").get(0).get("device_id"));
    }

    @Test
    public void rootCheckFollowsTheBuildsKeysAndItsWarningClosesTheApp() throws Exception {
        AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        // hasTestKeys is private and static, hence reflection and invoke with a null target.
        Method hasTestKeys = MainActivity.class.getDeclaredMethod("hasTestKeys");
        hasTestKeys.setAccessible(true);
        // ShadowBuild sets Build.TAGS: "release-keys" gives false and "test-keys" gives true,
        // after which isRooted reports true as well.
        ShadowBuild.setTags("release-keys");
        assertFalse((Boolean) hasTestKeys.invoke(null));
        ShadowBuild.setTags("test-keys");
        assertTrue((Boolean) hasTestKeys.invoke(null));
        assertTrue(MainActivity.isRooted());

        // Define.ROOT_CHECK is off in this build; the warning it guards:
        Method showRootWarning = MainActivity.class.getDeclaredMethod("showRootWarning");
        // The dialog's positive button closes the activity. Idling the main looper lets the
        // click's posted work run before isFinishing is checked.
        showRootWarning.setAccessible(true);
        showRootWarning.invoke(main);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rooting_check), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
