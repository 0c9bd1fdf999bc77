package pelrobex.com.docbao24h;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import pelrobex.com.docbao24h.Controllers.ListViewArcticle;

/**
 * The launch activity: shows the article list of the feed set in base_url.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A list restored with the activity has no base_url and restarts the app.
        if (savedInstanceState == null) {
            ListViewArcticle listViewArcticle = new ListViewArcticle();
            listViewArcticle.base_url = getString(R.string.base_url);
            getSupportFragmentManager().beginTransaction().add(R.id.container, listViewArcticle).commit();
        }
    }
}
