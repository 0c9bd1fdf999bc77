package pelrobex.com.docbao24h.Base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.Toast;

/**
 * Shared helpers of the app's screens: toasts, one progress dialog, the options menu and a restart.
 */
public class BaseFragment extends Fragment {

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the screens build their options menu in onCreateOptionsMenu
        setHasOptionsMenu(true);
    }

    public void ShowToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void ShowProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void DismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Starts the app's launch activity in a new, cleared task and finishes this one.
     */
    public void RestartApp() {
        Activity activity = getActivity();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Inflates the menu resource with the given name, e.g. "main" for res/menu/main.xml.
     */
    public void ShowMenu(Menu menu, String name) {
        Activity activity = getActivity();
        int menuId = getResources().getIdentifier(name, "menu", activity.getPackageName());
        activity.getMenuInflater().inflate(menuId, menu);
    }
}
