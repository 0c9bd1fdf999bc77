/*
 * Shows the article list for base_url and keeps it up to date. On creation it downloads JSON
 * through XMLParser, parses it with Gson into Article arrays and merges them into arrArticles, the
 * list CustomAdapter draws. Pull to refresh puts newer articles on top, and scrolling near the end
 * fetches the next page. A click opens ViewDetail and counts views toward an interstitial ad. The
 * merged list is cached in shared preferences under base_url and read back when the first download
 * fails, so base_url must be set before onCreate.
 */
package pelrobex.com.docbao24h.Controllers;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.tjeannin.apprate.AppRate;

import java.util.ArrayList;
import java.util.Collections;

import pelrobex.com.docbao24h.Adapter.CustomAdapter;
import pelrobex.com.docbao24h.Base.BaseFragment;
import pelrobex.com.docbao24h.Base.Common;
import pelrobex.com.docbao24h.Base.XMLParser;
import pelrobex.com.docbao24h.Model.Article;
import pelrobex.com.docbao24h.R;

public class ListViewArcticle extends BaseFragment {


    /**
     * Read by the first download, by refresh, by the scroll listener and as the cache key. A null
     * value makes XMLParser throw, which leads to RestartApp.
     */
    public String base_url;
    /**
     * Holds only the latest task; each new download replaces it, so stopTask can cancel only the
     * most recent one.
     */
    XMLParser XMLParserTask;
    Common common = new Common();
    SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView listViewArticle;
    /**
     * Shared with the adapter, so it is only ever changed in place with add or clear, never
     * reassigned.
     */
    private ArrayList<Article> arrArticles = new ArrayList<>();
    private CustomAdapter listViewAdapter;
    Gson gson = new Gson();

    //admob for test
    private boolean isIntertitialLoading = false;
    private AdRequest adRequest;
    private InterstitialAd interstitial;

