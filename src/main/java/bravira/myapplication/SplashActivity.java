/*
 * Launch screen that decides where the user goes next. Each onResume reads the first Config object
 * whose type ends with "sysConfig". If forced updates are on and the installed versionName is
 * below aosMinVersion, it shows a dialog whose one button opens the store. Otherwise, and also
 * when that lookup fails, YourAsyncTask runs and, back on the UI thread, refreshes the Parse user,
 * signs in to the chat service and sends the user to MainActivity or to the login screen. The
 * activity finishes itself on every pause, so it leaves the back stack once another screen opens.
 */
package bravira.myapplication;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.connectycube.chat.ConnectycubeChatService;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import bravira.myapplication.login.LoginRegisterMainActivity;
import bravira.myapplication.messenger.ChatService;

public class SplashActivity extends AppCompatActivity {

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String LAYER_APP_ID = "layer:///apps/production/YOUR_LAYER_APP_ID";
    private static final boolean debug = false;
    private static final String TAG = SplashActivity.class.getSimpleName();
    SampleApplication app;

    private String appId = "layer:///apps/production/YOUR_LAYER_APP_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The cast requires the app's Application class to be SampleApplication, or onCreate
        // throws ClassCastException.
        app = (SampleApplication)getApplication();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any screen opened from here, including the store or the login screen, ends the splash.
        // Coming back therefore relaunches it instead of resuming it.
        finish();
    }
    public static final String PREFS_NAME = "PREFS_NAME";
    /**
     * Key of the flag that records that the launcher shortcut was already requested.
     */
    private static final String PREF_KEY_SHORTCUT_ADDED = "PREF_KEY_SHORTCUT_ADDED";

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the version check and routing repeat each time the activity
        // becomes visible.
        checkForceUpdate();
    }

    private void checkForceUpdate() {
        Log.d("ForceUpdate", "Checking version..");
        ParseQuery<ParseObject> query = new ParseQuery<>("Config");
        // Matches any type value that ends in "sysConfig"; getFirstInBackground takes only the
        // first match.
        query.whereEndsWith("type", "sysConfig");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(final ParseObject object, ParseException e) {
                if (e == null) {
                    // A missing forceUpdateAOS reads as false, so routing carries on without a
                    // version check.
                    boolean forceUpdateAOS = object.getBoolean("forceUpdateAOS");
                    if (!forceUpdateAOS) {
                        Log.i("ForceUpdate", "Force update disabled");
                        new YourAsyncTask().execute();
                        return;
                    }
                    String aosVersion = object.getString("aosMinVersion");
                    // A null aosMinVersion gives false here, which also lets routing continue.
                    boolean isForceUpdate = needForceUpdate(aosVersion);
                    if (isForceUpdate) {
                        // The dialog has only a download button. While it is shown, YourAsyncTask
                        // never starts, so the user is not routed anywhere.
                        AlertDialog.Builder alert = new AlertDialog.Builder(SplashActivity.this);
                        alert.setTitle(R.string.force_update_title);
                        alert.setMessage(R.string.force_update_message);
                        alert.setPositiveButton(R.string.force_update_download_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String aosStoreUrl = object.getString("aosStoreUrl");
                                // A missing or empty aosStoreUrl falls back to a market link built
                                // from this app's package name.
                                if (aosStoreUrl == null || aosStoreUrl.isEmpty()) {
                                    aosStoreUrl = "market://details?id=" + getPackageName();
                                }
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aosStoreUrl)));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=bravira.myapplication")));
                                }
                            }
                        });
                        AlertDialog dialog = alert.create();
                        dialog.show();
                    } else {
                        new YourAsyncTask().execute();
                    }
                } else {
                    // A failed lookup, including one that matches no Config object, is logged and
                    // the app continues as if no update were needed.
                    Log.e("ForceUpdate", "Get version error", e);
                    new YourAsyncTask().execute();
                }
            }
        });

    }

    /**
     * Compares dot-separated version parts numerically, treating missing parts as 0. The first
     * part that differs decides: true when the current part is below the minimum part. Null
     * minVersion, an unknown package or a non-numeric part all give false. For example, min "1.2"
     * against current "1.2.1" compares 1/1, 2/2 and 0/1, so the result is false.
     */
    private boolean needForceUpdate(String minVersion) {
        if (minVersion == null) {
            return false;
        }
        try {
            String packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String[] minV = minVersion.split("\\.");
            String[] currentV = packageVersion.split("\\.");
            // Parts compare as numbers, not strings. With min "1.10" and current "1.9", 1 equals
            // 1, then 9 is below 10, so the result is true.
            int length = Math.max(minV.length, currentV.length);
            for (int i = 0; i < length; i++) {
                String minTmp = (minV.length > i) ? minV[i] : "0";
                String currentTmp = (currentV.length > i) ? currentV[i] : "0";
                int minInt = Integer.parseInt(minTmp);
                int currentInt = Integer.parseInt(currentTmp);
                if (currentInt != minInt) {
                    return currentInt < minInt;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Force update check version error", e);
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showLoginScreen() {
        final Intent i = new Intent(this, LoginRegisterMainActivity.class);
        startActivity(i);
    }

    private void createShortcutIcon() {
        // getPreferences uses a file private to this activity, not the PREFS_NAME file.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings.getBoolean(PREF_KEY_SHORTCUT_ADDED, false))
            return;

        Intent shortcutIntent = new Intent(getApplicationContext(), SplashActivity.class);

        // NEW_TASK and CLEAR_TOP make a launch from the shortcut start the splash afresh on top of
        // a cleared task.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "講呢D");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.launcher));

        // The launcher receives the shortcut details as a broadcast; the flag is then stored so
        // the request is sent only once.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);


        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(PREF_KEY_SHORTCUT_ADDED, true);
        edit.commit();
    }

    /**
     * Called whenever the activity receives a new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // The stored intent is replaced so the later getIntent() check for the chat dialog extra
        // reads the newest launch extras.
        setIntent(intent);
    }


    /**
     * doInBackground only logs. The routing work is done on the UI thread, in onPostExecute and the
     * callback of its user fetch.
     */
    private class YourAsyncTask extends AsyncTask<Void, Void, Void> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        // can use UI thread here
        protected void onPostExecute(final Void unused) {

            // A user who is missing or not authenticated goes straight to the login screen without
            // any fetch.
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser != null && currentUser.isAuthenticated()) {
                // The user record is fetched off the UI thread; the routing runs in the callback.
                currentUser.fetchInBackground(new GetCallback<ParseUser>() {
                    public void done(ParseUser user, ParseException fetchError) {
                        try {
                            // A fetch error is rethrown so it reaches the catch below, which logs
                            // the user out.
                            if (fetchError != null) throw fetchError;
                            // A user record without cubeUserId has no chat account yet, so it is
                            // routed to login instead of home.
                            if (!user.has("cubeUserId")) {
                                    showLoginScreen();
                                    return;
                            }
                            // 1 when the launch intent carries a chat dialog id, 0 otherwise; the
                            // flag is passed on to MainActivity.ActionHomeActivity.
                            int openMessenger = getIntent().hasExtra("com.bravira.chat.dialog_id") ? 1 : 0;
                            // When the chat service already holds a user, the chat login step is
                            // skipped.
                            if (ConnectycubeChatService.getInstance().getUser() != null) {

                                MainActivity.ActionHomeActivity(SplashActivity.this, openMessenger);
                            } else {
                                // On a failed chat login the user gets the login screen; on
                                // success, the same home route as above.
                                ChatService.getInstance().loginOrRegisterChatService(SplashActivity.this, ParseUser.getCurrentUser(), new ChatService.LoginHandler() {
                                    @Override
                                    public void onLoginResult(boolean result) {
                                        if (result) {

                                            MainActivity.ActionHomeActivity(SplashActivity.this, openMessenger);

                                        } else {
                                            showLoginScreen();
                                        }
                                    }
                                });
                            }
                        } catch (ParseException | NullPointerException e) {
                            // A fetch error or a NullPointerException from any step above signs
                            // the user out of Parse and chat before showing login.
                            ParseUser.logOut();
                            ChatService.getInstance().logout();
                            Log.e("Login", "Invalid user data" + e.getMessage());
                            showLoginScreen();
                        }
                    }
                });
            } else {
                showLoginScreen();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Only logs; it does no work that routing depends on.
            if (ParseUser.getCurrentUser() != null){
                Log.e("score","Initialized");
            }



            return null;
        }
    }

}
