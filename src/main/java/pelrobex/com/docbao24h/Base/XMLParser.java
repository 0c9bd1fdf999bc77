/*
 * Downloads the body of one URL off the main thread and reports the outcome to a
 * DataDownloadListener on the main thread. The constructor fixes the URL, the caller registers the
 * listener, and execute starts the task. onPreExecute announces the start, doInBackground returns
 * the body, or null on any failure, and onPostExecute turns that into a success or failure
 * callback.
 */
package pelrobex.com.docbao24h.Base;

import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class XMLParser extends AsyncTask<String, String, String> {

    private String url;
    private DataDownloadListener dataDownloadListener;

    /**
     * A null URL throws. Otherwise a junk parameter holding the current time in milliseconds is
     * appended, so each request URL differs: "feed" becomes "feed?junk=" plus the millis, and
     * "feed?cat=1" becomes "feed?cat=1&junk=" plus the millis.
     */
    public XMLParser(String uurl) throws Exception {

        if (uurl == null) {
            throw new Exception();
        }

        if (uurl.contains("?")) {
            url = uurl + "&junk=" + String.valueOf(System.currentTimeMillis());
        } else {
            url = uurl + "?junk=" + String.valueOf(System.currentTimeMillis());
        }

    }

    /**
     * Must be called before execute, since onPreExecute and onPostExecute call the listener
     * without checking it.
     */
    public void setDataDownloadListener(DataDownloadListener dataDownloadListener) {
        this.dataDownloadListener = dataDownloadListener;
    }

    @Override
    protected String doInBackground(String... params) {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);

        String result = null;
        try {
            Response response = client.newCall(request).execute();
            // An error status such as 404 or 500 is a failure, whatever its body.
            if (response.isSuccessful()) {
                result = response.body().string();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        this.dataDownloadListener.dataStartDownload();
    }

    @Override
    protected void onPostExecute(String result) {
        // An IOException or an error status leaves result null, which is reported as a failure
        // rather than as empty data.
        if (result == null) {
            this.dataDownloadListener.dataDownloadFailed();
        } else {
            this.dataDownloadListener.dataDownloadedSuccessfully(result);
        }
    }

    /**
     * dataStartDownload comes first, then either dataDownloadedSuccessfully or dataDownloadFailed.
     * Neither of the last two runs if the task is cancelled, as AsyncTask skips onPostExecute.
     */
    public interface DataDownloadListener {
        void dataStartDownload();

        void dataDownloadedSuccessfully(String data);

        void dataDownloadFailed();
    }
}
