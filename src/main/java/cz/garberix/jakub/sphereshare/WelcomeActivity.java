/*
 * Lets the user pick a Google account on the device and obtain an OAuth token for it, or skip
 * signing in, then finishes with one of the result codes below. If GoogleLogin.getUserName returns
 * a name, login starts at once from afterViews; otherwise tapping a list row calls startLogin,
 * which shows the progress view and runs getToken on a background thread. getToken records the
 * account in selectedEmail before fetching, so onLoginResult, which receives LOGIN_REQUEST_CODE,
 * can retry the same account when the returned code is RESULT_OK. A non-empty token is saved with
 * the user name and ends the activity as LOGGED; an exception ends it as NETWORK_ERROR.
 */
package cz.garberix.jakub.sphereshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.OnActivityResult;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.utils.GoogleLogin;

import java.util.ArrayList;
import java.util.HashMap;

@EActivity(R.layout.activity_welcome)
public class WelcomeActivity extends Activity {

    /**
     * OAuth2 scope string asking for the Google user-info profile and email scopes; it is passed
     * unchanged to every token fetch.
     */
    private final String loginScope = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";

    /**
     * Result codes this activity finishes with through setResult; the values are distinct so the
     * caller can tell the exit paths apart.
     */
    public static final int CANCELED = 691;
    public static final int LOGGED = 688;
    public static final int LOGIN_ERROR = 689;
    public static final int NETWORK_ERROR = 690;
    public static final int NOT_LOGGED = 687;
    
    @ViewById
    View cProgress;
    @ViewById
    ListView cUserList;
    
    @RestService
    RestClient restClient;

    @Extra
    boolean login = true;
    
    /**
     * Account whose token is being fetched, kept so that the retry in onLoginResult uses the same
     * name.
     */
    private String selectedEmail;
      
    /**
     * Request code given to fetchToken and matched by the OnActivityResult handler below.
     */
    private static final int LOGIN_REQUEST_CODE = 23;

    /**
     * Lists the Google accounts on the device, each as a map with the key "user".
     */
    private ArrayList<HashMap<String, String>> getAccountNames()
    {
       // Each call queries AccountManager again; with no Google accounts the list, and so the
       // ListView, is empty.
       Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
       ArrayList<HashMap<String, String>> namesList = new ArrayList<HashMap<String,String>>();
       
       for (Account a : accounts) {
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("user", a.name);
          namesList.add(map);
       }

       return namesList;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getActionBar().setDisplayShowHomeEnabled(true);

        super.onCreate(savedInstanceState);
    }
    
    @AfterViews
    void afterViews() {
        String inMemoryUser = GoogleLogin.getUserName(this);
        // A remembered account starts login immediately, and the list is still filled below while
        // the fetch runs.
        if (inMemoryUser != null) {
            startLogin(inMemoryUser);
        }

        cUserList.setAdapter(new SimpleAdapter(this, 
                getAccountNames(),
                R.layout.item_account, 
                new String[]{"user"}, 
                new int[]{R.id.text}));
        cUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes a newly built list in the same order as the adapter's,
                // and the account name is read from its "user" key.
                onAccountSelected(getAccountNames().get(position).get("user"));
            }
        });
    }

    protected void onAccountSelected(String accountName) {
        startLogin(accountName);
    }
    
    @Click(R.id.cDontSignIn)
    void onDontSignInClicked() {
        // Overwrites any remembered account with an empty name before finishing as NOT_LOGGED.
        GoogleLogin.saveUserName("", this);
        setResult(NOT_LOGGED);
        finish();
    }
    
    @Background
    void getToken(String name) {
        try {
            selectedEmail = name;
            String token = GoogleLogin.fetchToken(name, loginScope, this, LOGIN_REQUEST_CODE);
            // An empty token sets no result and does not finish, so the activity stays open with
            // the progress view shown.
            if (!token.equals("")) {
                GoogleLogin.saveUserName(name, this);
                GoogleLogin.token = token;
                onLogin(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one thrown by fetchToken, is reported as NETWORK_ERROR on
            // the UI thread.
            onNetworkError();
        }
    }

    private void onLogin(String token) {
        GoogleLogin.token = token;
        setResult(LOGGED);
        finish();
    }
    
    @UiThread
    public void onNetworkError() {
        setResult(NETWORK_ERROR);
        finish();
    }
    
    @UiThread
    public void onLoginError() {
        setResult(LOGIN_ERROR);
        finish();
    }
    
    protected void startLogin(String accountName) {
        // Progress is shown on the UI thread before the background fetch begins.
        cProgress.setVisibility(View.VISIBLE);
        
        getToken(accountName);
    }

    @Override
    public void onBackPressed() {
        // Back press ends with CANCELED rather than the default RESULT_CANCELED.
        setResult(CANCELED);
        finish();
    }
    
    @OnActivityResult(LOGIN_REQUEST_CODE)
    void onLoginResult(int resultCode) {
        // Only RESULT_OK retries with the stored account; any other code shows the login_error
        // message through JKUtils and leaves the list open for another choice.
        if (resultCode == RESULT_OK) {
            getToken(selectedEmail);
        } else {
            JKUtils.croutonError(this, R.string.login_error);
        }
    }
}
