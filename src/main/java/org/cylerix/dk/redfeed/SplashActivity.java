/*
 * Shows the splash screen while the app starts up. It reads the toSub, toAuthor and toDetail
 * extras from the launching intent, then on a background runnable either starts a Google Play
 * license check (pro builds) or goes straight to goToMain. A successful check also ends in
 * goToMain, while refusals and errors show dialogs that either rerun checkLicense or kill the
 * process. goToMain loads shared data through Defaults and rotates the intro text, then after a
 * 500 ms delay passes the relevant extras to MainActivity and finishes. Every launch also calls
 * registerSyncAccount.
 */
package org.cylerix.dk.redfeed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.startapp.android.publish.StartAppSDK;

import org.cylerix.dk.helpers.AppUtils;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.RandomIndexPicker;
import org.cylerix.dk.redfeed.shared.Telemetry;

public class SplashActivity extends BaseActivity {

    /**
     * A new checker is assigned on every checkLicense call, so a retry from a dialog starts a
     * fresh check with a new policy instance.
     */
    private LicenseChecker licenseChecker;

    // caching program state
    private String pendingSub;
    /**
     * Together with pendingSub, these are filled in onCreate from the intent extras and read in
     * goToMain. They stay null when the intent has no extras.
     */
    private String pendingAuthor;
    private String pendingDetail;

    // placeholder salt for the license cache obfuscator, replace with own random bytes
    private static final byte[] SALT = new byte[]{
            0, 1, 2, 3,
            4, 5, 6, 7,
            8, 9, 10, 11,
            12, 13, 14, 15,
            16, 17, 18, 19
    };
    /**
     * LicenseChecker uses this base64 public key to verify the signature of each license server
     * response.
     */
    private static final String LICENSE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0ZUPRDMHELWN3AGECQSjAAXSETh938LHIu45CQbJRkpepiPq0cpSzy7E43QrZAP3ACiv2a0Gv1vBgCHogWf6WSM28K/fPSJWYzP66xd3nXZE+X4OTOy8raiu6tItZH3KSbvSatN7MOtuFO2Xompf5i20lSzgaUSIXjvfkEL3lcwQ22FogItLAA83Ylsraq8tfQdmaBaYPlwKYrbbo6alzxL9SZ7Kysl2N9aBpL85qexYLFx7pcS+oeF4t+3g2MT+JLvf1wB4bWJwiSBkogOGiOvhsWqKbw/mhIdeQ58wLgRWNxJwM2Fb85qv2lpSmNEiXmqn1zcVXA/+zVltkZcFH+5AR07HYF9yrS5IehGd+R6Jg88qGUUJTY";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Telemetry.logMessage("SplashActivity begin");

        // load ads
        if (!Defaults.isPro()) {
            // The StartApp SDK is initialised only when Defaults.isPro() is false, using the app
            // ID from string resources, before the layout is set.
            StartAppSDK.init(this, this.getResources().getString(R.string.startapp_id), false);
        }

        setContentView(R.layout.activity_splash);

