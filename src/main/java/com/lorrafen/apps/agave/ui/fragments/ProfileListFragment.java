/*
 * Shows the stored profiles in a list and lets the user add, rename, switch and remove them. A
 * ProfileDataSource and a ProfileListAdapter over its profile cursor are built when the view is
 * created, with this fragment registered as the adapter's listener for click, long-click and
 * remove events. Each change writes through the data source, then swaps a freshly queried cursor
 * into the adapter after a short delay. Switching profiles resets session state and restarts the
 * app at StartupActivity. Each resume also builds a three-step showcase tour.
 */
package com.lorrafen.apps.agave.ui.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.HomeActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.StartupActivity;
import com.lorrafen.apps.agave.adapters.ProfileListAdapter;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.objects.CursorRecord;
import com.lorrafen.apps.agave.services.StatisticsService;
import com.lorrafen.apps.agave.services.SubscriptionManager;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import java.util.Date;

public class ProfileListFragment extends Fragment implements ProfileListAdapter.ProfileActionListener, Refreshable {

  /**
   * Created in onCreateView and used by every dialog handler below. Each change is followed by a
   * new queryProfiles call.
   */
  private ProfileDataSource profileStore;
  /**
   * Holds the profile cursor; the handlers cast it back to ProfileListAdapter to swap in a new
   * cursor.
   */
  private RecyclerView.Adapter adapter;
  private View addButton;
  /**
   * Assigned only when at least one profile exists during setup, so it stays null for an empty
   * list.
   */
  private RecyclerView recyclerView;


  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The store and adapter are built here, before onActivityCreated reads the adapter's item
    // count.
    profileStore = new ProfileDataSource(getActivity());
    adapter = new ProfileListAdapter(profileStore.queryProfiles(), getActivity());
    ((ProfileListAdapter) adapter).setListener(this);

