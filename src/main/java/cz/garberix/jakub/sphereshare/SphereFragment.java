/*
 * Shows the details of one photo sphere on a card and opens the sphere in the panorama viewer when
 * the card is tapped. It starts from either sphere data, which is drawn at once and then
 * refreshed, or just an id; loadSphereDetail fetches the details on a background thread and
 * showSphereDetail draws them on the UI thread. Rating is offered to logged-in users, and the edit
 * and delete controls stay visible only to the sphere's author. A tap downloads the full image
 * through the cache with downloadPhotoSphere, which the activity's download task also uses, then
 * connects pClient; onConnected asks for panorama info on the stored file, and
 * onPanoramaInfoLoaded starts the viewer.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.panorama.PanoramaClient;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.Response;
import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.utils.CacheManager;
import cz.garberix.jakub.sphereshare.utils.GoogleLogin;
import cz.garberix.jakub.sphereshare.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.net.URLEncoder;

@EFragment(R.layout.fragment_sphere)
public class SphereFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, PanoramaClient.OnPanoramaInfoLoadedListener {

    /**
     * Null when opened by id until the first successful loadSphereDetail; each refresh replaces
     * it.
     */
    @FragmentArg
    SphereData sphere;

    /**
     * Set only when the fragment was opened by id.
     */
    @FragmentArg
    String id;

    @ViewById
    ImageView cSmallerImage, cImage, cSphereAuthorImage, cPlayButton;

    @ViewById
    TextView cPlace, cDate, cCamera, cSphereAuthor, cRatingText, cSphereVotes, cTitle, cSubtitle;

    @ViewById
    FrameLayout cCard;

    @ViewById
    ProgressBar cProgress, cPanoProgress;

    @ViewById
    RatingBar cRatingBar;

    @ViewById
    LinearLayout cDataRegion, cProfileLink, cAdmin, cRatingArea;

    ImageLoader imageLoader = ImageLoader.getInstance();

    @RestService
    RestClient restClient;

    /**
     * Created anew by init for each view and disconnected in onDestroyView.
     */
    PanoramaClient pClient;

    /**
     * True from a card tap until onPhotoSphereLoaded; blocks a second download started by repeated
     * taps.
     */
    protected boolean loading = false;

    /**
     * The user's own rating on the server's scale, which is 20 times the stars shown; a failed
     * fetch leaves the last value.
     */
    private float myRating;

    /**
     * The downloaded panorama; null before the first download and after a failed one, which
     * onConnected reports as an error.
     */
    private File file;

    /**
     * Receives download percentages on the thread doing the download.
     */
    public interface SphereDownloadListener {
        public void onProgress(int percent);
    }

    public SphereFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @AfterViews
    void afterViews() {
        init();
    }

    @Override
    public void onDestroyView() {
        // init makes a new client for each view.
        pClient.disconnect();
        super.onDestroyView();
    }

    /**
     * The spinner stays up and the data stays hidden until showSphereDetail runs.
     */
    private void init() {
        cProgress.setVisibility(View.VISIBLE);
        cDataRegion.setVisibility(View.GONE);

        // connect to the panorama service
        pClient = new PanoramaClient(getActivity(), this, this);

        // When offline nothing is loaded, so the spinner remains until the view is rebuilt.
        if (!JKUtils.isOnline(getActivity())) {
            Crouton.makeText(getActivity(), R.string.no_internet_connection, Style.ALERT, R.id.cMainLayout).show();
        } else {
            // With data already in hand the card is drawn at once, then refreshed from the server.
            if (sphere != null) {
                showSphereDetail();
                loadSphereDetail(sphere.id);
            } else {
                loadSphereDetail(id);
            }

            // load my rating
            if (GoogleLogin.token != null) {
                // Runs in parallel with the detail load, keyed by the id when given, otherwise by
                // the sphere's id.
                getMyRating(id != null ? id : sphere.id);
            }
        }
    }

    @Background
    void getMyRating(String sphereId) {
        try {
            // The server returns the rating as a string, which is parsed to a float.
            myRating = Float.parseFloat(restClient.getMyRating(sphereId, GoogleLogin.token).data.rating);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called each time the card is tapped to open the viewer; failures are only logged, so they
     * never stop the viewer opening.
     */
    @Background
    void touchSphere() {
        try {
            restClient.touchSphere(id != null ? id : sphere.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces sphere on the background thread; showSphereDetail then posts the drawing to the UI
     * thread. On failure the old sphere stays and a network error is shown.
     */
    @Background
    void loadSphereDetail(String id) {
        try {
            sphere = restClient.getSphere(id).data;
            showSphereDetail();
        } catch (Exception e) {
            e.printStackTrace();
            onNetworkError();
        }
    }

    @Click(R.id.cEdit)
    void onEdit() {
        startActivityForResult(EditActivity_.intent(getActivity()).sphere(sphere).get(), REQUEST_EDIT);
    }

    /**
     * Request code matched in onActivityResult to pick out the edit screen's result.
     */
    private static final int REQUEST_EDIT = 33;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JKUtils.logError("result");
        // OK reloads the details, RESULT_ERROR shows a message, and any other code, such as a
        // cancel, is ignored.
        if (requestCode == REQUEST_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                Crouton.makeText(getActivity(), R.string.photo_sphere_successfully_edited, Style.ALERT,
                        R.id.cMainLayout).show();
                refreshSphere();
            } else if (resultCode == EditActivity.RESULT_ERROR) {
                Crouton.makeText(getActivity(), R.string.could_not_edit_photo_sphere, Style.ALERT, R.id.cMainLayout)
                        .show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Click(R.id.cDelete)
    void onDelete() {
        // ask if user is serious
        new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_error_image)
                .setTitle(R.string.delete_sphere)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_photo_sphere)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSphere();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Logs in with the token before the delete call. The token is URL-encoded for the delete call
     * only.
     */
    @Background
    void deleteSphere() {
        try {
            JKUtils.logError("deleting");
            restClient.login(GoogleLogin.token);
            Response r = restClient.deleteSphere(sphere.id, URLEncoder.encode(GoogleLogin.token, "UTF-8"));
            afterDelete(r);
        } catch (Exception e) {
            e.printStackTrace();
            onNetworkError();
        }

    }

    @UiThread
    void afterDelete(Response response) {
        // A null response or any status other than SUCCESS counts as a network error; success
        // closes the hosting activity.
        if (response != null && response.result.status.equals(Response.SUCCESS)) {
            Toast.makeText(getActivity(), "Photo Sphere was deleted", Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            onNetworkError();
        }
    }

    @UiThread
    public void onNetworkError() {
        Utils.networkError(getActivity());
    }

    @OptionsItem(android.R.id.home)
    void goBack() {
        getActivity().finish();
    }

    /**
     * Needs sphere to be non-null. It runs again after every refresh and sets the click listeners
     * again each time.
     */
    @UiThread
    void showSphereDetail() {
        // show thumbnails
        imageLoader.displayImage(SphereUtils.getThumbUrl(sphere.id), cSmallerImage,
                Utils.getDefaultImageLoaderOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The play button shows only once the small thumbnail has loaded.
                        cPlayButton.setVisibility(View.VISIBLE);
                    }
                });

        imageLoader.displayImage(SphereUtils.getLargeThumbUrl(sphere.id), cImage, Utils.getDefaultImageLoaderOptions());

        // An empty title or subtitle hides its view instead of leaving a blank line.
        if (!SphereUtils.getTitle(sphere).equals("")) {
            cTitle.setVisibility(View.VISIBLE);
            cTitle.setText(SphereUtils.getTitle(sphere));
        } else {
            cTitle.setVisibility(View.GONE);
        }
        // Selected text views can scroll long text when their layout uses marquee ellipsizing.
        cTitle.setSelected(true);
        if (!SphereUtils.getSubtitle(sphere).equals("")) {
            cSubtitle.setVisibility(View.VISIBLE);
            cSubtitle.setText(SphereUtils.getSubtitle(sphere));
        } else {
            cSubtitle.setVisibility(View.GONE);
        }
        if (sphere.user != null) {
            cSphereAuthor.setVisibility(View.VISIBLE);
            cSphereAuthorImage.setVisibility(View.VISIBLE);
            cSphereAuthor.setText(sphere.user.name);
            if (sphere.user.image != null && !sphere.user.image.isEmpty()) {
                imageLoader.displayImage(sphere.user.image, cSphereAuthorImage, Utils.getDefaultImageLoaderOptions());
            } else {
                cSphereAuthorImage.setImageResource(R.drawable.ic_action_profile_dark);
            }
            cProfileLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProfileActivity_.intent(getActivity()).profile(sphere.user).start();
                }
            });
        } else {
            cSphereAuthor.setVisibility(View.GONE);
            cSphereAuthorImage.setVisibility(View.GONE);
        }

        cCamera.setText(sphere.camera);
        cPlace.setText(sphere.location);
        cPlace.setSelected(true);
        cCamera.setSelected(true);
        cDate.setSelected(true);

        // A date starting with "-0", or one SphereUtils cannot turn into a date, hides the row.
        // Otherwise the date is shown as a relative string at minute resolution, and as an
        // absolute date once it is more than a week old.
        if (!sphere.datetime.date.startsWith("-0") && SphereUtils.getDate(sphere) != null) {
            CharSequence dateString = DateUtils.getRelativeDateTimeString(getActivity(), SphereUtils.getDate(sphere)
                    .getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
            cDate.setVisibility(View.VISIBLE);
            cDate.setText(dateString);
        } else {
            cDate.setVisibility(View.GONE);
        }

        String rating = SphereUtils.getRating(sphere);
        double ratingN = SphereUtils.getRatingNumber(sphere);
        // With no rating the text is hidden and the bar shows zero stars.
        if (rating == null) {
            cRatingText.setVisibility(View.GONE);
            cRatingBar.setRating(0);
        } else {
            cRatingText.setVisibility(View.VISIBLE);
            cRatingText.setText(rating);
            cRatingBar.setRating((float) ratingN);
        }

        // Only logged-in users get the rating dialog; others can tap the area with no effect.
        if (GoogleLogin.token != null) {
            cRatingArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View d = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sphere_rate, null);
                    final RatingBar r = (RatingBar) d.findViewById(R.id.rating);
                    if (myRating != -1) {
                        // For example, a stored 60 opens the dialog at 3 stars.
                        r.setRating(myRating / 20);
                    }
                    final AlertDialog di = new AlertDialog.Builder(getActivity()).setTitle(R.string.rate_photo_sphere)
                            .setIcon(R.drawable.ic_action_star_filled).setView(d)
                            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // nothing here, see below
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    di.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {

                            // Set after the dialog is shown so the click does not close the dialog
                            // by default; a rating under half a star is ignored and the dialog
                            // stays open.
                            Button b = di.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    if (r.getRating() >= 0.5f) {
                                        rateSphere(r.getRating());
                                        di.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    di.show();
                }
            });
        }
        cSphereVotes.setText("" + sphere.votes);

        // Swaps the spinner for the filled-in card.
        cProgress.setVisibility(View.GONE);
        cDataRegion.setVisibility(View.VISIBLE);

        cCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!loading) {
                    loading = true;
                    cPlayButton.setVisibility(View.GONE);
                    cPanoProgress.setVisibility(View.VISIBLE);
                    loadPhotoSphere(sphere);
                    touchSphere();
                }
            }
        });

        // The author controls remain only when the logged-in user's id equals the author's id;
        // INVISIBLE keeps their space in the layout.
        if (!(GoogleLogin.user != null && sphere.user != null && GoogleLogin.user.id.equals(sphere.user.id))) {
            cAdmin.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends stars times 20 (for example, 3.5 stars becomes 70), then reloads the details and the
     * user's own rating.
     */
    @Background
    void rateSphere(float rating) {
        try {
            restClient.rate(sphere.id, GoogleLogin.token, rating * 20);
            refreshSphere();
        } catch (Exception e) {
            e.printStackTrace();
            onNetworkError();
        }
    }

    /**
     * Both calls inside run on background threads, so this returns at once.
     */
    @UiThread
    void refreshSphere() {
        loadSphereDetail(sphere.id);
        if (GoogleLogin.token != null) {
            getMyRating(id != null ? id : sphere.id);
        }
    }

    /**
     * Runs off the UI thread. onPhotoSphereLoaded is called even when the download failed, and
     * onConnected then reports the error.
     */
    @Background
    void loadPhotoSphere(SphereData sphere) {
        file = downloadPhotoSphere(sphere.id, getActivity(), new SphereDownloadListener() {

            @Override
            public void onProgress(int percent) {
                cPanoProgress.setProgress(percent);
            }
        });
        onPhotoSphereLoaded();
    }

    /**
     * Looks in the cache under "<id>.jpg". On a miss it downloads into the cache while reporting
     * progress, then reads the file back. Any exception yields null, so callers must check the
     * result. It blocks, so it must not run on the UI thread.
     */
    public static File downloadPhotoSphere(String id, Context context, final SphereDownloadListener listener) {
        String fileName = id + ".jpg";
        File file;
        try {
            file = CacheManager.retrieveData(context, fileName);
            if (file == null) {
                CacheManager.cacheFileFromUrl(context,
                        "http://panorama-hub.example/SphereShareServer/www/spheres/" + fileName, fileName,
                        new CacheManager.OnProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                listener.onProgress(progress);
                            }
                        });
                file = CacheManager.retrieveData(context, fileName);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            file = null;
        }
        return file;
    }

    @UiThread
    void publishDownloadProgress(int f) {
        cPanoProgress.setProgress(f);
    }

    @UiThread
    public void onPhotoSphereLoaded() {
        loading = false;
        cPanoProgress.setVisibility(View.GONE);
        // Connecting leads to onConnected, which asks for panorama info on the downloaded file. A
        // client still connected from an earlier tap gets no second onConnected, so it asks now.
        if (pClient.isConnected()) {
            onConnected(null);
        } else {
            pClient.connect();
        }
    }

    @Override
    public void onPanoramaInfoLoaded(ConnectionResult result, Intent viewerIntent) {
        cPlayButton.setVisibility(View.VISIBLE);
        // The play button comes back whatever the outcome. The viewer starts only if the lookup
        // succeeded, an intent came back and the fragment is still attached; a failure to start it
        // is ignored.
        if (result.isSuccess() && viewerIntent != null && !isDetached()) {
            try {
                startActivity(viewerIntent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Also reached directly from onPhotoSphereLoaded when already connected. A failure to show
        // the message is only logged.
        if (file == null) {
            try {
                Crouton.makeText(getActivity(), R.string.error_opening_file, Style.ALERT, R.id.cMainLayout).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The answer arrives in onPanoramaInfoLoaded.
            pClient.loadPanoramaInfo(this, Uri.fromFile(file));
        }
    }
}
