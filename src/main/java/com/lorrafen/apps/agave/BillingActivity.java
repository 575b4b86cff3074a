/*
 * Shows the purchase screen: while a trial runs or the user fails isAuthorized(false, false), it
 * shows an expiry date 30 days after the stored trial start, and it lists purchasable SKUs in a
 * RecyclerView. Each resume asks FeatureAuthManager to refresh purchases and rebuilds the list one
 * second later. The SKU set is picked by authorization and the stored purchase level. Back goes to
 * the home screen instead of normal back navigation while the user is unauthorized.
 */
package com.lorrafen.apps.agave;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.adapters.PurchaseAdapter;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BillingActivity extends MainActivity {

    private View trialLayout;
    private TextView expireDateText;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new PurchaseAdapter on every updateAdapter run and never reused across
     * refreshes.
     */
    private RecyclerView.Adapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentLayout(R.layout.activity_billing);
        setTitle("Purchases");
        getIntent().getExtras();

        expireDateText = findViewById(R.id.expireDate);
        recyclerView = findViewById(R.id.recyclerView);

        // The expiry label is shown while a trial is active or the user is not authorized;
        // otherwise both the date and the trial header are hidden.
        if (FeatureAuthManager.getInstance(this).isTrialActive()
                || !FeatureAuthManager.getInstance(this).isAuthorized(false, false)) {
            DateFormat oneDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                // The "N/A" default does not match the pattern above, so a missing start date
                // throws into the catch below and the label keeps its layout text.
                String startTime =
                        AgavePrefs.getTrialStartDate("N/A", this);
                Date oneDateObj = oneDate.parse(startTime);
                DateFormat showDate = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

                // Expiration is 30 days after the stored start date
                Calendar calender = Calendar.getInstance();
                calender.setTime(oneDateObj);
                // Calendar.add rolls over month and year boundaries, so a start near a month's end
                // gives an expiry date in a later month.
                int days = 30;
                calender.add(Calendar.DATE, days);
                Date endDate = calender.getTime();
                expireDateText.setText(String.format("Exp: %s", showDate.format(endDate)));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            expireDateText.setVisibility(View.GONE);
            TextView mTrialText = findViewById(R.id.trial_header_txt);
            mTrialText.setVisibility(View.GONE);
        }
        trialLayout = findViewById(R.id.trialLayout);
        // Tapping the trial area hands a web address to whatever app handles ACTION_VIEW.
        trialLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.homeapp.example/versions/"));
                startActivity(intent);
            }
        });


        // Called on the UI thread, so runOnUiThread runs the body at once and adapter is set
        // before the next line. No layout manager is attached yet, so the branch without
        // scroll-state restore runs.
        updateAdapter();
        recyclerView.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.trackScreen("BillingActivity");
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // The list is rebuilt after a fixed 1000 ms delay, not when the refresh completes, so it
        // shows the new purchases only if they are stored by then or a later onDataChanged
        // arrives.
        FeatureAuthManager.getInstance(
                getBaseContext()).refreshPurchases();

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onDataChanged(null);
            }
        },1000);
    }

    @Override
    protected void onDataChanged(String key) {
        updateAdapter();
    }

    /**
     * Uses alternateSkus when isAuthorized(true, false) holds and the stored purchase level is
     * exactly "0", otherwise defaultSkus. When a layout manager exists, its state is saved before
     * the adapter swap and restored after, so a refresh keeps the user's scroll position.
     */
    private void updateAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.getLayoutManager() != null) {
                    Parcelable state = recyclerView.getLayoutManager().onSaveInstanceState();
                    if (FeatureAuthManager.getInstance(
                            getBaseContext()).isAuthorized(true,false) && AgavePrefs.getPurchaseLevel(BillingActivity.this).equals("0")) {

                        adapter = new PurchaseAdapter(BillingActivity.this, FeatureAuthManager.alternateSkus, R.layout.item_billable);

                    } else {
                        adapter = new PurchaseAdapter(BillingActivity.this, FeatureAuthManager.defaultSkus, R.layout.item_billable);

                    }

                    recyclerView.setAdapter(adapter);
                    recyclerView.getLayoutManager().onRestoreInstanceState(state);
                } else {

                    if (FeatureAuthManager.getInstance(
                            getBaseContext()).isAuthorized(true,false) && AgavePrefs.getPurchaseLevel(BillingActivity.this).equals("0")) {

                        adapter = new PurchaseAdapter(BillingActivity.this, FeatureAuthManager.alternateSkus, R.layout.item_billable);

                    } else {
                        adapter = new PurchaseAdapter(BillingActivity.this, FeatureAuthManager.defaultSkus, R.layout.item_billable);

                    }

                    recyclerView.setAdapter(adapter);
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // For an unauthorized user, Back launches the home screen and finishes this activity
        // instead of returning to the previous screen.
        if(!FeatureAuthManager.getInstance(this).isAuthorized(false,false)){
            Intent openNextActivity = new Intent(Intent.ACTION_MAIN);
            openNextActivity.addCategory(Intent.CATEGORY_HOME);
            openNextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openNextActivity);
            finish();
        }else {
            super.onBackPressed();
        }
    }
}
