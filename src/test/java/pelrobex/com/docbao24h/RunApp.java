package pelrobex.com.docbao24h;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pelrobex.com.docbao24h.Model.Article;

/**
 * Not a test: starts MainActivity under Robolectric against the news stand-in and prints what the
 * list shows. Run it with: mvn -q test -Dtest=RunApp
 */
public class RunApp extends AppTestBase {

    @Test
    public void run() {
        MainActivity activity = launch().get();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ListView list = list(activity);
        System.out.println(activity.getTitle() + ": " + list.getCount() + " articles");
        for (int i = 0; i < list.getCount(); i++) {
            Article article = (Article) list.getItemAtPosition(i);
            System.out.println(article.id + "  " + article.title + "  —  " + article.source);
        }
    }
}
