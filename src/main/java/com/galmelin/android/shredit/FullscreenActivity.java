/*
 * Runs the single-screen shredding UI. It restores options from shared preferences and saves each
 * change through listeners. It starts or stops a ShredTask, whose progress comes back as Handler
 * messages read by handleShredMessage. A Play Billing client connects at creation and runs a chain
 * of calls: it queries in-app purchases, then subscriptions, and collects the purchased product
 * IDs into purchasedSkus. checkSubscribed then decides whether the subscription is owned.
 * applySubscriptionState recolours the tab buttons, shows or hides the subscribe button and may
 * switch to the third tab. Many UI methods call findViews first, so view fields are looked up
 * again before use.
 */
package com.galmelin.android.shredit;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import common.ShredState;

import logging.DebugLog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements PurchasesUpdatedListener because connectBilling builds the client with
 * setListener(this), so purchase-flow results arrive in onPurchasesUpdated.
 */
public class FullscreenActivity extends Activity implements PurchasesUpdatedListener {

    /**
     * These static weak references are set in startButton and read in handleShredMessage. If the
     * activity has been collected, the handler drops the message instead of touching a dead
     * activity.
     */
    static WeakReference contextRef;
    static WeakReference activityRef;
    static WeakReference buttonRef;
    /**
     * Recreated on every start, so only the newest session's handler is held here.
     */
    static Handler messageHandler;

    /**
     * Assigned in onPostCreate; the spinner and checkbox listeners write through it.
     */
    SharedPreferences preferences;

    /**
     * Non-null while a session exists. It is cleared on Completed, Canceled or Error messages and
     * when startButton cancels, so the next start always builds a new task.
     */
    private ShredTask shredTask;

    private View contentView;

    private View idlePanel;
    private View progressPanel;
    private View donePanel;

    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private Button subscribeButton;

    private CheckBox option1Box;
    private CheckBox option2Box;
    private CheckBox option3Box;

    private Spinner passSpinner;
    private Spinner volumeSpinner;

    private CheckBox internalVolumeBox;
    private CheckBox externalVolumeBox;
    private CheckBox megabytesBox;

    private LinearLayout passSpinnerRow;
    private LinearLayout volumeSpinnerRow;

    private TextView statusText;
    private TextView priceText;

    private TextView percentText;
    private TextView progressCountText;
    private TextView passText;
    private TextView percentLabel;

    private TextView bytesText;
    private TextView timeLeftText;

    private TextView versionText;

    /**
     * Written only by applySubscriptionState; startButton refuses to shred while it is false.
     */
    Boolean subscribed = false;

    // purchased skus for in app billing
    private ArrayList purchasedSkus;

    // product details for subscriptions
    private HashMap productDetailsMap;

    private BillingClient billingClient;

    /**
     * Captured in onPostCreate before applySubscriptionState recolours the tabs. The tab methods
     * use it to restore inactive tabs to their normal colour.
     */
    private int originalTextColor;

    /**
     * passIndex is updated from progress messages and picks the pattern label in updatePassText.
     * passCount comes from the pass spinner and is handed to ShredTask.
     */
    private int passIndex = 0;
    private int passCount = 1;

    private ProgressBar overallProgressBar;
    private ProgressBar percentProgressBar;

    /**
     * enabledColor marks the active tab. disabledColor greys the first two tabs while not
     * subscribed.
     */
    private int disabledColor = Color.GRAY;
    private int enabledColor = Color.GREEN;

    /**
     * Set only in spinnerListener, as ShredMode.values()[position]. This works because
     * setupPatternSpinner fills the spinner from the same array.
     */
    private ShredMode wipePattern;

