/*
 * Shows the app name and the installed versionName in one TextView once the layout is bound. The
 * AboutActivity_ subclass looks up the view and calls afterViews.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * The About screen opened from the drawer: the app's name and version, e.g. "SphereShare 1.2".
 */
@EActivity(R.layout.activity_about)
public class AboutActivity extends Activity {

    @ViewById
    TextView cVersion;

    @AfterViews
    void afterViews() {
        String version;
        try {
            // Asks the package manager for this package's own info. Flags 0 asks for no extra
            // sections, only basic fields such as versionName.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        cVersion.setText(getString(R.string.app_name) + " " + version);
    }
}
