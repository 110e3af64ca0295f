/*
 * Shows photo spheres in a swipeable pager. It shows either one sphere given by id, or a list held
 * in a model that loads more entries as the user pages toward its end. Share sends a plain-text
 * link built from the current sphere's id. Download, for premium users only (others get the
 * upgrade dialog), runs a DownloadTask that fetches the file in the background with a progress
 * dialog; onSphereDownloaded then copies it to external storage, opens it in a viewer and asks the
 * media scanner to index it. A running task survives recreation and is reattached in afterViews,
 * so its static activity and dialog point at the current instance.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NonConfigurationInstance;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;

import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereListResponse;
import cz.garberix.jakub.sphereshare.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;

@EActivity(R.layout.activity_sphere)
public class SphereActivity extends FragmentActivity implements UpgradeFragment.OnBoughtPremiumListener {
    private static final String SPHERE_SHARE_DOWNLOADS = "SphereShare Downloads";
    private static final String URL_BASE = "http://panorama-hub.example/#!/s/";

    /**
     * Sphere list read only when id is null; pages and more entries come from it.
     */
    @Extra
    SphereListHolder model;

    /**
     * When set, the pager has exactly one page for this sphere and the model is never read.
     */
    @Extra
    String id;

    @ViewById
    ViewPager cSpherePager;

    @RestService
    RestClient restClient;

    /**
     * Kept across configuration changes by the annotation; null whenever no download is running.
     */
    @NonConfigurationInstance
    public DownloadTask task;

    /**
     * Starting page in list mode; ignored when id is set, since the only page is then 0.
     */
    @Extra
    int position;

    /**
     * When true, the screen opens with an upload confirmation message.
     */
    @Extra
    boolean uploaded;

    @ViewById
    AdView adView;

    @AfterViews
    void afterViews() {
        if (uploaded) {
            Crouton.makeText(this, R.string.upload_successful, Style.CONFIRM, R.id.cSpherePager).show();
        }
        cSpherePager.setAdapter(new SpherePagerAdapter());
        if (id == null) {
            cSpherePager.setCurrentItem(position, false);
        }
        cSpherePager.setPageMargin(35);
        // A task carried over from the previous instance is pointed at this one and gets a new
        // progress dialog for this window.
        if (task != null) {
            task.attach(this);
        }
        if (!Config.isPremium) {
            loadAd();
        }
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * One SphereFragment per page; the state pager adapter lets pages that are off screen be
     * destroyed and rebuilt from their saved state.
     */
    class SpherePagerAdapter extends FragmentStatePagerAdapter {

        public SpherePagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public android.support.v4.app.Fragment getItem(int pos) {
            // return the Fragment associated with a specified position
            SphereFragment fragment;
            if (id != null) {
                // Single-sphere mode passes only the id, so the fragment loads the details itself.
                fragment = SphereFragment_.builder().id(id).build();
            } else {
                // Requesting the last loaded page (or beyond) asks the model for more; with 10
                // spheres loaded, page 9 triggers it. The listener shows the new pages.
                if (pos >= model.getSpheres().size() - 1) {
                    model.loadMore(restClient, new SphereListHolder.OnSphereListLoadListener() {
                        @Override
                        public void onLoaded(SphereListResponse list) {
                            // Makes the pager read getCount again, so the newly loaded spheres
                            // become pages.
                            notifyDataSetChanged();
                        }
                    });
                }
                // List mode passes the loaded sphere data, so the fragment can draw it before its
                // own refresh finishes.
                fragment = SphereFragment_.builder().sphere(model.getSpheres().get(pos)).build();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // return the number of pages
            return id != null ? 1 : model.spheres.size();
        }

    }

    @Click(R.id.cShare)
    void onShare() {
        // In list mode with no spheres there is no current item, and get would throw.
        if (id != null || model.getSpheres().size() >= 1) {
            String sid = getId();
            startActivity(getShareIntent(this, sid));
        }
    }

    private String getId() {
        // In list mode this is the sphere on the page currently shown.
        return id != null ? id : model.getSpheres().get(cSpherePager.getCurrentItem()).id;
    }

    @Click(R.id.cDownload)
    void onDownload() {
        if (Config.isPremium) {
            // As in onShare, list mode with no spheres has nothing to download.
            if (id != null || model.getSpheres().size() >= 1) {
                task = new DownloadTask(this);
                task.execute(getId());
            }
        } else {
            UpgradeFragment frag = UpgradeFragment_.builder().build();
            frag.show(getFragmentManager(), UpgradeFragment.TAG);
        }
    }

    /**
     * Static nested, so it holds no implicit reference to an activity; its static fields are
     * shared by every task and repointed by attach.
     */
    static class DownloadTask extends AsyncTask<String, Integer, File> {

        static SphereActivity activity;

        static ProgressDialog progressDialog;

        DownloadTask(SphereActivity activity) {
            DownloadTask.activity = activity;
            initProgressDialog(activity);
        }

        /**
         * Builds a dialog tied to the given activity's window; cancelling it cancels the task and
         * may interrupt the download thread.
         */
        private void initProgressDialog(SphereActivity activity) {
            progressDialog = new ProgressDialog(DownloadTask.activity);
            progressDialog.setTitle(activity.getString(R.string.downloading_photo_sphere));
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        /**
         * Carries progress over to the new dialog. For example, at 40 the new dialog opens at 40;
         * at 100 the download has finished and the dialog is not shown again.
         */
        public void attach(SphereActivity sphereActivity) {
            activity = sphereActivity;
            int progress = progressDialog.getProgress();
            initProgressDialog(sphereActivity);
            progressDialog.setProgress(progress);
            if (progress < 100) {
                progressDialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task is not reattached after recreation.
            activity.task = null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected File doInBackground(String... params) {
            // The listener is called on the background thread; publishProgress passes each percent
            // to onProgressUpdate on the UI thread.
            return SphereFragment.downloadPhotoSphere(params[0], activity, new SphereFragment.SphereDownloadListener() {

                @Override
                public void onProgress(int percent) {
                    publishProgress(percent);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(File f) {
            // f is null when downloadPhotoSphere failed.
            activity.onSphereDownloaded(f);
            progressDialog.cancel();
            // Cleared so that later recreations find no task to reattach.
            activity.task = null;
        }

    }

    @UiThread
    void onSphereDownloaded(File f) {
        try {
            // The folder is created if it is missing; an existing file for this id is reused
            // instead of copied again.
            File targetDir = new File(Environment.getExternalStorageDirectory() + "/" + SPHERE_SHARE_DOWNLOADS);
            targetDir.mkdirs();
            File target = new File(targetDir + "/" + getId() + ".jpg");

            // copy the file if it doesn't exist on external storage
            if (!target.exists()) {
                Utils.copyFile(f, target);
            }

            // open the file in Photo Sphere gallery
            final Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            // The panorama MIME type lets a 360-degree viewer handle the image rather than a plain
            // image viewer.
            i.setDataAndType(Uri.fromFile(target), "application/vnd.google.panorama360+jpg");
            startActivity(i);

            Toast.makeText(this, getString(R.string.file_saved_to) + " /" + SPHERE_SHARE_DOWNLOADS, Toast.LENGTH_LONG)
                    .show();

            // Asks the media scanner to index the new file so gallery apps list it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(target);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);

        } catch (Exception e) {
            e.printStackTrace();
            Crouton.makeText(this, R.string.unknown_error, Style.ALERT, R.id.cSpherePager).show();
        }
    }

    /**
     * Static so other screens can build the same share; the text is URL_BASE followed by the id.
     */
    public static Intent getShareIntent(Context context, String id) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, URL_BASE + id);
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    @Override
    protected void onDestroy() {
        // The dialog belongs to this window; attach gives the next instance its own.
        if (task != null) {
            DownloadTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session tracking, paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onBoughtPremium() {
        // Called by the upgrade dialog after a purchase, so the ad disappears without a restart.
        adView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The upgrade dialog lives in the platform fragment manager, not the support one; activity
        // results reach the activity, which passes them on.
        Fragment fragment = getFragmentManager().findFragmentByTag(UpgradeFragment.TAG);
        if (fragment != null) {
            ((UpgradeFragment) fragment).onActivityResult(requestCode, resultCode, data);
        }
    }
}
