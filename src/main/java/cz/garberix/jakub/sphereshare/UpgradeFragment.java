/*
 * Dialog that sells the premium upgrade through its own billing helper. afterViews starts billing
 * setup and sets the title, and the buy button launches the purchase flow for the premium SKU. The
 * purchase result reaches the host activity, which must pass it to onActivityResult here so the
 * helper can finish the flow and call the listener. On success Config.isPremium is set and the
 * host, which must implement OnBoughtPremiumListener, is told.
 */
package cz.garberix.jakub.sphereshare;

import android.app.DialogFragment;
import android.content.Intent;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;

import cz.garberix.jakub.jkutils.JKUtils;

@EFragment(R.layout.fragment_upgrade)
public class UpgradeFragment extends DialogFragment {
    public static final String TAG = "upgrade";

    /**
     * Request code for the purchase flow, recognised by handleActivityResult.
     */
    private static final int RC_REQUEST = 7869;
    private IabHelper mBillingHelper;

    @AfterViews
    void afterViews() {
        mBillingHelper = new IabHelper(getActivity(), Config.BILLING_KEY);
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup is only logged; a later buy attempt will show the purchase error.
                if (!result.isSuccess()) {
                    Log.d("sphereshare", "Problem setting up In-app Billing: " + result);
                }
            }
        });
        getDialog().setTitle(R.string.go_premium);
    }

    @Click(R.id.buy)
    void onBuy() {
        try {
            // The last argument is the extra data string sent with the purchase, empty here.
            mBillingHelper.launchPurchaseFlow(getActivity(), "sphereshare_premium", RC_REQUEST,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            Log.d("sphereshare", "Purchase finished: " + result + ", purchase: " + purchase);

                            // A failure or missing purchase shows an error and closes the dialog.
                            // A successful purchase of any other SKU leaves it open.
                            if (result.isFailure() || purchase == null) {
                                Log.d("sphereshare", UpgradeFragment.this.getString(R.string.purchase_failed));
                                JKUtils.croutonError(getActivity(), R.string.purchase_failed);
                                dismiss();
                            } else if (purchase.getSku().equals("sphereshare_premium")) {
                                Log.d("sphereshare", "Purchase is premium upgrade. Congratulating user.");
                                JKUtils.croutonSuccess(getActivity(), R.string.thank_you_for_upgrading_to_premium);
                                Config.isPremium = true;
                                ((OnBoughtPremiumListener) getActivity()).onBoughtPremium();
                                dismiss();
                            }
                        }
                    }, "");
        } catch (Exception e) {
            e.printStackTrace();
            JKUtils.croutonError(getActivity(), R.string.purchase_failed);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("sphereshare", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper returns false for results it did not start, and those go to the default
        // handling.
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("sphereshare", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions from dispose are ignored so that teardown finishes.
        if (mBillingHelper != null) try {
            mBillingHelper.dispose();
        } catch (Exception e) {
        }
        mBillingHelper = null;
    }

    /**
     * Host activity contract, called once a premium purchase succeeds.
     */
    public interface OnBoughtPremiumListener {
        void onBoughtPremium();
    }

}