    /**
     * Starts shredIt when App is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fullscreen);

        // get permission
        requestStoragePermissions();
        // onCreate runs on the UI thread, so runOnUiThread executes this immediately. initThirdTab
        // calls findViews itself because the findViews below has not run yet.
        showThirdTabOnUiThread();

        // setup
        setupPatternSpinnerOnUiThread();
        // Fills every view field. The listener wiring below dereferences them, so this must come
        // first.
        findViews();

        // A range of 10000 lets updateOverallProgress show hundredths of a percent; a fraction of
        // 0.1234 becomes progress 1234.
        overallProgressBar.setMax(10000);

        firstButton.setOnTouchListener(touchListener);
        secondButton.setOnTouchListener(touchListener);
        thirdButton.setOnTouchListener(touchListener);

        option1Box.setOnClickListener(clickListener);
        option2Box.setOnClickListener(clickListener);
        option3Box.setOnClickListener(clickListener);

        passSpinner.setOnItemSelectedListener(spinnerListener);
        volumeSpinner.setOnItemSelectedListener(spinnerListener);

        internalVolumeBox.setOnClickListener(clickListener);
        externalVolumeBox.setOnClickListener(clickListener);

        DebugLog.setTag("ShredIt");
        DebugLog.setEnabled(true);

        // Must exist before connectBilling, because the billing callbacks store product details
        // into it.
        productDetailsMap = new HashMap<>();

        connectBilling();
        // Reads subscribeButton, versionText and statusText, which are already found by this
        // point.
        updateTextSizes();
    }

    /**
     * Resizes the text when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Text sizes are derived from the screen width, so a rotation or resize needs them
        // recomputed.
        updateTextSizes();
    }

    /**
     * Restore state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        option1Box.setChecked(
                preferences.getBoolean(getString(R.string.prefDodPostamble), false));
        option2Box.setChecked(
                preferences.getBoolean(getString(R.string.prefDoePostamble), false));
        option3Box.setChecked(
                preferences.getBoolean(getString(R.string.prefVerifyWrites), false));

        // The stored values are spinner positions, not pass counts or mode names. spinnerListener
        // turns the selected position into passCount and wipePattern.
        passSpinner.setSelection(
                preferences.getInt(getString(R.string.prefPassCount), 1));
        volumeSpinner.setSelection(
                preferences.getInt(getString(R.string.prefWipePattern), 1));

        internalVolumeBox.setChecked(
                preferences.getBoolean(getString(R.string.prefInternalVolume), true));
        externalVolumeBox.setChecked(
                preferences.getBoolean(getString(R.string.prefExternalVolume), false));

        megabytesBox.setChecked(
                preferences.getBoolean(getString(R.string.prefMegabytes), true));

        // Empties the app cache at startup; startButton does the same again before each session.
        clearCache();

        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        // If the package lookup fails, versionText keeps whatever text the layout gave it.
        try {
            String version = packageManager.getPackageInfo(packageName, 0).versionName;
            versionText.setText(String.format("%s%s", getString(R.string.versionPrefix), version));
        } catch (Exception e) {
            // ignore these problems
        }

        originalTextColor = thirdButton.getCurrentTextColor();

        // Starts in the unsubscribed state, with tabs greyed, the subscribe button shown and the
        // third tab visible. The billing chain later calls checkSubscribed to apply the real
        // state.
        applySubscriptionStateOnUiThread(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 100 is the request code passed in requestStoragePermissions. The outcome is only logged
        // and nothing else waits on it.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("ShredIt", "Permission was granted.");
            } else {
                Log.i("ShredIt", "Permission was not granted.");
            }
        }
    }

    /**
     * Saves the selected position, then updates the derived value: passCount for the pass spinner,
     * wipePattern for volumeSpinner. volumeSpinner holds ShredMode entries.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();

            if (adapterView == passSpinner) {
                preferenceEditor.putInt(getString(R.string.prefPassCount), pos);
                updatePassCount();
            } else if (adapterView == volumeSpinner) {
                preferenceEditor.putInt(getString(R.string.prefWipePattern), pos);
                wipePattern = ShredMode.values()[pos];
            }

            // apply() queues the preference write asynchronously, so the UI thread is not blocked
            // on disk.
            preferenceEditor.apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Writes each checkbox state to its own preference key as soon as it is toggled. onPostCreate
     * reads the same keys back.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();

            if (view == option1Box) {
                preferenceEditor.putBoolean(getString(R.string.prefDodPostamble), option1Box.isChecked());
            } else if (view == option2Box) {
                preferenceEditor.putBoolean(getString(R.string.prefDoePostamble), option2Box.isChecked());
            } else if (view == option3Box) {
                preferenceEditor.putBoolean(getString(R.string.prefVerifyWrites), option3Box.isChecked());
            } else if (view == internalVolumeBox) {
                preferenceEditor.putBoolean(getString(R.string.prefInternalVolume), internalVolumeBox.isChecked());
            } else if (view == externalVolumeBox) {
                preferenceEditor.putBoolean(getString(R.string.prefExternalVolume), externalVolumeBox.isChecked());
            }

            preferenceEditor.apply();
        }
    };

    /**
     * Consumes every touch event and switches tabs only on ACTION_UP, so a press that starts on a
     * button changes tabs only when the finger lifts.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }

            if (view == firstButton) {
                showFirstTab();
            } else if (view == secondButton) {
                showSecondTab();
            } else if (view == thirdButton) {
                showThirdTab();
            }

            // Because the events are consumed above, performClick is needed to run any click
            // listener on the view and to report the click to accessibility services.
            view.performClick();

            return true;
        }
    };

    /**
     * Assigned in connectBilling; handlePurchase passes it to acknowledgePurchase, and it only
     * logs the response code.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener;

    /*
     * posts the status to the main thread, which shows it in statusText
     */
    private void showStatus(boolean modal, String msg) {
        // Billing callbacks may arrive off the UI thread, so the text change is posted to a
        // main-looper Handler rather than applied directly.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(msg);
            }
        });
    }

    /**
     * Both buttons end the dialog. Retry builds a fresh client through connectBilling, and Exit
     * App finishes the activity.
     */
    private void showBillingError(BillingResult result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(FullscreenActivity.this)
                        .setTitle("Billing Error")
                        .setMessage("The billing client return an error: " + result.getDebugMessage())
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                connectBilling();
                            }
                        })
                        .setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Shown when subscribeButtonClick has no cached product details or no subscription offer.
     * Retry reconnects, which reruns the purchase and product queries.
     */
    private void showNoProductAlert() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(FullscreenActivity.this)
                        .setTitle("No Product")
                        .setMessage("The product could not be found. Please contact support@vendor.example for help")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                connectBilling();
                            }
                        })
                        .setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    private void enableSubscribeButtonOnUiThread() {

        runOnUiThread(() -> this.enableSubscribeButton());
    }

    /**
     * Asks for both storage permissions together if either is missing. The request is
     * asynchronous, so onCreate carries on at once.
     */
    private void requestStoragePermissions() {
        // Check if we have read or write permission
        int readPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readPermission != PackageManager.PERMISSION_GRANTED ||
                writePermission != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission, request it
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
        }
    }

    /**
     * Decides ownership only by the subscription product ID in purchasedSkus, so purchasedSkus
     * must already be created by queryPurchases. The subscribe button is hidden and the subscribed
     * state applied on the UI thread; the boolean lets checkPurchases stop the chain.
     */
    boolean checkSubscribed() {
        if (purchasedSkus.contains("pro_shredding_annual_subscription")) {
            runOnUiThread(() -> hideSubscribeButton());
            applySubscriptionStateOnUiThread(true);
            return true;
        } else {
            applySubscriptionStateOnUiThread(false);
            return false;
        }
    }

    /**
     * Deletes every entry inside the cache directory but keeps the directory itself. Failures are
     * ignored.
     */
    public void clearCache() {
        File cacheDir = getCacheDir();
        if (cacheDir.exists()) {
            String[] files = cacheDir.list();

            if (files != null) {
                for (String file : files) {
                    deleteRecursive(new File(cacheDir, file));
                }
            }
        }

    }

    private void showThirdTabOnUiThread() {
        runOnUiThread(() -> initThirdTab());
    }

    private void setupPatternSpinnerOnUiThread() {
        runOnUiThread(() -> setupPatternSpinner());
    }

    /**
     * Deletes children depth-first, because File.delete fails on a non-empty directory. It stops
     * at the first child that cannot be deleted and returns false, leaving later siblings in
     * place. A null argument returns false.
     */
    public static boolean deleteRecursive(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteRecursive(new File(file, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return file != null && file.delete();
    }

    /**
     * First step of the purchase chain. The billingResult is not checked; the in-app list goes
     * straight to querySubscriptions, which adds to the same list.
     */
    void queryInAppPurchases(final BillingClient mBillingClient, final ArrayList mPurchases) {
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                            List<Purchase> list) {
                        showStatus(false, "Got Products");

                        querySubscriptions(mBillingClient, mPurchases, list);
                    }
                });
    }

    /**
     * Asks only for the subscription product. Its result flows through onProductDetailsResult into
     * processProductDetails, which fills productDetailsMap and the price text.
     */
    void queryProductDetails() {
        ArrayList<String> mSkuList = new ArrayList<>();
        mSkuList.add("pro_shredding_annual_subscription");

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("pro_shredding_annual_subscription").setProductType("subs").build()))
                .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsResult) -> onProductDetailsResult(billingResult, productDetailsResult));

    }

    /**
     * Last step of the chain. A subscribed user needs nothing more; otherwise product details are
     * fetched so the subscribe button can show a price and start a purchase.
     */
    public void checkPurchases() {

        showStatus(false, "Check Purchase");
        if (checkSubscribed()) {
            showStatus(false, "Is Pro");
            return;
        }

        showStatus(false, "Get Products");
        queryProductDetails();
    }

    /**
     * Only PURCHASED purchases are recorded, so a pending purchase changes nothing until it
     * completes. After the state is re-evaluated, the purchase is acknowledged, since Play Billing
     * refunds purchases left unacknowledged.
     */
    void handlePurchase(Purchase purchase) {
        DebugLog.log(purchase.toString());
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        purchasedSkus.addAll(purchase.getProducts());

        checkSubscribed();

        AcknowledgePurchaseParams acknowldgedParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowldgedParams, acknowledgeListener);
    }

    /**
     * Second step of the chain. It adds purchased in-app product IDs to mPurchases, which is
     * purchasedSkus, then issues the subscription query whose callback continues the chain.
     */
    public synchronized void querySubscriptions(BillingClient mBillingClient, final ArrayList mPurchases, final List<Purchase> list) {
        for (Purchase purchase : list) {
            // process the purchases
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                mPurchases.addAll(purchase.getProducts());
            }
        }

        // call again to get subscriptions
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                            List<Purchase> list) {
                        showStatus(false, "Got Subsriptions");

                        onSubscriptionsQueried(mPurchases, list);
                    }
                });
    }

    /**
     * Response code 0 is BillingResponseCode.OK and 1 is USER_CANCELED. Only OK with a non-null
     * list updates purchases; every other outcome is only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0 && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (responseCode == 1) {
            DebugLog.log("onPurchaseUpdated received USER_CANCELED");
        } else {
            DebugLog.log("onPurchaseUpdated received something other than USER_CANCELED");
        }
    }

    /**
     * Third step. It adds purchased subscription IDs and then calls checkPurchases, which reads
     * the completed list through checkSubscribed.
     */
    public synchronized void onSubscriptionsQueried(ArrayList mPurchases, List<Purchase> list) {
        for (Purchase purchase : list) {
            // process the purchases
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                mPurchases.addAll(purchase.getProducts());
            }
        }
        checkPurchases();
    }

    private void onSubscribeClicked(View view) {
        subscribeButtonClick(view);
    }

    // true when an option that needs a subscription is chosen
    private boolean hasProOptions() {
        // Any non-default choice makes this true. For example, default options with pass spinner
        // value 3 give passCount 3, so the result is true.
        return option1Box.isChecked() ||
                option3Box.isChecked() ||
                option2Box.isChecked() ||
                externalVolumeBox.isChecked() ||
                !wipePattern.name().equals("Zeros") ||
                passCount != 1;
    }

    /**
     * Called once the price has been shown, so the purchase flow can only start after
     * productDetailsMap holds the product.
     */
    private void enableSubscribeButton() {
        subscribeButton.setClickable(true);
        subscribeButton.setEnabled(true);
        subscribeButton.setText(R.string.subscribeLabel);
        // Replaces any reconnect handler that showReconnectButton may have attached.
        subscribeButton.setOnClickListener(view -> this.onSubscribeClicked(view));
        TooltipCompat.setTooltipText(subscribeButton, "Subscribe to shred");
        contentView.setVisibility(View.VISIBLE);
    }

    private void hideSubscribeButton() {
        // May run from a billing callback posted to the UI thread, so the views are looked up
        // again before use.
        findViews();
        subscribeButton.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    private void initThirdTab() {
        findViews();
        idlePanel.setVisibility(View.INVISIBLE);
        progressPanel.setVisibility(View.INVISIBLE);
        donePanel.setVisibility(View.VISIBLE);
        updateCopyrightOnUiThread();
    }

    /**
     * The adapter lists ShredMode.values() in declaration order, and saved positions are mapped
     * back with values()[pos]. Reordering the enum therefore changes which mode a saved preference
     * restores.
     */
    private void setupPatternSpinner() {
        findViews();
        volumeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ShredMode.values()));
    }

    private void onProductDetailsResult(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        processProductDetails(billingResult, productDetailsResult.getProductDetailsList());
    }

    /**
     * Starts a new client; a successful setup reruns the purchase and product queries.
     */
    private void onReconnectClicked(View view) {
        connectBilling();
    }

    /**
     * Restores the Start label and re-enables the button. The tab buttons' layout params are read
     * and set back unchanged, which re-requests layout.
     */
    private void resetStartButton(Button button) {
        button.setText(getString(R.string.startLabel));
        firstButton.setTextColor(enabledColor);
        button.setEnabled(true);
        LinearLayout.LayoutParams thirdParams = (LinearLayout.LayoutParams) thirdButton.getLayoutParams();
        LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) firstButton.getLayoutParams();
        LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) secondButton.getLayoutParams();
        if (subscribed) {
            firstButton.setEnabled(true);
            secondButton.setEnabled(true);
            firstButton.setVisibility(View.VISIBLE);
            secondButton.setVisibility(View.VISIBLE);

        } else {
            firstButton.setEnabled(true);
            secondButton.setEnabled(true);
        }
        thirdButton.setLayoutParams(thirdParams);
        firstButton.setLayoutParams(firstParams);
        secondButton.setLayoutParams(secondParams);
    }

    /**
     * Records the flag used by startButton and showThirdTab, then rebuilds the look. When
     * subscribed, it hides the subscribe button and shows the subscribed status. When not, it
     * greys the first two tabs and switches to the third.
     */
    private void applySubscriptionState(Boolean subscribed_) {
        subscribed = subscribed_;

        // setup
        findViews();

        firstButton.setEnabled(true);
        secondButton.setEnabled(true);
        LinearLayout.LayoutParams thirdParams = (LinearLayout.LayoutParams) thirdButton.getLayoutParams();
        LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) firstButton.getLayoutParams();
        LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) secondButton.getLayoutParams();

        // let the first two buttons look grey when not subscribed to show them
        // as disabled. Leave the layout params the same when
        // subscribed or not
        if (subscribed_) {
            firstButton.setVisibility(View.VISIBLE);
            secondButton.setVisibility(View.VISIBLE);
        }

        thirdButton.setLayoutParams(thirdParams);
        firstButton.setLayoutParams(firstParams);
        secondButton.setLayoutParams(secondParams);

        // Runs after the layout params are re-applied, so visibility and colour changes act on
        // current views.
        if (subscribed_) {
            subscribeButton.setVisibility(View.GONE);
            statusText.setText(getString(R.string.subscribedStatus));
            contentView.setVisibility(View.VISIBLE);
            // Green marks the active tab or a running session, so that colour is kept and only
            // other colours are reset.
            if (Color.GREEN != firstButton.getCurrentTextColor()) {
                firstButton.setTextColor(originalTextColor);
            }
            if (Color.GREEN != secondButton.getCurrentTextColor()) {
                secondButton.setTextColor(originalTextColor);
            }
        } else {
            subscribeButton.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
            firstButton.setTextColor(disabledColor);
            secondButton.setTextColor(disabledColor);

            // move user to the third tab
            showThirdTab();
        }
    }

    /**
     * messageHandler is created on the UI thread in startButton, so this runs on the main looper
     * and may touch views. Progress is read directly from shredTask rather than from the message
     * fields.
     */
    private boolean handleShredMessage(Message msg) {
        Context context = (Context) contextRef.get();
        FullscreenActivity activity = (FullscreenActivity) activityRef.get();
        Button button = (Button) buttonRef.get();
        long available, written;

        if (activity == null)
            return true;

        // msg.what carries the ordinal of a ShredState, so it must be within the ShredState range.
        ShredState msgState = ShredState.values()[msg.what];

        switch (msgState) {
            case ProgressUpdate:
                if (shredTask != null) {
                    updatePassProgress(activity, shredTask.getPassNumber(),
                            shredTask.getTotalPasses());

                    written = shredTask.getBytesWritten();
                    available = shredTask.getFreeBytes();
                    updateBytes(activity, written, available);

                    // For example, 512 MB written of 2048 MB free gives 0.25. Zero free bytes with
                    // zero written gives NaN, which updatePercent shows as not available.
                    double fraction = (double)written / available;
                    updatePercent(activity, fraction);

                    updateOverallProgress(activity, shredTask.getProgress());

                    updatePattern(activity, shredTask.getMode(), shredTask.getMode().toString());

                    updateTimeLeft(shredTask.getEstimatedTimeRemaining());

                }
                break;

            // Forces the overall bar to 100 percent. updateTimeLeft prints Done once the task
            // reports it is no longer running.
            case Completed:
                if (context != null)
                    Toast.makeText(context, "Shredding complete", Toast.LENGTH_SHORT).show();
                if (shredTask != null) {
                    updateOverallProgress(activity, 1.0);
                    updateTimeLeft(0);
                }
                if (button != null)
                    resetStartButtonOnUiThread(button);
                // Cleared so the next startButton press builds a new task instead of cancelling
                // this one.
                shredTask = null;
                break;

            case Canceled:
                if (context != null)
                    Toast.makeText(context, "Shredding cancelled", Toast.LENGTH_SHORT).show();
                shredTask = null;
                if (button != null)
                    resetStartButtonOnUiThread(button);
                // Set directly because this already runs on the UI thread.
                timeLeftText.setText(getString(R.string.cancelledStatus));
                break;

            // The error dialog is always shown, but the start button is reset only when the task
            // reports it aborted. The task reference is dropped in both cases.
            case Error:
                if (shredTask != null) {
                    showError(activity, shredTask.getErrorMessage(), true);
                    if (shredTask.isAborted() && button != null)
                        resetStartButtonOnUiThread(button);
                }
                shredTask = null;
                break;
        }

        // Returning true tells the Handler that the message was consumed.
        return true;
    }

    private void updateCopyrightYear() {
        TextView copyrightText = findViewById(R.id.copyrightText);
        String text = copyrightText.getText() + "";
        text = text.replace("2014", Calendar.getInstance().get(Calendar.YEAR) + "");
        copyrightText.setText(text);
    }

    /**
     * Repurposes the subscribe button as a reconnect button. It changes only the label, tooltip
     * and handler, not the enabled state or visibility.
     */
    private void showReconnectButton() {
        subscribeButton.setText(R.string.reconnectLabel);
        TooltipCompat.setTooltipText(subscribeButton, "Reconnect to the App store");
        subscribeButton.setOnClickListener(view -> this.onReconnectClicked(view));
    }

    /**
     * Logs to standard error and shows a modal Ok dialog. It builds a dialog, so callers must be
     * on the UI thread.
     */
    public void showError(Object target, String errorText, boolean abort) {
        // popup alerts
        System.err.println("Error:" + errorText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", null);
        builder.setMessage(errorText).setTitle("Error");
        builder.create().show();
    }

    /**
     * Stores the pass index for updatePassText. Pass 2 of 3 shows as "2 of 3".
     */
    public void updatePassProgress(Object target, int passIndex_, int passCount_) {
        passIndex = passIndex_;
        progressCountText.setText(String.format(Locale.US, "%d of %d", passIndex_, passCount_));
    }

    /**
     * In megabyte mode, written bytes are first clamped to the total. For example, 1572864 of
     * 3145728 bytes shows "1.50/3.00 MB". Raw mode prints both values unclamped.
     */
    public void updateBytes(Object target, long bytes_, long total_) {
        if (megabytesBox.isChecked()) {
            bytes_ = bytes_ > total_ ? total_ : bytes_;
            double mb = bytes_ / (1024.0 * 1024.0);
            double totalb = total_ / (1024.0 * 1024.0);
            bytesText.setText(MessageFormat.format("{0,number,0.00}/{1,number,0.00} MB", mb, totalb));
        } else {
            bytesText.setText(String.format(Locale.US, "%d/%d", bytes_, total_));
        }
    }

    /**
     * Clamps to 1 and scales to percent, so 0.4567 shows "45.67%" with the bar at 45. Infinity
     * clamps to 100 percent. NaN fails the comparison, stays NaN, shows not available, and casts
     * to bar progress 0.
     */
    public void updatePercent(Object target, double fraction) {
        fraction = fraction > 1.0 ? 1.0 : fraction;
        fraction *= 100;
        if (Double.isNaN(fraction)) {
            percentText.setText(getString(R.string.notAvailable));
        } else {
            String msg = MessageFormat.format("{0,number,0.00}%", fraction);
            percentText.setText(msg);
        }
        percentProgressBar.setMax(100);
        percentProgressBar.setProgress((int)fraction);
    }

    /**
     * The Subscribe choice runs the same purchase flow as the subscribe button. Cancel only closes
     * the dialog.
     */
    public void showSubscribeAlert(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage("A Play Store subscription, that includes a free trial, is required to use this feature. Please subscribe to continue with this feature.");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Subscribe",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        subscribeButtonClick(subscribeButton);
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Toggles the session. Without a subscription it only shows the subscribe dialog; an existing
     * task is cancelled; otherwise a new ShredTask is built and started. The button is disabled at
     * once so a second tap cannot start another task while this runs.
     */
    public void startButton(View view) {
        if (!subscribed) {
            showSubscribeAlert(view);
            return;
        }

        Button button = (Button)view;
        // Saved so handleShredMessage can reset this exact button when the session ends.
        buttonRef = new WeakReference(button);
        button.setEnabled(false);

        boolean erasePhone = internalVolumeBox.isChecked();
        boolean eraseRemovable = externalVolumeBox.isChecked();

        // At least one volume must be chosen; the button is re-enabled before the error is shown.
        if (! (eraseRemovable || erasePhone)) {
            resetStartButtonOnUiThread(button);
            showError(this, "Please chose a volume to erase.",false);
            return;
        }

        // Running or not, an existing task is cancelled and cleared, so pressing the button during
        // a session acts as Stop.
        if (shredTask != null && shredTask.isRunning()) {
            shredTask.cancelShred();
            shredTask = null;
            resetStartButtonOnUiThread(button);
            return;
        } else if (shredTask != null) {
            shredTask.cancelShred();
            shredTask = null;
            resetStartButtonOnUiThread(button);
            return;
        }

        // show the third tab if options that need a subscription are chosen
        if (!subscribed && hasProOptions()) {
            showThirdTab();
            button.setEnabled(true);
            return;
        }

        // The Handler(Callback) constructor binds to the current thread's looper. This runs on the
        // UI thread, so shred messages are handled on the main thread.
        contextRef = new WeakReference(getApplicationContext());
        activityRef = new WeakReference(this);
        messageHandler = new Handler(msg -> this.handleShredMessage(msg));

        clearCache();

        shredTask = new ShredTask(wipePattern, erasePhone, eraseRemovable, passCount, messageHandler);
        // The constructor reports setup failure through the failed field instead of throwing, so
        // it must be checked before any option is set.
        if (shredTask.failed) {
            showError(this, shredTask.getErrorMessage(), false);
            shredTask = null;
            resetStartButtonOnUiThread(button);
            return;
        }
        // Options are applied after construction and before startSession, so they are in place
        // before shredding begins.
        shredTask.setDodPostamble(option1Box.isChecked());
        shredTask.setVerifyWrites(option3Box.isChecked());
        shredTask.setDoePostamble(option2Box.isChecked());

        shredTask.startSession();

        // Green on the first tab marks a session in progress; applySubscriptionState keeps that
        // colour.
        firstButton.setTextColor(Color.GREEN);

        button.setText(R.string.stopLabel);
        button.setEnabled(true);
    }

    /**
     * Cancels a running session so it does not outlive the activity, then ends the billing
     * connection. billingClient is nulled so it cannot be reused.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shredTask != null && shredTask.isRunning())
            shredTask.cancelShred();
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = null;
    }

    /**
     * Sizes are in scaled pixels, taken from the width with a floor. A 1080-pixel-wide screen
     * gives 1080/75 = 14, raised to 16; a 1440-pixel screen gives 19.
     */
    private void updateTextSizes() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        
        subscribeButton.setTextSize(Math.max(width/75, 16));
        versionText.setTextSize(Math.max(width/100, 12));
        statusText.setTextSize(Math.max(width/75, 16));
    }

    /**
     * Builds a new client on every call, which the retry and reconnect paths rely on. Pending
     * one-time purchases are enabled. Setup is asynchronous: OK starts queryPurchases, any other
     * result shows the error dialog, and a later disconnect turns the subscribe button into a
     * reconnect button.
     */
    private void connectBilling() {

        subscribeButton = findViewById(R.id.subscribeButton);
        showStatus(false, "Connecting");

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                .build();

        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready. You can query purchases here.
                            showStatus(false, "Waiting");
                            queryPurchases();
                        } else {
                            showStatus(false, "Disconnected");
                            showBillingError(billingResult);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Alert, button to reconnect
                        showReconnectButton();

                    }
                    });

        // for subscriptions
        acknowledgeListener = billingResult -> DebugLog.log("mAcknowledgePurchaseResponseListener: " + billingResult.getResponseCode());

    }

    /**
     * The list is reused across reconnects, so it is cleared first; product IDs from an earlier
     * connection cannot count as owned.
     */
    private void queryPurchases() {
        if (purchasedSkus == null)
            purchasedSkus = new ArrayList<>();
        else
            purchasedSkus.clear();

        // in app stuff
        queryInAppPurchases(billingClient, purchasedSkus);
    }

    /**
     * Looks up every view field from the current layout. It is safe to call repeatedly, and
     * several UI methods call it before touching views.
     */
    private void findViews() {

        contentView = findViewById(R.id.content);

        idlePanel = findViewById(R.id.idlePanel);
        progressPanel = findViewById(R.id.progressPanel);
        donePanel = findViewById(R.id.donePanel);

        firstButton = findViewById(R.id.firstButton);
        secondButton = findViewById(R.id.secondButton);
        thirdButton = findViewById(R.id.thirdButton);
        subscribeButton = findViewById(R.id.subscribeButton);

        priceText = findViewById(R.id.priceText);
        passSpinnerRow = findViewById(R.id.passSpinnerRow);
        volumeSpinnerRow = findViewById(R.id.volumeSpinnerRow);

        statusText = findViewById(R.id.statusText);
        versionText = findViewById(R.id.versionText);

        progressCountText = findViewById(R.id.progressCountText);
        percentText = findViewById(R.id.percentText);
        passText = findViewById(R.id.passText);
        percentLabel = findViewById(R.id.percentLabel);

        bytesText = findViewById(R.id.bytesText);
        timeLeftText = findViewById(R.id.timeLeftText);

        overallProgressBar = findViewById(R.id.overallProgressBar);
        percentProgressBar = findViewById(R.id.percentProgressBar);

        option1Box = findViewById(R.id.option1Box);
        option2Box = findViewById(R.id.option2Box);
        option3Box = findViewById(R.id.option3Box);

        passSpinner = findViewById(R.id.passSpinner);
        volumeSpinner = findViewById(R.id.volumeSpinner);

        internalVolumeBox = findViewById(R.id.internalVolumeBox);
        externalVolumeBox = findViewById(R.id.externalVolumeBox);
        megabytesBox = findViewById(R.id.megabytesBox);
    }

    /**
     * Shows only the idle panel and marks the first tab green; the other tabs return to their
     * original colour.
     */
    private void showFirstTab() {
        idlePanel.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.INVISIBLE);
        donePanel.setVisibility(View.INVISIBLE);
        firstButton.setTextColor(enabledColor);
        secondButton.setTextColor(originalTextColor);
        thirdButton.setTextColor(originalTextColor);
    }

    private void updateCopyrightOnUiThread() {
        runOnUiThread(() -> this.updateCopyrightYear());
    }

    /**
     * The whole-string regex match maps "Mireth Standard" to 3 passes. Other values are parsed
     * after trimming, so " 7 " gives 7; any unparsable label falls back to 3.
     */
    private void updatePassCount() {
        String value = (String) passSpinner.getSelectedItem();
        if (value.matches("Mireth Standard"))
            passCount = 3;
        else {
            try {
                passCount = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                passCount = 3;
            }
        }
    }

    /**
     * Caches each ProductDetails by ID for subscribeButtonClick. Only the first offer's first
     * pricing phase is shown: a "P1Y" period becomes "Year" and any other period is shown raw,
     * giving text like "9.99 USD / Year". The response code is only logged. A null list shows the
     * reconnect button.
     */
    private void processProductDetails(BillingResult billingResult, List<ProductDetails> list) {

        DebugLog.log(String.format(Locale.US,"queryDetails Response Code = %d", billingResult.getResponseCode()));

        showStatus(false, "Process Products");

        if (list != null) {
            // Process the result.
            DebugLog.log(String.format(Locale.US,"productDetailsList contains %d items", list.size()));
            for (ProductDetails object : list) {
                DebugLog.log(object.toString());
                String product_id = object.getProductId();
                productDetailsMap.put(product_id, object);

                ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = null;
                if (object.getSubscriptionOfferDetails() != null) {
                    subscriptionOfferDetails = object.getSubscriptionOfferDetails().get(0);
                }

                String priceStr = null;
                String priceCurrencyCode = null;
                String subTime = null;
                if (subscriptionOfferDetails != null) {
                    priceStr = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    priceCurrencyCode = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    subTime = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
                    String units = subTime.equals("P1Y") ? "Year" : subTime;

                    String displayPrice = priceStr + " " + priceCurrencyCode + " / " + units;
                    if (product_id.equalsIgnoreCase("pro_shredding_annual_subscription")) {
                        // The price replaces the placeholder in the priceTemplate string, so the
                        // template must contain that exact placeholder text.
                        String text = this.getString(R.string.priceTemplate).replace("(waiting for server)", displayPrice);
                        priceText.setText(text);
                        enableSubscribeButtonOnUiThread();
                    }
                }
            }
        } else {
            showReconnectButton();
            DebugLog.log("productDetailsList is null");
        }
    }

    /**
     * For modes other than Mireth, adds the label of the current pass, cycling through the mode's
     * patterns. With passIndex 4 and 3 patterns, the label index is (4 - 1) % 3 = 0. passName is
     * not used.
     */
    public void updatePassText(ShredMode shredMode, String msg, String passName) {
        if (shredMode == null) {
            passText.setText(msg);
            return;
        }
        if (shredMode != ShredMode.Mireth) {
            passText.setText(String.format(Locale.US, "%s %s", msg, shredMode.getPatternLabel((this.passIndex - 1) % shredMode.getPatternCount())));
        } else {
            passText.setText(msg);
        }
    }

    public void updatePattern(Object target, ShredMode shredMode, String msg) {
        updatePassText(shredMode, msg, null);
    }

    /**
     * Clamps to 1 and shows hundredths of a percent, so 0.5 shows "50.00" and sets the bar to 5000
     * of 10000. NaN shows not available and casts to progress 0.
     */
    public void updateOverallProgress(Object target, double fraction) {
        if (Double.isNaN(fraction * 100)) {
            percentLabel.setText(getString(R.string.notAvailable));
        } else {
            fraction = fraction > 1.0 ? 1.0 : fraction;
            String msg = MessageFormat.format("{0,number,0.00}", fraction * 100);
            percentLabel.setText(msg);
        }
        overallProgressBar.setProgress((int)(fraction * 10000));
    }

    /**
     * The seconds become a Date formatted in UTC, so its fields read as elapsed time. Whole hours
     * are computed separately and put in front. For 3725 seconds, hours = 1 and the date lies
     * 1:02:05 past the epoch. Infinite estimates and warm-up show Calculating.
     */
    private void updateTimeLeft(double secondsLeft) {
        if (shredTask == null || !shredTask.isRunning()) {
            timeLeftText.setText("Done");
        } else if (Double.isInfinite(secondsLeft) || shredTask.isWarmingUp()) {
            timeLeftText.setText(String.format("%s%s", "Time left: ", "Calculating..."));
        } else {
            Date date = new Date((long)(1000 * secondsLeft));
            int hours = ((int) secondsLeft) / 3600;
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.timeFormat), Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeString = sdf.format(date);
            timeLeftText.setText(String.format(Locale.US,"%s%d%s", "Time left: ", hours, timeString));
        }
    }

    /**
     * Posts the reset to the UI thread, so the caller may be on any thread.
     */
    private void resetStartButtonOnUiThread(Button button_) {
        runOnUiThread(() -> resetStartButton(button_));
    }

    private void applySubscriptionStateOnUiThread(Boolean subscribed_) {
        runOnUiThread(() -> applySubscriptionState(subscribed_));
    }

    private void showSecondTab() {
        idlePanel.setVisibility(View.INVISIBLE);
        progressPanel.setVisibility(View.VISIBLE);
        donePanel.setVisibility(View.INVISIBLE);
        firstButton.setTextColor(originalTextColor);
        secondButton.setTextColor(enabledColor);
        thirdButton.setTextColor(originalTextColor);
    }

    /**
     * Marks the third tab green. Without a subscription, the first two tabs are greyed rather than
     * reset.
     */
    private void showThirdTab() {
        idlePanel.setVisibility(View.INVISIBLE);
        progressPanel.setVisibility(View.INVISIBLE);
        donePanel.setVisibility(View.VISIBLE);
        firstButton.setTextColor(originalTextColor);
        secondButton.setTextColor(originalTextColor);
        thirdButton.setTextColor(enabledColor);
        if (!subscribed) {
            firstButton.setTextColor(disabledColor);
            secondButton.setTextColor(disabledColor);
        }
    }

    /**
     * Needs details cached by processProductDetails and uses the first offer's token.
     * launchBillingFlow only opens the purchase screen; the result arrives later in
     * onPurchasesUpdated.
     */
    public void subscribeButtonClick(View view) {
        ProductDetails productDetails = (ProductDetails)productDetailsMap.get("pro_shredding_annual_subscription");
        if (productDetails == null) {
            showNoProductAlert();
            return;
        }

        Log.i("ShredIt","subscribeButtonClick: " + "pro_shredding_annual_subscription" + " " + productDetails.toString());

        ProductDetails.SubscriptionOfferDetails offerDetails = null;
        if (productDetails.getSubscriptionOfferDetails() != null) {
            offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
        }
        if (offerDetails == null) {
            DebugLog.log("No subscription offer details found for " + "pro_shredding_annual_subscription");
            showNoProductAlert();
            return;
        }

        String offerToken = offerDetails.getOfferToken();

        // Set the parameters for the offer that will be presented
        // in the billing flow.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Arrays.asList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build()))
            .build();

        // Launch the billing flow
        BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);
        DebugLog.log(String.format(Locale.US,"launchBillingFlow responseCode = %d", responseCode.getResponseCode()));
    }

    /**
     * Purchase results come through onPurchasesUpdated, so nothing is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
