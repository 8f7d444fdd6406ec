package com.mirolix.jadida2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private static final String DETAILS = "details?id=com.mirolix.jadida2016";

    private static String opened() {
        // Consumes the next started activity; null means nothing was started since the last call.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Every opened link carries NEW_TASK, which Android needs when an activity is started from
        // the application context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.getDataString();
    }

    private static void handle(String url) {
        // Registers a fake browser that resolves exactly this VIEW URL, so it counts as handled
        // once activity checks are on.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void googlePlayOpensMarketLinkElseThePlayPage() {
        // Read from resources, so the test follows whatever the sublink string holds.
        String developer = Host.app().getString(R.string.Market56209_sublink);
        new Market56208().runIntent(Host.app());
        assertEquals("market://" + DETAILS, opened());
        new Market56209().runIntent(Host.app());
        assertEquals("market://" + developer, opened());

        // From here a started activity must resolve; only the two web URLs are registered, and the
        // expected results are those pages.
        shadowOf(Host.app()).checkActivities(true);
        handle("http://play.google.com/store/apps/" + DETAILS);
        handle("http://play.google.com/store/apps/" + developer);
        new Market56208().runIntent(Host.app());
        assertEquals("http://play.google.com/store/apps/" + DETAILS, opened());
        new Market56209().runIntent(Host.app());
        assertEquals("http://play.google.com/store/apps/" + developer, opened());
    }

    @Test
    public void amazonOpensItsLinkOrToastsWhenTheTokenHasNoApp() {
        // Changes Build.MANUFACTURER for this test only; Robolectric resets it between tests.
        ShadowBuild.setManufacturer("Amazon");
        new Market56208().runIntent(Host.app());
        assertEquals("amzn://apps/android?p=com.mirolix.jadida2016", opened());

        new Market56209().runIntent(Host.app());
        // On Amazon, Market56209 starts nothing and shows the unable_to_open_market_link toast
        // instead.
        assertNull(opened());
        assertEquals(Host.app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungOpensSamsungAppsOnlyWhenInstalled() {
        ShadowBuild.setManufacturer("SAMSUNG");
        new Market56208().runIntent(Host.app());
        // Samsung without its store installed opens nothing, not even the Play link.
        assertNull(opened());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        shadowOf(Host.app().getPackageManager()).installPackage(store);
        new Market56208().runIntent(Host.app());
        assertEquals("samsungapps://ProductDetail/com.mirolix.jadida2016", opened());
        new Market56209().runIntent(Host.app());
        // Even with the store installed, Market56209 opens nothing on Samsung, and no toast is
        // checked.
        assertNull(opened());
    }
}
