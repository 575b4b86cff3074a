/*
 * Shows the account owner's family members and lets them add, edit or delete one. On resume the
 * fragment refreshes purchases and checks licensing and the family-manager feature. If both pass,
 * refresh runs after 500 ms; otherwise an alert leads to BillingActivity. refresh computes the
 * member limit from the family tiers, fetches the member list into a new FamilyMemberAdapter, and
 * enables the add button only below that limit. A tap on a member asks for its PIN and opens
 * SettingsActivity for editing, while a long press confirms deletion. A progress dialog spans the
 * first load.
 */
package com.lorrafen.apps.agave.family;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.BillingActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.SettingsActivity;
import com.lorrafen.apps.agave.access.FamilyMemberAdapter;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.family.MemberInfo;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.lib.callback.MessageListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyManageFragment extends Fragment implements
		Refreshable {

	private RecyclerView recyclerView;
	/**
	 * Replaced with a new adapter on every successful or failed parse in refresh.
	 */
	private RecyclerView.Adapter adapter;

	/**
	 * Shown in onActivityCreated and dismissed by the first fetch response or by the 2-second
	 * fallback in refresh.
	 */
	private ProgressDialog progressDialog;
	private View addButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.activity_family_manage, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((MainActivity)getActivity()).setTitleWithProfile("Family");

		addButton = getActivity().findViewById(R.id.addNew);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButtonFeedback.getInstance(getActivity()).playClickFeedback(v);
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				// Opens the family settings screen with no "item" or "pincode" extras, unlike the
				// edit path in showPinDialog.
				intent.putExtra("family", 2);
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());

				startActivity(intent, options.toBundle());
			}
		});
		recyclerView = getActivity().findViewById(R.id.recycler_view);

		// use a vertical layout manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);


		// Creates a new progress dialog only when none is showing, so repeated activity creation
		// does not stack them.
		if(progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.data_reload_refreshing_data), true);
			progressDialog.setCancelable(true);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		((MainActivity)getActivity()).analytics.trackScreen("FragmentManageFamily");
		((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

		// Purchases are refreshed before the license and feature checks that decide between
		// loading the list and redirecting to billing.
		FeatureAuthManager.getInstance(getActivity()).refreshPurchases();
		if(FeatureAuthManager.getInstance(getActivity()).isLicensed(true, true) && FeatureAuthManager.getInstance(getActivity()).hasFamilyManager()) {
			// The list load is deferred by 500 ms on the main looper.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {

					refresh();
				}
			}, 500);
		} else {

			((MainActivity) getActivity()).showAlertDialog(getActivity(), "Unauthorized Access", "You do not have access to the Family Access Manager.", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(getActivity(), BillingActivity.class);
					ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());

					startActivity(intent, options.toBundle());
				}
			});
		}
	}

	/**
	 * The OK listener is replaced in onShow because the builder's default handler would dismiss
	 * the dialog. Here a PIN that is not four characters, is rejected or throws leaves the dialog
	 * open. Only an accepted PIN starts SettingsActivity with the member and PIN, and then
	 * dismisses.
	 */
	private AlertDialog showPinDialog(final Context context, final MemberInfo memberInfo) {
		//Then we will inflate the custom alert dialog xml that we created
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.dialog_family_member_pin, null);
		View dialogTitle = inflater.inflate(R.layout.alert_dialog_title, null);
		TextView title = dialogTitle.findViewById(R.id.dialog_title_text);
		title.setText(R.string.dialog_family_member_permissions);
		ImageView icon = dialogTitle.findViewById(R.id.dialog_title_image);
		icon.setImageResource(R.drawable.icon_default_agave);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogView);
		builder.setCustomTitle(dialogTitle);
		final EditText firstPin = dialogView.findViewById(R.id.firstpin);

		builder.setCancelable(false).setPositiveButton(R.string.action_ok, null).setNegativeButton(R.string.action_cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dlg) {

				Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				saveButton.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View view) {
						String pincode = firstPin.getText().toString();

						if(pincode.length() == 4) {
							try {
								boolean pinAccepted = true;
								// A 12-character key goes through the legacy validator, and
								// pinAccepted stays true on that path unless it throws. Any other
								// key needs a positive parsed result, e.g. "0" rejects.
								if(memberInfo.authKey.length() == 12)
									FeatureAuthManager.getInstance(context).validateLegacyMemberKey(memberInfo.authKey, pincode);
								else
									pinAccepted = Integer.parseInt(FeatureAuthManager.getInstance(context).validateMemberKey(memberInfo.authKey, pincode)) > 0;

								if(!pinAccepted)
									return;

								Intent intent = new Intent(getActivity(), SettingsActivity.class);
								intent.putExtra("family", 2);
								intent.putExtra("item", memberInfo);
								intent.putExtra("pincode", pincode);
								ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());

								startActivity(intent, options.toBundle());

								//Dismiss once everything is OK.
								dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				// The negative button only dismisses.
				Button deleteButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				deleteButton.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
			}
		});

		dialog.show();
		return dialog;

	}

	/**
	 * The confirmation text is formatted with the member's name, and OK marks the member deleted
	 * remotely, reloading the list only when the response contains "200".
	 */
	private AlertDialog showDeleteDialog(final Context context, final MemberInfo memberInfo) {
		//Then we will inflate the custom alert dialog xml that we created
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.alert_dialog_title, null);
		TextView title = dialogView.findViewById(R.id.dialog_title_text);
		title.setText(R.string.dialog_family_delete_member);
		ImageView icon = dialogView.findViewById(R.id.dialog_title_image);
		icon.setImageResource(R.drawable.icon_default_agave);


		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(String.format(getString(R.string.dialog_family_delete_member_msg), memberInfo.memberName));
		builder.setCustomTitle(dialogView);
		builder.setCancelable(true).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				FamilyAuthManager.getInstance(context).updateFamilyAccountDeleted(memberInfo.memberCode, true, new MessageListener() {
					@Override
					public void onMessage(String message) {
						if(message.contains("200"))
							refresh();
					}
				});
			}
		}).setNegativeButton(R.string.action_cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dlg) {
			}
		});

		dialog.show();
		return dialog;
	}

	@Override
	public void refresh() {
		if(isAdded() && getActivity() != null) {
			// The limit sums the owned tiers: large adds 3, medium 2 and small 1. Large plus small
			// gives 4, and no tier gives 0, which keeps add disabled once a list loads.
			int maxMembers = 0;
			if(FeatureAuthManager.getInstance(getActivity()).hasFamilyTierLarge())
				maxMembers += 3;
			if(FeatureAuthManager.getInstance(getActivity()).hasFamilyTierMedium())
				maxMembers += 2;
			if(FeatureAuthManager.getInstance(getActivity()).hasFamilyTierSmall())
				maxMembers += 1;

			final int memberCount = maxMembers;
			if(isAdded()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Any response, including null, first dismisses the progress dialog before
						// parsing.
						FamilyAuthManager.getInstance(getActivity()).fetchMembers(new MessageListener() {
							@Override
							public void onMessage(String message) {
								if(progressDialog != null && progressDialog.isShowing()) {
									try {
										progressDialog.dismiss();
									} catch (Exception e) {

									}
								}

								if(message != null) {
									try {
										JSONObject json = new JSONObject(message);
										// The list is rebuilt only when Success is "200" and Data
										// is present; otherwise the adapter and add button are
										// left as they were.
										if (json.get("Success").toString().equals("200") && !json.isNull("Data")) {

											JSONArray array = json.getJSONArray("Data");

											adapter = new FamilyMemberAdapter(getActivity(), array, R.layout.list_family_member);
											((FamilyMemberAdapter) adapter).setMemberActionListener(new FamilyMemberAdapter.MemberActionListener() {
												@Override
												public void onMemberClick(MemberInfo info) {
													showPinDialog(getActivity(), info);
												}

												@Override
												public void onMemberLongClick(MemberInfo info) {
													showDeleteDialog(getActivity(), info);
												}
											});
											recyclerView.setAdapter(adapter);

											// With a limit of 3, three listed members disable add
											// and two keep it enabled.
											if (array.length() >= memberCount)
												addButton.setEnabled(false);
											else
												addButton.setEnabled(true);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										// On a parse error, an adapter built with a null array is
										// installed.
										adapter = new FamilyMemberAdapter(getActivity(), null, R.layout.list_family_member);
										recyclerView.setAdapter(adapter);
									}
								}
							}
						});
					}
				});

				// Fallback that dismisses the progress dialog after 2000 ms if the fetch has not
				// answered yet.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}, 2000);
			}

		}

	}
}
