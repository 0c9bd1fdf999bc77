/*
 * Calls XMLParser directly with a listener that records the outcome. It checks the query sent to
 * the local news server and the callback made when the connection fails.
 */
package pelrobex.com.docbao24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pelrobex.com.docbao24h.Base.XMLParser;

public class XMLParserTest extends AppTestBase {

    @Test
    public void junkParameterJoinsWithQuestionMarkOrAmpersand() throws Exception {
        // Requests to newsfeed.example reach the server through the proxy settings, so it records
        // absolute URIs. Junk joins with ? when there is no query and with & after page=2.
        assertEquals("ok", download("http://newsfeed.example/api/get_cau_hinh"));
        assertEquals("ok", download("http://newsfeed.example/api/get_danh_sach_tin?page=2"));

        assertTrue(server.requests.get(0).matches(".*/get_cau_hinh\\?junk=\\d+"));
        assertTrue(server.requests.get(1).matches(".*/get_danh_sach_tin\\?page=2&junk=\\d+"));
    }

    @Test
    public void failedRequestCallsDataDownloadFailed() throws Exception {
        server.stop();

        assertEquals("failed", download("http://newsfeed.example/api/get_cau_hinh"));
    }

    private String download(String url) throws Exception {
        // Stays empty if neither callback runs; settle() runs the paused task and then its
        // callback on the main looper.
        final StringBuilder outcome = new StringBuilder();
        XMLParser parser = new XMLParser(url);
        parser.setDataDownloadListener(new XMLParser.DataDownloadListener() {
            @Override
            public void dataStartDownload() {
            }

            @Override
            public void dataDownloadedSuccessfully(String data) {
                outcome.append("ok");
            }

            @Override
            public void dataDownloadFailed() {
                outcome.append("failed");
            }
        });
        parser.execute();
        settle();
        return outcome.toString();
    }
}