    /**
     * Clicks since the last ad shown; an ad is tried once the count reaches
     * timeToShowInterstitial, and only while isShowInterstitial is true.
     */
    private int countArcViewed = 0;
    public int timeToShowInterstitial = 5;
    public boolean isShowInterstitial = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.listview_arcticle, null);
        // set up the article list
        listViewArticle = (ListView) view.findViewById(R.id.listArticles);
        // onCreate runs before onCreateView, so the adapter already exists here.
        listViewArticle.setAdapter(listViewAdapter);
        listViewArticle.setOnItemClickListener(new ListViewClickLisenter());
        // The listener keeps the value base_url has at this moment.
        listViewArticle.setOnScrollListener(new EndlessScrollListener(base_url));

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        // Stops a recreated view from building a second ad while one is pending;
        // displayInterstitial clears the flag, so the next view creation loads a fresh ad.
        if (!isIntertitialLoading) {
            isIntertitialLoading = true;
            interstitial = new InterstitialAd(getActivity());
            interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
                    .addTestDevice("3F159B6AEA348B22")  // My major device
                    .build();
            interstitial.loadAd(adRequest);

        }
        return view;
    }

    /**
     * Nothing happens while the ad is still loading, and the counter is not reset, so every later
     * click tries again.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded() && isShowInterstitial) {
            interstitial.show();
            isIntertitialLoading = false;
            countArcViewed = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = common.getDisplaySize(display);

        // Thumbnail size follows screen width, e.g. 1080 px wide gives 1080 / 4.2 = 257.1, so 257,
        // and 1080 / 4.8 = 225.
        int width = (int) Math.floor(size.x / 4.2);
        int height = (int) Math.floor(size.x / 4.8);

        Drawable placeholder = common.ResizeImage(getActivity(), R.mipmap.placeholder, width, height);

        // Built once per fragment instance, before any view exists, so the view created later can
        // attach it.
        listViewAdapter = new CustomAdapter(getActivity().getApplicationContext(), R.layout.activity_main, arrArticles);
        listViewAdapter.height = height;
        listViewAdapter.width = width;
        listViewAdapter.placeholder = placeholder;


        // Runs from onCreate, so returning from the back stack, which recreates only the view,
        // does not download again.
        populateFirstArticlesData();


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ShowMenu(menu, "main");
    }

    private void populateFirstArticlesData() {

        // fetch data first time open app
        try {
            XMLParserTask = new XMLParser(base_url);
        } catch (Exception e) {
            RestartApp();
            return;
        }

        XMLParserTask.setDataDownloadListener(new XMLParser.DataDownloadListener() {

            @Override
            public void dataDownloadedSuccessfully(String data) {

                // false selects append mode: duplicates are dropped and the merged list is cached.
                fillArctileToArrayList(data, false);
                DismissProgressDialog();
                // The rating prompt is set up after every successful first load.
                rateApp();
            }

            @Override
            public void dataDownloadFailed() {
                DismissProgressDialog();
                ShowToast("Không tải được dữ liệu");
                // The failure path appends the cached list, if any, to whatever is already shown.
                displayOldData();
            }

            @Override
            public void dataStartDownload() {
                ShowProgressDialog("Đang tải dữ liệu");
            }
        });

        XMLParserTask.execute();

    }

    public void refreshList() {

        try {
            XMLParserTask = new XMLParser(base_url);
        } catch (Exception e) {
            RestartApp();
            return;
        }

        // The swipe spinner already shows progress, so start and failure use toasts, and the
        // spinner is stopped on both outcomes.
        XMLParserTask.setDataDownloadListener(new XMLParser.DataDownloadListener() {

            @Override
            public void dataDownloadedSuccessfully(String data) {
                mSwipeRefreshLayout.setRefreshing(false);
                fillArctileToArrayList(data, true);
            }

            @Override
            public void dataDownloadFailed() {
                mSwipeRefreshLayout.setRefreshing(false);
                ShowToast("Không tải được dữ liệu");
            }

            @Override
            public void dataStartDownload() {
                ShowToast("Đang tải dữ liệu");
            }
        });

        XMLParserTask.execute();

    }

    /**
     * Merges a JSON array of articles into arrArticles. Append mode adds new ones at the end and
     * caches them; refresh mode puts them on top or replaces the list.
     */
    private void fillArctileToArrayList(String data, boolean isRefresh) {

        Article[] resultArcs = null;

        try {
            // Bad JSON or an empty body ends here with a toast and leaves the list untouched.
            resultArcs = gson.fromJson(data, Article[].class);
            if (resultArcs == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            ShowToast("Không tải được dữ liệu");
            return;
        }

        if (!isRefresh) {
            // append new articles to the list
            // starting filter for duplicate article
            ArrayList<Article> tmp = new ArrayList<>();
            // An incoming article is kept only if no shown article has an equal id. Ids are
            // compared with compareTo, so both must be non-null. Only arrArticles is searched, so
            // an id repeated within one response is kept twice.
            for (Article value : resultArcs) {
                boolean found = false;
                for (Article checkvalue : arrArticles) {
                    if (value.id.compareTo(checkvalue.id) == 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    tmp.add(value);
                }
            }
            // end filter for duplicate

            for (Article newarc : tmp) {
                arrArticles.add(newarc);
            }

            // cache the list for offline mode
            saveCurrentList(base_url, arrArticles);
        } else {
            ArrayList<Article> tmp = new ArrayList<>();
            for (Article value : resultArcs) {
                boolean found = false;
                for (Article checkvalue : arrArticles) {
                    if (value.id.compareTo(checkvalue.id) == 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    tmp.add(value);
                }
            }

            // When exactly 50 fetched articles are all new, the old rows are dropped and the
            // response is shown in its own order, then the list scrolls to the top. With 3 new,
            // those 3 are put above the old rows instead.
            if (tmp.size() == 50) {
                // delete all item and insert mewarcs
                arrArticles.clear();
                Collections.addAll(arrArticles, resultArcs);
                // scroll to the top of this list.
                listViewArticle.setSelection(0);
            } else {
                // Each insert goes to index 0, so they are taken last first: a, b, c from the
                // response stay a, b, c ahead of the old rows.
                Collections.reverse(tmp);
                for (Article newarc : tmp) {
                    arrArticles.add(0, newarc);
                }
            }

            // The toast depends on the new count, so a refresh returning only known ids reports
            // that nothing newer exists.
            if (tmp.size() == 0) {
                ShowToast("Chưa có tin mới hơn");
            } else {
                ShowToast("Dữ liệu đã được cập nhật");
            }

        }

        // One notification after all changes; callers run on the main thread, from onPostExecute.
        listViewAdapter.notifyDataSetChanged();

    }

    private void saveCurrentList(String title, ArrayList<Article> arl) {
        // The whole list is stored as one JSON string; commit writes it synchronously.
        String to_save_arr = gson.toJson(arl);
        // get a shared preferences tool
        SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // use shared preferences tool to save page content as URL as key and json array as value
        mPrefs.edit().putString(title, to_save_arr).commit();
    }

    private void displayOldData() {
        // get a shared preferences tool
        SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // use shared preferences tool to get old saved array
        String olddata_json = mPrefs.getString(base_url, null);
        // With nothing cached under base_url, the list is left as it is.
        if (olddata_json != null) {
            Article[] article = gson.fromJson(olddata_json, Article[].class);
            Collections.addAll(arrArticles, article);
            listViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTask();
    }

    public void stopTask() {
        // Only a running task is cancelled; a cancelled task skips onPostExecute, so no callback
        // touches the list after onStop.
        if (XMLParserTask != null && XMLParserTask.getStatus() == AsyncTask.Status.RUNNING) {
            XMLParserTask.cancel(true);
        }
    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        // khoang cach de bat dau load data

        private int visibleThreshold = 5;
        // bien nay de kiem tra
        private int previousTotal = 0;
        /**
         * Starts true, so no page is requested until the first download grows the list past
         * previousTotal.
         */
        private boolean loading = true;
        private String loadUrl;

        public EndlessScrollListener(String url) {
            this.loadUrl = url;
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // A refresh can replace the list with a shorter one; growth is then counted from it.
            if (totalItemCount < previousTotal) {
                previousTotal = totalItemCount;
            }

            if (loading) {
                // Growth of the list is taken as the end of the pending load.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }

            // A page is asked for once the last visible row is within visibleThreshold of the end
            // and there are at least 10 rows, e.g. 50 rows, 8 visible, first 37: 42 <= 42. A
            // failed page turns loading off again, so the next scroll asks once more.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && totalItemCount >= 10) {
                loading = true;
                String url;
                // The page parameter is joined with ? or &, following the same rule XMLParser uses
                // for its junk parameter.
                if (loadUrl.contains("?")) {
                    url = loadUrl + "&page=";
                } else {
                    url = loadUrl + "?page=";
                }
                try {
                    // The next-page value is read from the row five from the end, e.g. index 45
                    // when there are 50 rows.
                    XMLParserTask = new XMLParser(url + arrArticles.get(totalItemCount - 5).nextpage);
                } catch (Exception e) {
                    RestartApp();
                    return;
                }

                XMLParserTask.setDataDownloadListener(new XMLParser.DataDownloadListener() {

                    @Override
                    public void dataDownloadedSuccessfully(String data) {
                        // Pages take the append path, so they are deduped and cached. If every
                        // article is already shown, the list does not grow and loading stays true.
                        fillArctileToArrayList(data, false);
                    }

                    @Override
                    public void dataDownloadFailed() {
                        loading = false;
                        ShowToast("Không tải được dữ liệu");
                    }

                    @Override
                    public void dataStartDownload() {
                        ShowToast("Đang tải thêm dữ liệu");
                    }
                });

                XMLParserTask.execute();
            }
        }

    }

    public class ListViewClickLisenter implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


            // Counted before the detail opens, so the ad appears on the click that reaches the
            // threshold.
            countArcViewed++;
            if (countArcViewed >= timeToShowInterstitial) {
                displayInterstitial();
            }

            ViewDetail vDetail = new ViewDetail();
            // The detail fragment gets the article id for its own load and the Article itself for
            // immediate display.
            vDetail.setLoadUrl("http://newsfeed.example/api/get_noi_dung_tin?arcid=" + arrArticles.get(i).id);
            vDetail.setArticle(arrArticles.get(i));

            // The replace is put on the back stack, so Back returns to this fragment; its view is
            // rebuilt while arrArticles and the adapter are kept.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, vDetail, "viewArcFragment").addToBackStack(null).commit();
        }
    }

    private void rateApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.rateTitle))
                .setMessage(getString(R.string.rateMessage))
                .setPositiveButton(getString(R.string.rateYes), null)
                .setNegativeButton(getString(R.string.rateNo), null)
                .setNeutralButton(getString(R.string.rateNotNow), null);

        // The prompt may appear from the first day but only after at least three launches; the
        // builder supplies the dialog text and buttons.
        new AppRate(getActivity())
                .setCustomDialog(builder)
                .setMinDaysUntilPrompt(0)
                .setMinLaunchesUntilPrompt(3)
                .init();
    }
}
