/*
 * Shows one article's HTML in a WebView inside a retained fragment, with a banner ad. Callers set
 * the article, and the load URL when no content is cached, before the view is created.
 * onCreateView starts a download of the app config URL and ignores its data; the ad is requested
 * from that listener's success and failure callbacks. It then sets up the WebView and calls
 * viewOnline, which shows cached content at once or downloads it, caching the result in the shared
 * Article. onStop cancels that download if it is still running.
 */
package pelrobex.com.docbao24h.Controllers;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import pelrobex.com.docbao24h.Base.BaseFragment;
import pelrobex.com.docbao24h.Base.XMLParser;
import pelrobex.com.docbao24h.Model.Article;
import pelrobex.com.docbao24h.R;

public class ViewDetail extends BaseFragment {
    AdView mAdView;
    AdRequest adRequest;
    private WebView webViewArticle;
    private XMLParser getHTML;
    private Article article;
    private String loadUrl;
    private boolean isViewOffline = false;

    public void setArticle(Article articleItem) {
        this.article = articleItem;
    }

    public void setLoadUrl(String url) {
        this.loadUrl = url;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTask();
    }

    /**
     * Only a task in the RUNNING state is cancelled, so a task that is still PENDING or already
     * FINISHED is left alone. Passing true asks for the task's thread to be interrupted.
     */
    public void stopTask() {
        if (getHTML != null
                && getHTML.getStatus() == AsyncTask.Status.RUNNING) {
            getHTML.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so the article and URL given
        // through the setters survive a rotation.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.view_detail_arcticle, container,
                false);

        mAdView = (AdView) v.findViewById(R.id.adView);
        // One request is built here and reused by every loadAd call in the config listener. The
        // emulator is registered as a test device.
        adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("3F159B6AEA348B22").build();
        try {
            XMLParser taskLoadConfig = new XMLParser(
                    getString(R.string.app_config_url));
            taskLoadConfig
                    .setDataDownloadListener(new XMLParser.DataDownloadListener() {

                        @Override
                        public void dataStartDownload() {
                        }

                        @Override
                        public void dataDownloadedSuccessfully(String data) {
                            try {
                                mAdView.loadAd(adRequest);
                            } catch (Exception e) {
                                mAdView.loadAd(adRequest);
                            }
                        }

                        @Override
                        public void dataDownloadFailed() {
                            mAdView.loadAd(adRequest);

                        }
                    });
            taskLoadConfig.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewArticle = (WebView) v.findViewById(R.id.webViewArticle);

        webViewArticle.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                    final String url) {
                return false;
            }
        });
        webViewArticle.getSettings().setSupportZoom(true);
        webViewArticle.getSettings().setBuiltInZoomControls(true);
        // setLayerType only exists from API 11, so software rendering is requested only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webViewArticle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webViewArticle.setWebViewClient(new WebViewClient() {

            // Any page load error replaces the whole view with a fixed error message. Because the
            // base URL is null, relative links in loaded HTML have no site to resolve against.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                webViewArticle.loadDataWithBaseURL(null, "Không tải được dữ liệu", "text/html",
                        "utf-8", null);
            }
        });
        // Condition check online or offline
        if (isViewOffline) {
            viewOffline();
        } else {
            viewOnline();
        }
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void viewOnline() {
        try {
            // Cached content is shown with no download. If article is null, this dereference
            // throws into the catch below, which restarts the app and returns before any listener
            // is attached.
            if (article.content != null) {
                webViewArticle
                        .loadDataWithBaseURL(null, article.content, "text/html",
                                "utf-8", null);
                return;
            } else {
                getHTML = new XMLParser(loadUrl);
            }
        } catch (Exception err) {
            RestartApp();
            return;
        }
        // The listener shows a loading message when the download starts. It shows either the data
        // or an error message when the download ends.
        getHTML.setDataDownloadListener(new XMLParser.DataDownloadListener() {

            @Override
            public void dataStartDownload() {
                webViewArticle.loadDataWithBaseURL(null, "Đang tải dữ liệu", "text/html",
                        "utf-8", null);
            }

            @Override
            public void dataDownloadedSuccessfully(String data) {
                // A null response shows the error text but caches nothing, so a later view of this
                // article downloads it again.
                String urlContent= "Không tải được dữ liệu";
                if (data != null) {
                    urlContent= data;
                }
                webViewArticle.loadDataWithBaseURL(null, urlContent, "text/html",
                        "utf-8", null);
                article.content = data;
            }

            @Override
            public void dataDownloadFailed() {
                webViewArticle.loadDataWithBaseURL(null, "Không tải được dữ liệu", "text/html",
                        "utf-8", null);
            }
        });
        getHTML.execute();
    }

    private void viewOffline() {
        // Offline mode never downloads, so without cached content the WebView stays blank.
        if (article.content != null) {
            webViewArticle.loadDataWithBaseURL(null, article.content, "text/html",
                    "utf-8", null);
        }
    }
}
