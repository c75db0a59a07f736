/*
 * Hosts the saved-connection screen. It installs MainFragment under the tag "main" and sends the
 * toolbar search, options menu, floating button and navigation drawer to that fragment. When
 * launched with a "shortcut" extra, it rebuilds a MainFragment.Url from the intent extras and
 * connects to it once in onStart. It also sets up an in-app billing client whose callbacks record
 * in Billing.premiumPurchased whether premium is owned, and that flag decides whether the banner
 * ad is hidden or loaded. The fields savedState, url, filterString and dialog carry state between
 * onCreate, onStart, onCreateOptionsMenu and onDestroy.
 */
package com.melrobex.mysqlviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own search listener, so both query callbacks pass the typed text straight to the
 * fragment's filter.
 */
public class MainActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener
{
    /**
     * The list fragment, created on a first launch or found by the tag "main" after recreation;
     * every menu, button and search action goes to it.
     */
    MainFragment fragment;
    private AdView mAdView;
    DrawerLayout mDrawerLayout;
    SearchView searchView;
    /**
     * Search text restored from the saved bundle in onCreate and put back into the SearchView once
     * the options menu exists.
     */
    String filterString;
    /**
     * Connection built from shortcut extras; it stays null unless the activity was opened with a
     * "shortcut" extra.
     */
    MainFragment.Url url = null;
    /**
     * Becomes true when there is a saved bundle or after the first onStart, so the shortcut
     * connection opens at most once and not again after recreation.
     */
    boolean savedState = false;
    /**
     * The last dialog shown here, kept so onDestroy can dismiss it if it is still showing.
     */
    AlertDialog dialog = null;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context is attached before
        // Common.applyScale receives both it and this activity.
        Common.applyScale(base, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters: Common.applyFont runs before super.onCreate, and Common.applyTheme
        // runs after it but before setContentView inflates the layout.
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        Common.applyTheme(this);
        setContentView(R.layout.activity_main_drawer);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // The up indicator is swapped for a menu icon, and its click falls to the default branch
        // of onOptionsItemSelected, which opens the drawer.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_24px);
        actionBar.setDisplayHomeAsUpEnabled(true);
        String appName = getResources().getString(R.string.app_name);
        actionBar.setTitle(appName);
        // A non-null bundle means the activity is being recreated, so onStart skips the shortcut
        // connection.
        if (savedInstanceState != null)
            savedState = true;
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener()
                {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem)
                    {
                        // The drawer is closed for every item before the chosen branch runs.
                        mDrawerLayout.closeDrawers();
                        switch (menuItem.getItemId())
                        {
                            case R.id.nav_premium:
                            {
                                // bc is set only when billing setup finishes with OK, so before
                                // that, or after a failed setup, both billing entries show a toast
                                // instead.
                                if (bc != null)
                                    premium();
                                else
                                    Common.toast(MainActivity.this, "Billing service is unavailable");
                                break;
                            }
                            case R.id.nav_consume:
                            {
                                if (bc != null)
                                    consume();
                                else
                                    Common.toast(MainActivity.this, "Billing service is unavailable");
                                break;
                            }
                            case R.id.nav_settings:
                            {
                                fragment.settings();
                                break;
                            }
                            case R.id.nav_share:
                            {
                                try
                                {
                                    // Shares a store listing link built from this app's package
                                    // name as plain text through a chooser; if it cannot start,
                                    // the exception message is shown as a toast.
                                    String url = "https://play.google.com/store/apps/details?id=" +
                                            getApplication().getPackageName();
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, url);
                                    Intent sendIntent = Intent.createChooser(intent, "Share");
                                    startActivity(sendIntent);
                                }
                                catch (Exception e)
                                {
                                    Common.toast(MainActivity.this, e.getMessage());
                                }
                                break;
                            }
                            case R.id.nav_contact:
                            {
                                try
                                {
                                    // ACTION_SENDTO with a mailto URI asks an email app to start a
                                    // message to the developer; if no app handles it,
                                    // startActivity throws and the message is toasted.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse(
                                            "mailto:developer@mysqlviewer.example"));
                                    startActivity(intent);
                                }
                                catch (Exception e)
                                {
                                    Common.toast(MainActivity.this, e.getMessage());
                                }
                                break;
                            }
                            case R.id.nav_rate:
                            {
                                try
                                {
                                    // Tries the store app's market scheme first; if nothing
                                    // handles it, startActivity throws and the web listing opens
                                    // instead, but only when some activity resolves it.
                                    Intent it = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getApplication().getPackageName()));
                                    startActivity(it);
                                }
                                catch (Exception e)
                                {
                                    Intent it = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getApplication().getPackageName()));
                                    if (it.resolveActivity(getPackageManager()) != null)
                                        startActivity(it);
                                }
                                break;
                            }
                        }
                        // Returns true for every id, whether or not a branch handled it.
                        return true;
                    }
                });
        // Only a first launch creates and commits the fragment. After recreation the fragment
        // manager has already restored it under "main", so it is looked up rather than added a
        // second time.
        if (savedInstanceState == null)
        {
            FragmentTransaction factory = getSupportFragmentManager().beginTransaction();
            fragment = new MainFragment();
            factory.replace(R.id.main_frame, fragment, "main");
            factory.commit();
        }
        else
            fragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("main");
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fragment.add();
            }
        });
        Intent intent = getIntent();
        // A "shortcut" extra alone decides whether the other extras are read into a Url.
        String shortcut = intent.getStringExtra("shortcut");
        if (shortcut != null)
        {
            url = new MainFragment.Url();
            url.host = intent.getStringExtra("host");
            // Missing int extras get defaults: 3306 for port and local_port, 22 for ssh_port, 10
            // for connect_timeout, 60 for query_timeout, and 0 for ssh, private_key, ssl and
            // compression. Missing string extras stay null.
            url.port = intent.getIntExtra("port", 3306);
            url.database = intent.getStringExtra("database");
            url.user = intent.getStringExtra("user");
            url.password = intent.getStringExtra("password");
            url.ssh = intent.getIntExtra("ssh", 0);
            url.ssh_host = intent.getStringExtra("ssh_host");
            url.ssh_port = intent.getIntExtra("ssh_port", 22);
            url.ssh_user = intent.getStringExtra("ssh_user");
            url.ssh_password = intent.getStringExtra("ssh_password");
            url.local_port = intent.getIntExtra("local_port", 3306);
            url.private_key = intent.getIntExtra("private_key", 0);
            url.key_uri = intent.getStringExtra("key_uri");
            url.key_passphrase = intent.getStringExtra("key_passphrase");
            url.alias = intent.getStringExtra("alias");
            url.connect_timeout = intent.getIntExtra("connect_timeout", 10);
            url.query_timeout = intent.getIntExtra("query_timeout", 60);
            url.ssl = intent.getIntExtra("ssl", 0);
            url.compression = intent.getIntExtra("compression", 0);
        }
        // Keeps the search text saved by onSaveInstanceState until onCreateOptionsMenu can restore
        // it.
        if (savedInstanceState != null)
            filterString = savedInstanceState.getString("filter");
        Common.applyIM(this);
        // Ads are initialized here but no ad is loaded yet; the billing callbacks from
        // initialize() load one when setup fails or premium is not found.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        mAdView = findViewById(R.id.adView);
        initialize();
        // Reads settings into static fields on Common. LISTENER defaults to 1, under which tapping
        // a row in MainAdapter connects directly instead of opening the popup; AUTO_COMPLETE and
        // BINARY_HEX default to true.
        SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        Common.touchListener = sp.getInt("LISTENER", 1);
        Common.autoComplete = sp.getBoolean("AUTO_COMPLETE", true);
        Common.binaryHex = sp.getBoolean("BINARY_HEX", true);
        checkDeveloperOption();
        // Cleared at the end of creation so the new instance does not recreate itself again in
        // onResume.
        Common.reloadActivity = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // searchView exists only after the options menu is built, so before that no filter is
        // saved and filterString stays null on restore.
        if (searchView != null)
            savedInstanceState.putString("filter", searchView.getQuery().toString());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The static flag is cleared before recreate() so the new instance does not go into
        // another recreation.
        if (Common.reloadActivity)
        {
            Common.reloadActivity = false;
            recreate();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Connects to the shortcut's server only on the first onStart of a fresh launch. Setting
        // savedState afterwards keeps later restarts, such as returning from another app, from
        // connecting again.
        if (!savedState && url != null)
        {
            fragment.connect(
                    url.host,
                    url.port,
                    url.database,
                    url.user,
                    url.password,
                    url.ssh,
                    url.ssh_host,
                    url.ssh_port,
                    url.ssh_user,
                    url.ssh_password,
                    url.local_port,
                    url.private_key,
                    url.key_uri,
                    url.key_passphrase,
                    url.alias,
                    url.connect_timeout,
                    url.query_timeout,
                    url.ssl,
                    url.compression);
        }
        savedState = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuItem item = menu.findItem(R.id.app_bar_search);
        // The SearchView is the search item's action view; keeping it lets onSaveInstanceState
        // read its query.
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);
        // A restored non-empty filter expands the view, drops focus and sets the query without
        // submitting. setQuery still fires onQueryTextChange, so the fragment filters again.
        if (filterString != null)
        {
            if (!filterString.isEmpty())
            {
                searchView.setIconified(false);
                searchView.clearFocus();
                searchView.setQuery(filterString, false);
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        fragment.filter(newText);
        // Returning false keeps the SearchView's default handling; change and submit filter the
        // same way.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        fragment.filter(query);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.main_sort:
                fragment.sortUrl();
                break;
            case R.id.main_export:
                fragment.exportUrl();
                break;
            case R.id.main_import:
                fragment.importUrl();
                break;
            // Any other id, including the home button that onCreate gave the menu icon, opens the
            // drawer.
            default:
                mDrawerLayout.openDrawer(Gravity.START);
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A dialog still showing is dismissed so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Shows a warning when the "Don't keep activities" setting reads 1; a missing value defaults
     * to 0 and shows nothing. OK opens the developer settings screen with
     * FLAG_ACTIVITY_NO_HISTORY, and both buttons dismiss the dialog.
     */
    public void checkDeveloperOption()
    {
        try
        {
            if (Settings.System.getInt(getApplicationContext().getContentResolver(),
                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setMessage("\"Don't keep activities\" developer option is enabled. "
                                + "When this option is enabled, the app will not work properly. "
                                + "Would you like to change this option?");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Common.toast(MainActivity.this, e.getMessage());
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                // The shown dialog goes into the field, not the local builder of the same name, so
                // onDestroy can dismiss it.
                this.dialog = dialog.show();
                Common.setDialogButtonColor(this.dialog, this, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    /**
     * Set only inside onBillingSetupFinished on an OK result; the drawer entries check it for null
     * before calling billing methods.
     */
    private BillingClient bc = null;
    /**
     * Details of the premium product, filled by queryPurchase and passed to purchase() from the
     * premium dialog.
     */
    private SkuDetails skuDetailsPremium = null;

    /**
     * Consumes the premium purchase; on success the consume listener clears
     * Billing.premiumPurchased.
     */
    public void consume()
    {
        consumePurchase(Billing.skuPremium);
    }

    /**
     * If premium is already owned, only a toast appears; otherwise a dialog explains premium
     * before starting the purchase.
     */
    public void premium()
    {
        if (Billing.premiumPurchased)
            Common.toast(this, "Premium has already been purchased");
        else
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle("Why Premium?")
                    .setMessage("By purchasing premium, you can enjoy an ad-free experience and select your favorite font in the settings.");
            dialog.setPositiveButton("PURCHASE", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    purchase(skuDetailsPremium);
                }
            });
            dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            this.dialog = dialog.show();
            Common.setDialogButtonColor(this.dialog, this, false);
        }
    }

    /**
     * Builds a billing client that accepts pending purchases and routes new purchases to
     * handlePurchase, then connects asynchronously. Only a successful setup publishes the client
     * into bc and queries purchases; a failed setup loads the banner ad at once.
     */
    void initialize()
    {
        try
        {
            BillingClient billingClient = BillingClient
                    .newBuilder(this)
                    .setListener(new PurchasesUpdatedListener()
                    {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
                        {
                            // Only an OK result with a non-null list reaches handlePurchase;
                            // cancellations and errors are ignored.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                            {
                                for (Purchase purchase : purchases)
                                {
                                    handlePurchase(purchase);
                                }
                            }
                        }
                    })
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // bc is published only after OK, so the rest of the activity can treat
                        // null as "no billing service".
                        bc = billingClient;
                        queryPurchase();
                    }
                    else
                    {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    /**
     * Grants premium only when a PURCHASED, not yet acknowledged premium purchase is acknowledged
     * with OK. Then it sets the flag, thanks the user and hides the ad. Pending or already
     * acknowledged purchases change nothing here.
     */
    void handlePurchase(Purchase purchase)
    {
        try
        {
            if (purchase.getSku().equals(Billing.skuPremium))
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    if (!purchase.isAcknowledged())
                    {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        bc.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                        {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                            {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                {
                                    Billing.premiumPurchased = true;
                                    Common.toast(MainActivity.this, "Thank you for purchasing Premium");
                                    mAdView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    /**
     * One callback does two steps: it stores the premium product details, then checks the owned
     * INAPP purchases for a PURCHASED premium item. Whatever the outcome, the callback ends by
     * hiding or loading the ad.
     */
    void queryPurchase()
    {
        try
        {
            List<String> skuList = new ArrayList<>();
            skuList.add(Billing.skuPremium);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            bc.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener()
                    {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                        {
                            // If the details query fails, the ownership check is skipped as well,
                            // so premiumPurchased keeps its earlier value for the ad decision.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                            {
                                for (SkuDetails skuDetails : skuDetailsList)
                                {
                                    if (skuDetails.getSku().equals(Billing.skuPremium))
                                    {
                                        skuDetailsPremium = skuDetails;
                                    }
                                }
                                try
                                {
                                    Purchase.PurchasesResult purchasesResult = bc.queryPurchases(BillingClient.SkuType.INAPP);
                                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        for (Purchase purchase : purchasesResult.getPurchasesList())
                                        {
                                            if (purchase.getSku().equals(Billing.skuPremium))
                                            {
                                                // Here a PURCHASED state alone sets the flag; unlike
                                                // handlePurchase, no acknowledgement step is
                                                // involved.
                                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                                {
                                                    Billing.premiumPurchased = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    Common.toast(MainActivity.this, e.getMessage());
                                }
                            }
                            // Runs on every response, so an ad loads whenever premium is not known
                            // to be owned, including after a failed query.
                            if (Billing.premiumPurchased)
                                mAdView.setVisibility(View.GONE);
                            else
                            {
                                AdRequest adRequest = new AdRequest.Builder().build();
                                mAdView.loadAd(adRequest);
                            }
                        }
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    /**
     * Reads the owned INAPP purchases synchronously and consumes each PURCHASED one whose product
     * id equals sku. The result arrives in the listener, which clears premiumPurchased on OK.
     */
    void consumePurchase(String sku)
    {
        try
        {
            Purchase.PurchasesResult purchasesResult = bc.queryPurchases(BillingClient.SkuType.INAPP);
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                for (Purchase purchase : purchasesResult.getPurchasesList())
                {
                    if (purchase.getSku().equals(sku))
                    {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            ConsumeResponseListener listener = new ConsumeResponseListener()
                            {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String s)
                                {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        Billing.premiumPurchased = false;
                                        Common.toast(MainActivity.this, "Consumed");
                                    }
                                }
                            };
                            bc.consumeAsync(consumeParams, listener);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    /**
     * Opens the store's purchase screen for the given product. The outcome does not come back
     * here; it reaches the PurchasesUpdatedListener set in initialize, which passes it to
     * handlePurchase.
     */
    void purchase(SkuDetails skuDetails)
    {
        try
        {
            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            // Launch the billing flow
            BillingResult billingResult = bc.launchBillingFlow(this, billingFlowParams);
            int responseCode = billingResult.getResponseCode();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }
}
