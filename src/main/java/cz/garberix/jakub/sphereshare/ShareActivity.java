/*
 * Lets the user pick or receive a JPEG photo sphere, preview it, set title, subtitle and
 * visibility, and hand it to an upload service. afterViews either takes the image from a share
 * intent or opens a picker; both paths end in processIntent, which copies the data to a cache file
 * and shows a scaled preview. The chosen file and the "publish as user" choice survive
 * configuration changes, so a rotation redisplays the image instead of asking again. onUpload
 * passes everything to UploadService_ and closes the activity.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.NonConfigurationInstance;
import com.googlecode.androidannotations.annotations.OnActivityResult;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import cz.garberix.jakub.jkutils.ImageUtils;
import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;
import cz.garberix.jakub.sphereshare.utils.CacheManager;
import cz.garberix.jakub.sphereshare.utils.GoogleLogin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity for sharing and uploading a photo sphere
 */
@EActivity(R.layout.activity_share)
public class ShareActivity extends SphereShareActivity {

    /**
     * Used as the picker's content type filter.
     */
    private static final String MIME_TYPE = "image/jpeg";
    /**
     * Request code that links the picker launch to onResult.
     */
    private static final int REQ_SELECT_IMAGE = 3240;

    @ViewById
    LinearLayout cAddRegion;

    @ViewById
    ImageView cAddImage;

    @ViewById
    TextView cAddTitle;

    @ViewById
    TextView cAddSubtitle;

    @ViewById
    Switch cPublic;
    @ViewById
    ImageView cRemoveUser;

    @ViewById
    TextView cUploadingAsText;

    @NonConfigurationInstance
    File file;

    /**
     * Set after login and cleared by the remove button; it decides whether the login token is sent
     * with the upload.
     */
    @NonConfigurationInstance
    boolean publishAsUser = false;

    /**
     * Called after the views are injected
     */
    @Override
    public void afterViews() {
        // Starts in anonymous mode; showUser switches the text only when a user is to be shown.
        cUploadingAsText.setText(R.string.uploading_annonymously);
        cRemoveUser.setVisibility(View.GONE);

        final Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if(file == null) {
            // A share intent with a type is read directly; any other launch opens the picker, and
            // a cancelled pick ends the activity.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                processIntent(intent);
            } else {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType(MIME_TYPE);
                startActivityForResult(i, REQ_SELECT_IMAGE);
            }
        } else {
            setImage();
        }

        // Restores the user display after recreation, since publishAsUser is kept across
        // configuration changes.
        if(user != null && publishAsUser) {
            showUser(user);
        }

        super.afterViews();
    }

    @Override
    void afterLogin(SphereResponse.User profile, String token, boolean first) {
        super.afterLogin(profile, token, first);
        this.publishAsUser = true;
        showUser(profile);
    }

    private void showUser(SphereResponse.User profile) {
        cRemoveUser.setVisibility(View.VISIBLE);
        cUploadingAsText.setText(String.format(getString(R.string.uploading_as), profile.name));
        cRemoveUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag and the display are reset; the login itself is left in place.
                publishAsUser = false;
                cUploadingAsText.setText(R.string.uploading_annonymously);
                cRemoveUser.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called when user clicks upload
     */
    @Click(R.id.cAddButton)
    void onUpload() {
        if (!JKUtils.isOnline(this)) {
            JKUtils.croutonError(this, R.string.no_internet_connection);
        } else {
            Intent i = new Intent(this, UploadService_.class);
            Bundle b = new Bundle();
            b.putString(UploadService.EXTRA_TITLE, cAddTitle.getText().toString());
            b.putString(UploadService.EXTRA_SUBTITLE, cAddSubtitle.getText().toString());
            b.putBoolean(UploadService.EXTRA_PUBLIC, cPublic.isChecked());
            b.putSerializable(UploadService.EXTRA_FILE, file);
            // The token is added only when a login exists and the user has not switched to
            // anonymous upload.
            if(GoogleLogin.token != null && publishAsUser) {
                b.putString(UploadService.EXTRA_TOKEN, GoogleLogin.token);
            }
            i.putExtras(b);
            startService(i);
            // The activity closes right away; the upload continues in the service.
            finish();
        }
    }

    /**
     * Called when user clicks cancel
     */
    @Click(R.id.cCancelButton)
    void onCancel() {
        finish();
    }

    @Background
    void processIntent(Intent intent) {
        try {
            Uri uri;
            // Share intents carry the image in EXTRA_STREAM; picker results carry it as the
            // intent's data URI.
            if(intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
                uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
            } else  {
                uri = intent.getData();
            }
            InputStream is = getContentResolver().openInputStream(uri);
            try {
                // The whole image is read into memory and written to a fixed cache name, so each
                // new image replaces the previous one.
                CacheManager.cacheData(this, readFully(is), "temp.jpg");
            } finally {
                is.close();
            }
            file = CacheManager.retrieveData(this, "temp.jpg");
            setImage();
        } catch (Exception e)  {
            // Any failure reading or caching the image closes the activity, as there is nothing to
            // upload.
            finish();
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream into a byte array
     */
    public static byte[] readFully(InputStream input) throws IOException {
        // Reads in chunks of up to 8192 bytes until -1, e.g. a 20000-byte stream might arrive as
        // 8192, 8192 and 3616.
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    @UiThread
    void setImage() {
        // Decodes a reduced version of the file for a 500 by 500 target, not the full-size image.
        cAddImage.setImageBitmap(ImageUtils.decodeSampledBitmapFromFile(file, 500, 500));
    }

    @OnActivityResult(REQ_SELECT_IMAGE)
    void onResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            // The picker result goes through the same path as a share intent.
            processIntent(data);
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the activity's visible period to analytics, paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