        // extract pending data from intent for later use
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing key yields null, which goToMain treats as no pending target.
            pendingSub = getIntent().getExtras().getString("toSub", null);
            pendingAuthor = getIntent().getExtras().getString("toAuthor", null);
            pendingDetail = getIntent().getExtras().getString("toDetail", null);
        }

        // check license for the pro version, otherwise go straight on
        Defaults.runInBackground(new Runnable() {
            @Override
            public void run() {
                // This decision runs inside Defaults.runInBackground, so the view and resource
                // lookups happen on that runnable and the text change itself is handed to
                // runOnMainThread.
                if (Defaults.isPro()) {
                    final TextView tv = (TextView) findViewById(R.id.loading_frame_anim_text);
                    // Seeding with the current time lets each launch show a different intro line.
                    final RandomIndexPicker picker = new RandomIndexPicker(System.currentTimeMillis());
                    final String[] introText = getResources().getStringArray(R.array.splash_intro_text_array);
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText(introText[picker.pick(introText.length)]);
                        }
                    });
                    // The result arrives later in LicenseCallback, which calls goToMain only when
                    // access is allowed.
                    checkLicense();
                } else {
                    goToMain();
                }
            }
        });

        // This runs on every launch, but registerSyncAccount does its setup only when the account
        // is newly added.
        registerSyncAccount();
    }


    private AnimationDrawable loadingAnimation;
    boolean animationStarted = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // get drawable to animate
        super.onWindowFocusChanged(hasFocus);
        // The animation starts on the first focus gain rather than in onCreate, because an
        // AnimationDrawable does not animate until its window is shown.
        if (!animationStarted && hasFocus) {
            animationStarted = true;
            ImageView imageView = (ImageView) findViewById(R.id.loading_frame_anim_image);
            if (imageView != null) {
                // The cast assumes the layout gives this ImageView an animation-list drawable; any
                // other drawable type throws ClassCastException.
                loadingAnimation = (AnimationDrawable) imageView.getDrawable();
                loadingAnimation.start();
            } else {
                // Clearing the flag lets a later focus gain try again.
                animationStarted = false;
            }
        }
    }

    /**
     * Builds a LicenseChecker whose ServerManagedPolicy caches responses encrypted with a key
     * derived from SALT, the package name and a device identifier, then starts the asynchronous
     * check with LicenseCallback. Called from the background runnable in onCreate and again from
     * the retry dialogs.
     */
    public void checkLicense() {
        // device identifier for the license cache obfuscator
        String deviceId = Build.SERIAL;
        // When Build.SERIAL is null or blank, the ANDROID_ID setting is used instead, so the
        // cached license data stays tied to this device.
        if (deviceId == null || deviceId.equals("")) {
            // Android ID as the device identifier
            deviceId =
                    Settings.Secure.getString(
                            getContentResolver(),
                            Settings.Secure.ANDROID_ID);
        }

        licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), LICENSE_PUBLIC_KEY);
        licenseChecker.checkAccess(new LicenseCallback());
    }

    /**
     * Routes the check result: allow continues to the main screen, while dontAllow and
     * applicationError show dialogs whose negative button kills the process.
     */
    private class LicenseCallback implements LicenseCheckerCallback {
        // license server response codes
        private static final int LICENSED = 0;
        private static final int NOT_LICENSED = 1;
        private static final int LICENSED_OLD_KEY = 2;
        private static final int ERROR_NOT_MARKET_MANAGED = 3;
        private static final int ERROR_SERVER_FAILURE = 4;
        private static final int ERROR_OVERDUE = 5;
        private static final int ERROR_CONTACTING_SERVER = 257;
        private static final int ERROR_INVALID_PACKAGE_NAME = 258;
        private static final int ERROR_NON_MATCHING_UID = 259;


        @Override
        public void allow(int reason) {
            // The activity may already be finishing when the asynchronous result arrives. In that
            // case nothing is shown and goToMain is skipped.
            if (isFinishing()) {
                // do not update UI, the app is about to close
                return;
            }
            goToMain();
        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                // do not update UI, the app is about to close
                return;
            }

            // Policy.RETRY means the server gave no definite answer, so the user may run the check
            // again. Any other reason is treated as not licensed.
            if (reason == Policy.RETRY) {
                // the license server asked for a retry
                Defaults.buildConfirmDialog(SplashActivity.this, getResources().getString(R.string.license_check_error_try_again), new AppUtils.ResultCallback() {
                    @Override
                    public void onPositive() {
                        // Rerunning checkLicense builds a new LicenseChecker and policy before
                        // checking again.
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                checkLicense();
                            }
                        });
                    }

                    @Override
                    public void onNegative() {
                        // This ends the whole process, not just this activity.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).show();
            } else {
                Log.i("---------------------", "not licensed");
                Defaults.buildGetAppDialog(SplashActivity.this, getString(R.string.you_are_not_licensed_to_use_this_app_get_it_from_store), new AppUtils.ResultCallback() {
                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).show();
            }
        }

        @Override
        public void applicationError(int reason) {
            // This is reached for errors in the app's own setup of the check, such as an invalid
            // package name. It offers the same retry-or-quit choice as a RETRY refusal.
            Defaults.buildConfirmDialog(SplashActivity.this, getResources().getString(R.string.license_check_error_try_again), new AppUtils.ResultCallback() {
                @Override
                public void onPositive() {
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            checkLicense();
                        }
                    });
                }

                @Override
                public void onNegative() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the splash root layout to Defaults.recycleViewTree, then calls System.gc, which is
        // only a hint to the VM.
        Defaults.getExistingInstance().recycleViewTree(findViewById(R.id.activity_splash_fl_main));
        System.gc();
    }


    /**
     * Loads shared state through Defaults, changing the intro text between steps, then opens
     * MainActivity. It is called from the background runnable in onCreate and from
     * LicenseCallback.allow, so text updates are posted via runOnMainThread while initData and
     * isLoggedIn run on the caller's thread.
     */
    public void goToMain() {
        // open primary app activity (main activity)
        final TextView tv = (TextView) findViewById(R.id.loading_frame_anim_text);
        final RandomIndexPicker picker = new RandomIndexPicker(System.currentTimeMillis());
        final String[] introText = getResources().getStringArray(R.array.splash_intro_text_array);
        Defaults.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tv.setText(introText[picker.pick(introText.length)]);
            }
        });

        // This finishes before the MainActivity launch is even queued, because the launch runnable
        // is posted only after this call returns.
        Defaults.getExistingInstance().initData();

        Defaults.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tv.setText(introText[picker.pick(introText.length)]);
            }
        });

        Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT);

        Defaults.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tv.setText(introText[picker.pick(introText.length)]);
            }
        });

        Defaults.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tv.setText(introText[picker.pick(introText.length)]);
                // The Handler is created inside the runnable posted by runOnMainThread, so it uses
                // that thread's looper. The 500 ms delay keeps the last intro line visible before
                // the switch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String toUri = null;
                        String fromShare = null;
                        int fromShareType = 0;

                        // pick up where we left off
                        if (getIntent() != null && getIntent().getExtras() != null) {

                            // Only one source is forwarded: toUri wins over a fromShare extra,
                            // which wins over the text of an ACTION_SEND intent. fromShareType
                            // defaults to 0 when absent.
                            if (getIntent().getExtras().containsKey("toUri")) {
                                toUri = getIntent().getExtras().getString("toUri", null);
                            } else if (getIntent().getExtras().containsKey("fromShare")) {
                                fromShare = getIntent().getExtras().getString("fromShare", null);
                                fromShareType = getIntent().getExtras().getInt("fromShareType", 0);
                            } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                                // Shares from other apps carry their text in EXTRA_TEXT, so
                                // fromShareType stays 0 for them.
                                fromShare = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                            }
                        }

                        // switch to the main activity
                        final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        // If MainActivity is already in the task, CLEAR_TOP closes the activities
                        // above it instead of stacking another instance on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (toUri != null) {
                            intent.putExtra("toUri", toUri);
                        }
                        if (fromShare != null) {
                            intent.putExtra("fromShare", fromShare);
                            intent.putExtra("fromShareType", fromShareType);
                        }
                        // Only the first non-null pending target is passed on. For example, if
                        // toSub and toDetail are both set, only toSub reaches MainActivity.
                        if (pendingSub != null) {
                            intent.putExtra("toSub", pendingSub);
                        } else if (pendingAuthor != null) {
                            intent.putExtra("toAuthor", pendingAuthor);
                        } else if (pendingDetail != null) {
                            intent.putExtra("toDetail", pendingDetail);
                        }

                        startActivity(intent);
                        // Finishing removes the splash from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }
                }, 500);
            }
        });
    }

    // account sync support
    public void registerSyncAccount() {
        // The account type and authority must match the authenticator and provider the app
        // declares, because addAccountExplicitly only accepts account types whose authenticator
        // belongs to the caller.
        final String ACCOUNT_TYPE = "org.cylerix.dk.redfeed.free.account";
        final String CONTENT_AUTHORITY = "org.cylerix.dk.redfeed.free.provider";
        final String ACCOUNT = "RedFeed";

        // Create a new placeholder account for the sync adapter
        Account newAccount = new Account(ACCOUNT, ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(this);
        // addAccountExplicitly returns false when the account already exists, so the sync settings
        // below are applied only on the launch that adds it. The periodic interval is the first
        // entry of the sync frequency array, parsed as a long and taken by addPeriodicSync as
        // seconds; a non-numeric entry throws NumberFormatException.
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            // inform the system that this account supports sync
            ContentResolver.setIsSyncable(newAccount, CONTENT_AUTHORITY, 1);
            // inform the system that this account is eligible for auto sync when the network is up
            ContentResolver.setMasterSyncAutomatically(true);
            // enable automatic sync for this account
            ContentResolver.setSyncAutomatically(newAccount, CONTENT_AUTHORITY, true);
            // sync periodically at the first configured frequency
            ContentResolver.addPeriodicSync(
                    newAccount,
                    CONTENT_AUTHORITY,
                    Bundle.EMPTY,
                    Long.valueOf(this.getResources().getStringArray(R.array.today_widget_settings_pref_sync_frequency_values)[0])
            );  // the actual period is inexact - the system may delay it to load-balance battery consumption
        }
    }
}
