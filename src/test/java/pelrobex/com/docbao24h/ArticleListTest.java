/*
 * Covers the list screen against the local news server: the first load and its cache in default
 * SharedPreferences, falling back on that cache, refreshes that put new articles first or replace
 * the list, paging near the end, and the restart when a restored list has no feed URL. Tests
 * change the feed by rewriting the temporary data file, which the server rereads on every request.
 */
package pelrobex.com.docbao24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pelrobex.com.docbao24h.Model.Article;

public class ArticleListTest extends AppTestBase {

    @Test
    public void firstLoadShowsRowsAndCachesThem() throws Exception {
        MainActivity activity = launch().get();

        // The progress dialog is the first dialog shown, and it is already dismissed once settle()
        // has run.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Đang tải dữ liệu", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        ListView list = list(activity);
        // The feed holds 55 articles, ids 1055 down to 1001, so page 1 fills the list with 50 of
        // them.
        assertEquals(50, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Giá vàng hôm nay (bản tin 55)", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Đời Sống", ((TextView) row.findViewById(R.id.source)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.imageviewThumb)).getDrawable());
        // Picasso fetches thumbnails on its own threads, which settle() does not drive. The loop
        // therefore polls up to 100 times at 50 ms before expecting exactly one request.
        for (int i = 0; i < 100 && requests("/thumb/1055.png") == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, requests("/thumb/1055.png"));
        // The cache key is the base_url string itself, and 1006 is the 50th id, the last row of
        // page 1.
        String cached = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.base_url), "");
        assertTrue(cached.contains("\"id\":\"1006\""));
    }

    @Test
    public void failedFirstLoadShowsCachedList() throws Exception {
        // The first launch fills the cache that the later launches fall back on.
        launch();
        // the stand-in answers 500 without its data file
        Files.delete(data);
        MainActivity activity = launch().get();
        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
        assertEquals(50, list(activity).getCount());

        // A stopped server fails at the connection itself, a second kind of failure that must also
        // fall back on the cache.
        server.stop();
        activity = launch().get();

        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
        assertEquals(50, list(activity).getCount());
    }

    @Test
    public void badFeedShowsToastAndNoCachedList() throws Exception {
        launch();
        // Each body comes with status 200 but is not a feed: one is an HTML page and the other is
        // empty. The list must then stay empty even though a cache exists.
        for (String body : new String[] {"<html>Đăng nhập Wi-Fi</html>", ""}) {
            answerAllWith(body);

            MainActivity activity = launch().get();
            assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
            assertEquals(0, list(activity).getCount());
        }
    }

    @Test
    public void refreshPutsNewArticlesInFront() throws Exception {
        MainActivity activity = launch().get();
        // Nothing is new yet, so a different toast shows and the count stays at 50.
        refresh(activity);
        assertEquals("Chưa có tin mới hơn", ShadowToast.getTextOfLatestToast());
        assertEquals(50, list(activity).getCount());

        prepend(2);
        // Two new ids at the head of page 1 make 52 rows, with 9000 and 9001 placed before the old
        // first row, 1055.
        refresh(activity);

        assertEquals("Dữ liệu đã được cập nhật", ShadowToast.getTextOfLatestToast());
        assertEquals(52, list(activity).getCount());
        // the new articles keep the feed's order
        assertEquals("9000", ((Article) list(activity).getItemAtPosition(0)).id);
        assertEquals("9001", ((Article) list(activity).getItemAtPosition(1)).id);
        assertEquals("1055", ((Article) list(activity).getItemAtPosition(2)).id);
    }

    @Test
    public void refreshWithFiftyNewReplacesListAndFailedRefreshToasts() throws Exception {
        MainActivity activity = launch().get();
        // Page 1 now holds only new ids, so the list becomes those 50 rather than 100, and the
        // selection goes back to the top.
        list(activity).setSelection(30);
        prepend(50);

        refresh(activity);

        assertEquals("Dữ liệu đã được cập nhật", ShadowToast.getTextOfLatestToast());
        assertEquals(50, list(activity).getCount());
        assertEquals("9000", ((Article) list(activity).getItemAtPosition(0)).id);
        assertEquals(0, list(activity).getSelectedItemPosition());

        // Both a refused connection and an empty 200 body keep the 50 rows and show the failure
        // toast.
        server.stop();
        refresh(activity);
        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
        assertEquals(50, list(activity).getCount());

        answerAllWith("");
        refresh(activity);
        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
        assertEquals(50, list(activity).getCount());
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPage() {
        MainActivity activity = launch().get();
        ListView list = list(activity);
        int visible = list.getChildCount();
        // If 10 rows are visible, selection 34 leaves 6 rows below the screen and loads nothing.
        // Selection 35 leaves 5 and asks for page 2.
        list.setSelection(50 - visible - 6);
        settle();
        assertEquals(0, requests("page="));

        list.setSelection(50 - visible - 5);
        settle();

        assertEquals(1, requests("get_danh_sach_tin?page=2&junk="));
        // Page 2 holds the last 5 articles, so row 54 is the oldest, 1001.
        assertEquals(55, list(activity).getCount());
        assertEquals("1001", ((Article) list(activity).getItemAtPosition(54)).id);
    }

    @Test
    public void pagingGoesOnAfterARefreshReplacesALongerList() throws Exception {
        // Copies every line with a 2 in front of its id, so 1055 becomes 21055, making 110
        // articles. Page 2 then brings 50 more and page 3 the last 10.
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        for (String line : new ArrayList<>(lines)) {
            lines.add("2" + line);
        }
        Files.write(data, lines, StandardCharsets.UTF_8);
        MainActivity activity = launch().get();
        scrollToEnd(activity);
        scrollToEnd(activity);
        assertEquals(110, list(activity).getCount());
        // The 50 new ids make 160 articles, and the refresh cuts the list down to 50.
        prepend(50);
        refresh(activity);

        // After the replacement, paging starts again at page 2, and pages 2 and 3 add 50 each for
        // 150. Had it gone on from page 4, only 10 more rows would come.
        scrollToEnd(activity);
        scrollToEnd(activity);

        assertEquals(150, list(activity).getCount());
    }

    @Test
    public void listWithoutFeedUrlRestartsApp() {
        ActivityController<MainActivity> controller = launch();
        long listRequests = requests("get_danh_sach_tin");

        // the list restored with a recreated activity has no base_url
        controller.recreate();
        settle();

        // The restart is a new MainActivity in a cleared task; the old activity finishes, and no
        // further list request goes out.
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(controller.get().isFinishing());
        assertEquals(listRequests, requests("get_danh_sach_tin"));
    }

    private void scrollToEnd(MainActivity activity) {
        // Selecting the last row counts as scrolling near the end.
        list(activity).setSelection(list(activity).getCount() - 1);
        settle();
    }

    private void refresh(MainActivity activity) {
        // No swipe gesture is simulated, so the layout's private listener is taken by reflection
        // and called directly.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.fragment_main_swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        settle();
    }

    /** Puts count new articles, ids 9000 up, at the head of the feed. */
    private void prepend(int count) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each line carries the data file's four tab-separated fields: id, source, title and
            // summary.
            lines.add((9000 + i) + "\tTin Nhanh\tTin mới " + i + "\tTóm tắt.");
        }
        // The old lines follow, because the server serves lines in file order, newest first.
        lines.addAll(Files.readAllLines(data, StandardCharsets.UTF_8));
        Files.write(data, lines, StandardCharsets.UTF_8);
    }
}
