/*
 * Lists in-app products by SKU string and fills each row's name, description, price and status
 * text from the feature manager's purchase record and store details. Each row falls into one
 * branch: a special activation item, an owned feature, a buyable product, or one excluded by
 * access checks. That branch sets the row's text, colors and click behavior. Clicking a buyable
 * row opens a purchase dialog whose confirm action starts the billing flow and sends an analytics
 * event. Every other row calls showPurchaseDialog with false and no callback. Each bind resets
 * colors and the click handler because holders are reused for other SKUs.
 */
package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.BillingActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.billing.FeatureInfo;
import com.lorrafen.apps.agave.billing.SkuDetails;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import java.util.Date;

public class PurchaseAdapter extends RecyclerView.Adapter implements Filterable {
	private final int viewType = 1;
	private final Context context;
	private final int layoutId;
	/**
	 * SKU strings, one per row. A null array gives an empty list.
	 */
	private final String[] items;
	private PurchaseListener listener;
    private int selectedPosition = -1;

	public PurchaseAdapter(Context context, String[] purchases, int id) {
		items = purchases;
		layoutId = id;
		this.context = context;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindPurchaseViewHolder((PurchaseViewHolder) viewHolder, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
			int viewType) {
		return (createPurchaseViewHolder(parent, viewType));
	}

	public PurchaseViewHolder createPurchaseViewHolder(final ViewGroup parent, final int viewType) {
		PurchaseViewHolder viewHolder = new PurchaseViewHolder(LayoutInflater.from(parent.getContext())
                                        .inflate(layoutId, parent, false), new PurchaseViewHolder.PurchaseItemClickListener() {
            @Override
            public void onItemClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v);
                }
            }
        });
		return (viewHolder);
	}

    public void bindPurchaseViewHolder(final PurchaseViewHolder viewHolder, final int position) {
        // Both lookups use this row's SKU. lockedFeature supplies the purchase time shown for
        // owned items. sku may be null, and the branches below show a store-access message for
        // unowned items in that case.
        final FeatureInfo lockedFeature = FeatureAuthManager.getInstance(context).getFeatureInfo(items[position]);
        final SkuDetails sku = FeatureAuthManager.getInstance(context).getSkuDetails(items[position]);

        // Later branches change these colors, so they are reset on every bind, or a recycled
        // holder would keep another SKU's grey or primary color.
        viewHolder.detailsView.setTextColor(context.getResources().getColor(R.color.text_color));
        viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.default_text));
        viewHolder.descView.setTextColor(context.getResources().getColor(R.color.default_text));

        // Default handler for every row. It shows the dialog with the false flag and no callback,
        // and only the buyable branch further down replaces it.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonFeedback.getInstance(context).playClickFeedback(view);
                FeatureAuthManager.getInstance(context)
                        .showPurchaseDialog(context, sku, false, null);
            }
        });

        // The portal and ELK items check a stored preference first. Until that preference is true,
        // the row shows an activation text with no price or description, whatever the purchase
        // state.
        if(items[position].equals("agave_app_portal_access_02") && !AgavePrefs.getBoolean2(context.getString(R.string.pref_udiportal_allowed_key), false, context)){
            viewHolder.nameView.setText(sku.getTitle());
            viewHolder.detailsView.setText(R.string.activate_udi_portal);
            viewHolder.priceView.setText("");
            viewHolder.descView.setText("");
        }else if(items[position].equals("agave_app_elk_01") && !AgavePrefs.getBoolean2(context.getString(R.string.pref_elk_installed_key), false, context)){
            viewHolder.nameView.setText(sku.getTitle());
            viewHolder.detailsView.setText(R.string.activate_udi_elk);
            viewHolder.priceView.setText("");
            viewHolder.descView.setText("");
        }else if (lockedFeature != null) {
            // For the three family access SKUs, a true hasSubscription(true, false) together with
            // a false hasAccessLevel(true, true) greys the row out instead of showing the purchase
            // date.
            if ((items[position].equals("agave_app_family_access_00") ||
                    items[position].equals("agave_app_family_access_01") ||
                    items[position].equals("agave_app_family_access_02")) &&
                    FeatureAuthManager.getInstance(context).hasSubscription(true, false) &&
                    !FeatureAuthManager.getInstance(context).hasAccessLevel(true, true)) {

                viewHolder.detailsView.setText("Not available with subscription or basic access only.");
                viewHolder.nameView.setTextColor(Color.LTGRAY);
                viewHolder.descView.setTextColor(Color.LTGRAY);
                viewHolder.priceView.setText("");
            }else {
                // Date reads the purchase time as epoch milliseconds and prints it in its default
                // toString format.
                viewHolder.detailsView.setText(String.format("Purchased: %s", new Date(lockedFeature.getPurchaseTime()).toString()));
                viewHolder.detailsView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.priceView.setText("");
                // Clears any long-click handler left by a previous binding of this holder. Only
                // the all-access subscription row then gets one, which opens the store account
                // page through an ACTION_VIEW intent.
                viewHolder.itemView.setOnLongClickListener(null);
                String temp = items[position];
                if(items[position].equals("agave_app_all_access_subscription_01")){
                    viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                                                           @Override
                                                           public boolean onLongClick(View view) {
                                                               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account"));
                                                               context.startActivity(intent);
                                                               return true;
                                                           }
                                                       });

                }

            }

            // Owned rows still show the title and HTML description when store details exist, and
            // show a failure text otherwise.
            if(sku != null) {
                viewHolder.nameView.setText(sku.getTitle());
                viewHolder.descView.setText(Html.fromHtml(sku.getDescription()));
            }else{
                viewHolder.nameView.setText("Failed to Load");
                viewHolder.descView.setText("Failed to Load");
            }

        } else {
            // Unowned items. Their content depends on isAvailable and the access-level checks.
            if (sku != null) {
                viewHolder.nameView.setText(sku.getTitle());
                viewHolder.descView.setText(Html.fromHtml(sku.getDescription()));

                // When isAvailable is false, a price appears only if neither access rule below
                // applies.
                if (!FeatureAuthManager.getInstance(context).isAvailable(items[position])) {
                    viewHolder.priceView.setText("");
                    viewHolder.detailsView.setText("");

                    // A SKU listed in accessLevelSkus and already covered by hasAccessLevel(true,
                    // false) shows a red notice and no price.
                    if (FeatureAuthManager.accessLevelSkus.contains(items[position]) &&
                            FeatureAuthManager.getInstance(context).hasAccessLevel(true, false)) {
                        viewHolder.detailsView.setText("Available by previous purchase or access Level");
                        viewHolder.detailsView.setTextColor(Color.RED);
                    } else if ((items[position].equals("agave_app_family_access_00") ||
                            items[position].equals("agave_app_family_access_01") ||
                            items[position].equals("agave_app_family_access_02")) &&
                            !FeatureAuthManager.getInstance(context).hasAccessLevel(true, true)) {
                        viewHolder.nameView.setTextColor(Color.LTGRAY);
                        viewHolder.descView.setTextColor(Color.LTGRAY);
                        viewHolder.detailsView.setText("Not available with subscription or basic access only.");
                    }else{
                        // Only this branch shows a price and replaces the default click handler
                        // with one that can start a purchase.
                        viewHolder.priceView.setText(sku.getPrice());
                        viewHolder.detailsView.setText(R.string.click_to_purchase);
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ButtonFeedback.getInstance(context).playClickFeedback(view);

                                try {
                                    FeatureAuthManager.getInstance(context)
                                            .showPurchaseDialog(context, sku, true, new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                                    // The request code is 10000 plus the row position,
                                                    // so row 3 uses 10003. context is cast to both
                                                    // BillingActivity and MainActivity, so this path
                                                    // needs the adapter to be built with an activity of
                                                    // both types. After launching, the screen is tracked
                                                    // and a Purchase/Click event with the SKU as label
                                                    // is sent.
                                                    AgaveApplication.getInstance().sessionManager
                                                            .launchPurchaseFlow((BillingActivity) context, items[position],
                                                                    10000 + position, ((MainActivity) context).purchaseListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                                    ((MainActivity) context).analytics.trackScreen("IABillingAdapter");
                                                    ((MainActivity) context).analytics.sendHit(
                                                            new HitBuilders.EventBuilder().setCategory("Purchase").setAction("Click").setLabel(items[position]).build());
                                                }
                                            });
                                } catch (IllegalStateException e) {
                                    // Only an IllegalStateException thrown by showPurchaseDialog
                                    // is caught here, because the confirm callback runs later. Its
                                    // trace is printed only while the application's paused flag is
                                    // set.
                                    if (AgaveApplication.getInstance().paused) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // When isAvailable is true, two family SKUs held with a subscription but
                    // without the purchased access get a grey note. All other SKUs get the red
                    // previous-purchase notice, and neither case shows a price.
                    if((items[position].equals("agave_app_family_access_01") ||
                            items[position].equals("agave_app_family_access_02")) &&
                            FeatureAuthManager.getInstance(context).hasSubscription(true, false) &&
                            !FeatureAuthManager.getInstance(context).hasPurchasedAccess(true, true)){

                        viewHolder.detailsView.setText("Not available with subscription only.");
                        viewHolder.detailsView.setTextColor(Color.LTGRAY);
                        viewHolder.priceView.setText("");
                    }else{
                        viewHolder.detailsView.setText("Available by previous purchase or access Level");
                        viewHolder.detailsView.setTextColor(Color.RED);
                        viewHolder.priceView.setText("");
                    }
                }
            } else {
                // With no store details, the row explains the problem, and single-line mode is
                // turned off so the long name text can wrap.
                viewHolder.nameView.setText("Unable to access Google Play Store to get purchase details");
                viewHolder.nameView.setSingleLine(false);
                viewHolder.descView.setText("");
                viewHolder.priceView.setText("Check Google Play Store background data.");
                viewHolder.detailsView.setText("");
            }
        }
    }

	@Override
	public int getItemCount() {
		// A null items array gives an empty list.
		return (items == null ? 0 : items.length);
	}

	@Override
	public Filter getFilter() {
		return (null);
	}

    /**
     * Holds the four text views of the layout named by layoutId, which must define iabName,
     * iabDetails, iabPrice and iabDesc.
     */
    public static class PurchaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View itemView;
        final TextView nameView;
        final TextView detailsView;
        final TextView priceView;
        final TextView descView;
        final PurchaseItemClickListener listener;

        public PurchaseViewHolder(View itemView, PurchaseItemClickListener clickListener) {
            super(itemView);
            listener = clickListener;
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.iabName);
            detailsView = itemView.findViewById(R.id.iabDetails);
            priceView = itemView.findViewById(R.id.iabPrice);
            descView = itemView.findViewById(R.id.iabDesc);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            if (listener != null) {
                listener.onItemClick(v);
            } else {
                Toast.makeText(v.getContext(), "No Listener Implemented in StringAdapter", Toast.LENGTH_LONG).show();
            }
        }

        public interface PurchaseItemClickListener {
            public void onItemClick(View v);
        }
    }

    public interface PurchaseListener{
        void onItemClick(View v);
    }
}
