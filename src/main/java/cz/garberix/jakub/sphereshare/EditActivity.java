/*
 * Lets the user change a sphere's title, subtitle and public flag. afterViews fills the form from
 * the sphere extra, and Save reads the fields on the UI thread. save then sends editSphere in the
 * background with the static GoogleLogin token, and afterSave sets the result code and closes the
 * screen on the UI thread. Cancel closes without setting a result, so the caller sees
 * RESULT_CANCELED.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Switch;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;

import cz.garberix.jakub.sphereshare.rest.Response;
import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.utils.GoogleLogin;

/**
 * Edits the title, subtitle and public flag of the author's own sphere. Returns RESULT_OK when
 * the server saved them and RESULT_ERROR otherwise, the codes SphereFragment.onActivityResult
 * reads.
 */
@EActivity(R.layout.activity_edit)
public class EditActivity extends Activity {

    /**
     * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
     * tell a failed save from a cancel.
     */
    static final int RESULT_ERROR = 213134;

    @Extra
    SphereData sphere;

    @ViewById
    EditText cTitle, cSubtitle;

    @ViewById
    Switch cPublic;

    @RestService
    RestClient restClient;

    @AfterViews
    void afterViews() {
        cTitle.setText(SphereUtils.getTitle(sphere));
        cSubtitle.setText(SphereUtils.getSubtitle(sphere));
        // Only the value 1 counts as public; any other stored value shows the switch off.
        cPublic.setChecked(sphere.isPublic == 1);
    }

    @Click(R.id.cSave)
    void onSave() {
        // The fields are read here on the UI thread; only the request runs in the background.
        save(cTitle.getText().toString(), cSubtitle.getText().toString(), cPublic.isChecked());
    }

    @Background
    void save(String title, String subtitle, boolean isPublic) {
        try {
            Response r = restClient.editSphere(sphere.id, GoogleLogin.token, title, subtitle, isPublic ? 1 : 0);
            // A response without result or status throws here and lands in the catch, so it counts
            // as a failure just like a network error.
            afterSave(r.result.status.equals(Response.SUCCESS));
        } catch (Exception e) {
            e.printStackTrace();
            afterSave(false);
        }
    }

    @UiThread
    void afterSave(boolean success) {
        // The result is set before finish so the caller receives it.
        setResult(success ? RESULT_OK : RESULT_ERROR);
        finish();
    }

    @Click(R.id.cCancel)
    void onCancel() {
        finish();
    }
}
