/*
 * Drives the article list through taps and back presses under Robolectric and checks the detail
 * screen, its ads and the rate prompt. It reads the detail HTML from the WebView shadow and counts
 * the requests the local news server recorded. Each step ends in settle(), so downloads and their
 * main-thread callbacks have finished before any assertion runs.
 */
package pelrobex.com.docbao24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import pelrobex.com.docbao24h.Controllers.ListViewArcticle;
import pelrobex.com.docbao24h.Controllers.ViewDetail;

public class ArticleDetailTest extends AppTestBase {

    @Test
    public void tapShowsArticleAndBackReturnsToTheList() {
        MainActivity activity = launch().get();

        // Row 0 is the feed's first article, id 1055, so its content request carries arcid=1055
        // followed by the junk parameter.
        tap(activity, 0);
        assertTrue(current(activity) instanceof ViewDetail);
        assertTrue(shown(activity).contains("Giá vàng hôm nay (bản tin 55)"));
        assertEquals(1, requests("get_noi_dung_tin?arcid=1055&junk="));

        // Back must bring the list back without fetching it again: the list request count stays at
        // 1 and all 50 rows remain.
        back(activity);
        assertTrue(current(activity) instanceof ListViewArcticle);
        assertEquals(50, list(activity).getCount());
        assertEquals(1, requests("get_danh_sach_tin"));

        // Opening the same article again shows its content while the total count of content
        // requests stays at 1, so a second view of a loaded article makes no new request.
        tap(activity, 0);
        assertTrue(shown(activity).contains("Giá vàng hôm nay (bản tin 55)"));
        assertEquals(1, requests("get_noi_dung_tin"));

        // With the server stopped, row 1's content cannot load, and the WebView receives exactly
        // the failure text, not HTML.
        back(activity);
        server.stop();
        tap(activity, 1);
        assertEquals("Không tải được dữ liệu", shown(activity));
    }

    @Test
    public void detailLoadsTheBannerWhetherTheConfigLoadsOrNot() {
        MainActivity activity = launch().get();

        // The banner text is what AdView here sets in loadAd, so it shows that the detail asked
        // for a banner; the config request goes out once.
        tap(activity, 0);
        assertEquals(1, requests("get_cau_hinh?junk="));
        assertEquals("Quảng cáo", banner(activity));

        back(activity);
        // With the server down the config fails too, yet the banner text still appears, so loadAd
        // does not wait for the config.
        server.stop();
        tap(activity, 1);
        assertEquals("Quảng cáo", banner(activity));
    }

    @Test
    public void interstitialShowsFromTheFifthTapThenCountsAgain() {
        MainActivity activity = launch().get();
        // The fragment is read once, and every later assertion checks the interstitial field of
        // this same instance after each back press.
        ListViewArcticle listFragment = (ListViewArcticle) current(activity);

        // Each round is five taps on rows 0 to 4. The first four leave the ad loaded, and the
        // fifth finds it unloaded because show() here clears the flag. The second round shows that
        // the count starts again after a show.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 4; i++) {
                tap(activity, i);
                assertTrue(interstitial(listFragment).isLoaded());
                back(activity);
            }
            tap(activity, 4);
            assertFalse(interstitial(listFragment).isLoaded());
            // the list's new view asks for the next interstitial
            back(activity);
        }
    }

    @Test
    public void ratePromptShowsFromTheThirdLaunchUntilAnswered() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch count is kept in SharedPreferences that last across launches within one test,
        // so the third launch is the first to reach the threshold.
        launch();
        launch();
        assertFalse(rateShown());

        launch();
        assertTrue(rateShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.rateMessage), shadowOf(dialog).getMessage());
        assertEquals(context.getString(R.string.rateYes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(context.getString(R.string.rateNotNow), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());

        // The negative button stores the don't-show-again flag, so a fourth launch shows nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        launch();
        assertFalse(rateShown());
    }

    private boolean rateShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is also an AlertDialog, so the latest one may be the list's progress
        // dialog; matching the title keeps that dialog from counting as the prompt.
        return dialog.isShowing() && RuntimeEnvironment.getApplication().getString(R.string.rateTitle)
                .equals(shadowOf(dialog).getTitle().toString());
    }

    private void tap(MainActivity activity, int position) {
        // Passes the position as the id as well, with no view; settle() then runs the detail's
        // downloads.
        list(activity).performItemClick(null, position, position);
        settle();
    }

    private void back(MainActivity activity) {
        activity.onBackPressed();
        settle();
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String shown(MainActivity activity) {
        // This is the last data given to loadDataWithBaseURL: either the article HTML or the plain
        // failure text.
        return shadowOf((WebView) activity.findViewById(R.id.webViewArticle)).getLastLoadDataWithBaseURL().data;
    }

    private static String banner(MainActivity activity) {
        // AdView here extends TextView, so the placeholder banner is read as text.
        return ((TextView) activity.findViewById(R.id.adView)).getText().toString();
    }

    private static InterstitialAd interstitial(ListViewArcticle listFragment) {
        // The ad is a private field of the list fragment, so it is read by reflection.
        return ReflectionHelpers.getField(listFragment, "interstitial");
    }
}