    return inflater.inflate(R.layout.activity_profile_list, container, false);

  }

  @Override
  public void onPause() {
    super.onPause();
  }


  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Without authorization HomeActivity is started; the setup below still runs in this call.
    if(!FeatureAuthManager.getInstance(getActivity()).isAuthorized(false, false)) {
      Intent return_home_activity = new Intent(getActivity(), HomeActivity.class);
      startActivity(return_home_activity,
              android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }


    ((MainActivity) getActivity()).setTitleWithProfile("Profile List");

    addButton = getActivity().findViewById(R.id.addNew);
    // Opens a non-cancelable dialog asking for a name. OK passes the text to addProfile as typed,
    // and Cancel closes the dialog.
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // inflate the prompt view
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_profile, null);
        // use the prompt view as the dialog content
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        final EditText input = promptView.findViewById(R.id.editTextDialogUserInput);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    profileStore.addProfile(input.getText().toString());

                    // Refreshes the list 100 ms after the insert by swapping in a new cursor.
                    // Handler() binds to the thread running the click handler.
                    new Handler().postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        ((ProfileListAdapter) adapter).swapCursor(profileStore.queryProfiles());
                      }
                    }, 100);

                  }
                })
                .setNegativeButton(R.string.action_cancel,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                          }
                        });

        View titleView = (getActivity()).getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
        // set title
        ((TextView) titleView.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_create_profile);
        alertDialogBuilder.setCustomTitle(titleView);
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

      }
    });


    // With zero profiles the adapter is never attached and recyclerView stays null.
    if(adapter.getItemCount() > 0) {
      recyclerView = getActivity().findViewById(R.id.recycler_view);
      recyclerView.setAdapter(adapter);
      LinearLayoutManager llm = new LinearLayoutManager(getActivity());
      recyclerView.setLayoutManager(llm);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    ((MainActivity) getActivity()).analytics.trackScreen("FragmentProfiles");
    ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

    // Runs 500 ms after resume and only while attached. The preference key string identifies the
    // sequence to the library, which tracks by that id whether it has been shown.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        if (isAdded()) {

          // Any exception while building or starting the tour, such as a null recyclerView or one
          // with no child, ends in the catch below. The catch prints the trace only when the
          // application's paused flag is set.
          try {
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(200L);
            config.setMaskColor(getActivity().getResources().getColor(R.color.primaryDarkShowcase));
            config.setContentTextColor(getActivity().getResources().getColor(R.color.colorAccent));

            MaterialShowcaseSequence showcase = new MaterialShowcaseSequence(getActivity(), getString(R.string.pref_showcase_add_profile_key));
            showcase.setConfig(config);

            // Steps one and three target views inside the first visible row, so they need at least
            // one child in recyclerView. Step two points at the add button.
            showcase.addSequenceItem(recyclerView.getChildAt(0).findViewById(R.id.nodeName),
                    getString(R.string.showcase_profiles_title),
                    getString(R.string.showcase_profiles_summary),
                    getString(R.string.showcase_got_it));

            showcase.addSequenceItem(getActivity().findViewById(R.id.addNew),
                    getString(R.string.showcase_add_new_profile_title),
                    getString(R.string.showcase_add_new_profile_summary),
                    getString(R.string.showcase_got_it));

            showcase.addSequenceItem(recyclerView.getChildAt(0).findViewById(R.id.nodeDelete),
                    getString(R.string.showcase_remove_profile_title),
                    getString(R.string.showcase_remove_profile_summary),
                    getString(R.string.showcase_got_it));

            showcase.start();
          }catch (Exception e) {
            if(AgaveApplication.getInstance().paused) {
              e.printStackTrace();
            }
          }
        }
      }
    }, 500);

  }

  @Override
  public void refresh() {
    getActivity().runOnUiThread(new Runnable(){
      public void run() {
      }
    });
  }


  @Override
  public void onProfileClick(final int id, String name) {
    // Tapping the active profile does nothing; tapping any other opens a confirmation before
    // switching.
    if(id != AgavePrefs.getActiveProfile(getActivity())) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(
              String.format(getString(R.string.dialog_switch_profile_msg),
                      name));
      builder.setCancelable(true);
      View titleView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
      // set title
      ((TextView) titleView.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_switch_profile);
      builder.setCustomTitle(titleView);
      builder
              .setPositiveButton(R.string.action_continue,
                      new DialogInterface.OnClickListener() {
                        // On continue, the id is written as the active profile first, before any
                        // of the reset steps below run.
                        public void onClick(DialogInterface dialog, int which) {
                          //change the profile
                          AgavePrefs.setActiveProfile(id, getActivity());
                          dialog.dismiss();

                          // Stores a timestamp 100 ms after now under the PIN delay preference
                          // key. It then clears the syncing flag and the family access tokens and
                          // starts StartupActivity.
                          AgavePrefs.putLong(getString(R.string.pref_use_pin_delay_time_key),
                                  (new Date().getTime() + 100), getActivity());
                          AgaveApplication.getInstance().syncing = false;

                          //clear access tokens
                          FamilyAuthManager.getInstance(getActivity()).clearAccessPrefs();

                          //restart from the startup screen
                          Intent intent = new Intent(getActivity(), StartupActivity.class);
                          startActivity(intent,
                                  android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());

                          // Runs half a second after StartupActivity starts. On API 25 and above
                          // statistics run at once, SubscriptionManager is started as a service
                          // with TYPE CONNECTIVITY, and this activity finishes. If the fragment
                          // was detached, getActivity() returns null, the exception is caught and
                          // the remaining steps are skipped.
                          new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                              try {

                                if (Build.VERSION.SDK_INT >= 25) {
                                  StatisticsService.runStatisticsNow(getActivity());
                                }

                                Intent syncIntent = new Intent(getActivity(), SubscriptionManager.class);
                                syncIntent.putExtra("TYPE", "CONNECTIVITY");
                                getActivity().startService(syncIntent);

                                getActivity().finish();
                              } catch (NullPointerException e) {
                                e.printStackTrace();
                              }
                            }
                          }, 500);
                        }
                      });


      builder.setNeutralButton(R.string.action_cancel, null);
      builder.show();

    }
  }

  @Override
  public void onProfileLongClick(final int id, String name) {
    // Renaming uses two dialogs: a confirmation, then a non-cancelable name prompt. It is offered
    // for every profile, the active one included.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(
            String.format(getString(R.string.dialog_rename_profile_msg),
                    name));
    builder.setCancelable(true);
    View titleView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
    // set title
    ((TextView) titleView.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_rename_profile);
    builder.setCustomTitle(titleView);
    builder
            .setPositiveButton(R.string.action_continue,
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {

                        // inflate the prompt view
                        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_profile, null);
                        // use the prompt view as the dialog content
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setView(promptView);
                        final EditText text = promptView.findViewById(R.id.editTextDialogUserInput);

                        // set dialog message
                        alertDialogBuilder
                                .setCancelable(false)
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    // Passes a record holding only the row id and the new name to
                                    // updateProfile, then re-queries the list 100 ms later.
                                    CursorRecord profile = new CursorRecord();
                                    profile.rowId = id;
                                    profile.name = text.getText().toString();
                                    profileStore.updateProfile(profile);

                                    new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                        ((ProfileListAdapter) adapter).swapCursor(profileStore.queryProfiles());
                                      }
                                    }, 100);
                                  }
                                })
                                .setNegativeButton(R.string.action_cancel,
                                        new DialogInterface.OnClickListener() {
                                          // This id is the dialog button id and hides the outer
                                          // profile id; only dialog.cancel() runs.
                                          public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                          }
                                        });

                        // create alert dialog
                        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();

                      }
                    });


    builder.setNeutralButton(R.string.action_cancel, null);
    builder.show();
  }

  @Override
  public void onProfileRemove(final int id, final String name) {
    // The active profile cannot be removed; asking to remove it shows a toast instead.
    if(id != AgavePrefs.getActiveProfile(getActivity())) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(
              String.format(getString(R.string.dialog_remove_profile_msg),
                      name));
      builder.setCancelable(true);
      View titleView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
      // set title
      ((TextView) titleView.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_remove_profile);
      builder.setCustomTitle(titleView);
      builder
              .setPositiveButton(R.string.action_continue,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();

                          // Deletion waits 500 ms after the dialog closes. The list is then
                          // re-queried and a toast names the removed profile.
                          new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                              profileStore.deleteProfile(id);
                              ((ProfileListAdapter) adapter).swapCursor(profileStore.queryProfiles());


                              Toast.makeText(getActivity(), name + " Removed", Toast.LENGTH_SHORT).show();
                            }
                          }, 500);
                        }
                      });


      builder.setNeutralButton(R.string.action_cancel, null);
      builder.show();
    }
    else {
      Toast.makeText(getActivity(), R.string.profile_can_not_delete, Toast.LENGTH_SHORT).show();
    }
  }
}
