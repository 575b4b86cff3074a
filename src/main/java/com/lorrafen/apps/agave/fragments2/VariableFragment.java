/*
 * Shows one controller variable from the local variable store and lets the user rename it, mark it
 * as a favorite, pick a display style, and change its current and initial values.
 * onActivityCreated parses the "Node" extra into nodeType and nodeId, binds the views and attaches
 * listeners. updateUI then reloads the variable from the database, rebuilds nodeKey and fills
 * every field; it runs again on resume, after style or label changes, after a menu edit and from
 * refresh. Edits go back through the variable via debounced runnables posted on uiHandler, and the
 * shared updating flag stops refresh from overwriting a field while an edit or slider drag is
 * pending. Slider bounds, style and label texts are stored per nodeKey in AgavePrefs.
 */
package com.lorrafen.apps.agave.fragments2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.HomeActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.net.SoapClient;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.IsyVariableList;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.IsyVariable;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.DialogHelper;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.lib.callback.MessageListener;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class VariableFragment extends Fragment implements View.OnClickListener, Refreshable {

	/**
	 * Opened in onActivityCreated only when the activity has extras; updateUI and the menu edit
	 * read variables through it.
	 */
	private VariableDataSource variableDatabase;
	private FavoritesDataSource favoriteStore;

	/**
	 * Supplies the node image for nodeKey in updateUI, using the same fixed code that the favorite
	 * is stored with.
	 */
	private IconMapper iconResolver;

	private TextView statusText;
	private TextView addressText;

	/**
	 * Focus sink: giving it focus pulls focus away from the text inputs. It is used when the
	 * keyboard hides, after an empty name is saved, and by onClick.
	 */
	private EditText focusBlock;

	private ImageView nodeImage;

	private CheckBox favoriteCheck;

	private TextView customNameText;

	private EditText initValueInput;
	private EditText currentValueInput;

	private View optionsView;
	private TextView optionsButton;
	private TextView saveOptionsButton;

	private TextView statusOnText;
	private TextView statusOffText;
	private TextView buttonOnText;
	private TextView buttonOffText;

	/**
	 * Replaced with a fresh instance on every updateUI, so a callback registered earlier acts on
	 * whichever instance is current when it runs.
	 */
	private IsyVariable variable;

	private Handler handler;
	/**
	 * Debounced alias save, posted on uiHandler by the name watcher.
	 */
	private Runnable saveNameTask;

	/**
	 * Built in updateUI as nodeType + "_" + nodeId; for example, type 1 and id 12 give "1_12". It
	 * keys the favorites entry, the icon and every per-node AgavePrefs value.
	 */
	private String nodeKey;
	/**
	 * -1 means no node was parsed; updateUI does nothing unless nodeId is above zero.
	 */
	private int nodeId = -1;
	private int nodeType = -1;

	private RadioButton standardRadio;
	private RadioButton toggleRadio;
	private RadioButton sliderRadio;

	private EditText sliderMinInput;
	private EditText sliderMaxInput;
	private SeekBar seekBar;

	private TextView onButton;
	private TextView offButton;

	private View sliderOptions;
	private View toggleOptions;

	/**
	 * Uses the looper of the thread that constructs the fragment. All debounce runnables go
	 * through this one handler, so removeCallbacks can cancel a pending save before it is
	 * reposted.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Original padding of initValueInput, captured once and reapplied after each background swap,
	 * because setting a background resource can replace a view's padding with the drawable's own.
	 */
	private int paddingBottom;
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	
	// True while the user is editing a value, so refreshes don't overwrite the input
	private boolean updating = false;
	
    /**
     * Enabling the options menu here is what lets onCreateOptionsMenu and onOptionsItemSelected
     * run; the views themselves are bound later in onActivityCreated.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	AgaveLogger.debug("FragmentVariable", "onCreateView");
    	
        setHasOptionsMenu(true);
        
		return inflater.inflate(R.layout.fragment_variable, container, false);
	}

	@Override
    public void onResume() {
        super.onResume();           		
        
		((MainActivity)getActivity()).analytics.trackScreen("FragmentVariable");
		((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
        
        AgaveLogger.info("FragmentVariable", "RESUME");
        
        if (!FeatureAuthManager.getInstance(getActivity()).hasAccess(false, false)) {

            ((MainActivity)getActivity()).setBlackoutAlpha(150, true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_family_no_access_member_msg);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.icon_default_agave);

            View view = getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
            ((TextView) view.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_family_delete_member);
            builder.setCustomTitle(view);

            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    startActivity(intent);
                }
            });

            builder.show();

        } else {

            KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {

                @Override
                public void onVisibilityChanged(boolean visible) {
                    if (!visible) {
                        focusBlock.requestFocus();
                    }
                }

            });

        }

        // Runs whether or not access was granted, so the fields are filled even behind the dialog.
        updateUI();
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		Bundle b = getActivity().getIntent().getExtras();
        if (b != null) {

	        String key = b.getString("Node");
	        // The "Node" extra has the form type_id, so "1_12" gives nodeType 1 and nodeId 12. A
	        // key without an underscore or with non-numeric parts throws here.
	        String[] sKeys = key.split("_");
	        
	        nodeId = Integer.parseInt(sKeys[1]);
	        nodeType = Integer.parseInt(sKeys[0]);

			variableDatabase = new VariableDataSource(getActivity());
			favoriteStore = new FavoritesDataSource(getActivity());
	        
	        // Views are looked up on the activity rather than on the inflated root, so these ids
	        // have to resolve within the activity's layout.
	        focusBlock = getActivity().findViewById(R.id.focusblock);
			nodeImage = getActivity().findViewById(R.id.nodeImage);
			// Tapping the icon opens DetailsActivity with nodeKey as "NodeIcon", using a scene
			// transition.
			nodeImage.setOnClickListener(new View.OnClickListener() {
	        	@Override
	            public void onClick(View v) {
	        		ButtonFeedback.getInstance(getActivity()).playClickFeedback(nodeImage);	
	        		Intent intent = new Intent(getActivity(), DetailsActivity.class);
	        		intent.putExtra("NodeIcon", nodeKey);	    	    	
	        		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());	        	    
	        		startActivity(intent, options.toBundle());
	        	}
	        });

	        handler = new Handler();
	        // Saves the alias only if the field still differs from the variable's alias or name
	        // when the delay fires. After a successful save of an empty name, focus moves to
	        // focusBlock. Any failure to show the toast is swallowed.
	        saveNameTask = new Runnable() {
				
				@Override
				public void run() {
					
					try {
						
				    	if (!customNameText.getText().toString().equals(variable.getAliasOrName())) {

							variable.setAlias(customNameText.getText().toString());
							variable.save(new ActionCallback() {
								
								@Override
								public void onSuccess() {
									
									if (customNameText.getText().toString().equals("")) {
										focusBlock.requestFocus();
									}
									
									try {
										Toast.makeText(getActivity(), "Name Saved" , Toast.LENGTH_SHORT).show();
									} catch (Exception e) {}
									
								}
								
								@Override
								public void onFailure() {}
								
							});
						}
												
					} catch (NumberFormatException e) {
						if (AgaveApplication.getInstance().paused) {
							e.printStackTrace();
						}
					}
					
				}
			};
	        
	        customNameText = getActivity().findViewById(R.id.nodeCustomName);
	        customNameText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					try {
						
						// Save the name once typing has paused
						if (!s.toString().equals(variable.getAliasOrName())) {							
							// Each keystroke cancels the pending save and reposts it, so only the
							// text that has stood for 1000 ms after the last change is saved.
							uiHandler.removeCallbacks(saveNameTask);							
							uiHandler.postDelayed(saveNameTask, 1000);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});	        
	        
	        statusText = getActivity().findViewById(R.id.variable_status);
	        addressText = getActivity().findViewById(R.id.varAddress);
	        
	        initValueInput =getActivity().findViewById(R.id.init_val);	        
	        currentValueInput = getActivity().findViewById(R.id.current_val);
	        
	        paddingBottom = initValueInput.getPaddingBottom();
	        paddingLeft = initValueInput.getPaddingLeft();
	        paddingRight = initValueInput.getPaddingRight();
	        paddingTop = initValueInput.getPaddingTop();

	        favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
	        favoriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only touches by the user are stored: the setChecked calls in updateUI leave
					// isPressed false, so reflecting the stored state never inserts or deletes a
					// favorite.
					if (buttonView.isPressed()) {
						ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheck);
					}
					if (buttonView.isPressed() && isChecked) {
						// Stored under nodeKey with the fixed code 9997, the same code updateUI
						// passes to the icon lookup.
						favoriteStore.insertFavorite(nodeKey, 9997);
					} else if (buttonView.isPressed() && !isChecked) {
						favoriteStore.deleteFavoriteByAddress(nodeKey);
					}
				}
			});
	        
	        sliderOptions = getActivity().findViewById(R.id.variable_slider_options);
	        toggleOptions = getActivity().findViewById(R.id.variable_toggle_options);
	        
	        RadioGroup radioGroup = getActivity().findViewById(R.id.variable_style_group);
	        // Stores the chosen style (0 standard, 1 toggle, 2 slider) for nodeKey, expands only
	        // that style's options panel, collapses the other, and reruns updateUI to switch the
	        // value inputs. The visibility checks keep a panel that is already open or closed from
	        // being animated again.
	        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					switch (checkedId) {
					case R.id.radio_standard:
						
						AgavePrefs.setVariableStyle(nodeKey, 0, getActivity());
						
						if (sliderOptions.getVisibility() == View.VISIBLE) {
							ViewExpandUtils.collapse(sliderOptions);
						}

						if (toggleOptions.getVisibility() == View.VISIBLE) {
							ViewExpandUtils.collapse(toggleOptions);
						}
						
						break;
						
					case R.id.radio_toggle:
						
						AgavePrefs.setVariableStyle(nodeKey, 1, getActivity());
						
						if (sliderOptions.getVisibility() == View.VISIBLE) {
							ViewExpandUtils.collapse(sliderOptions);
						}

						if (toggleOptions.getVisibility() == View.GONE) {
							ViewExpandUtils.expand(toggleOptions);
						}
						
						break;
						
					case R.id.radio_slider:
						
						AgavePrefs.setVariableStyle(nodeKey, 2, getActivity());
						
						if (sliderOptions.getVisibility() == View.GONE) {
							ViewExpandUtils.expand(sliderOptions);
						}

						if (toggleOptions.getVisibility() == View.VISIBLE) {
							ViewExpandUtils.collapse(toggleOptions);
						}
						
						break;
					default:
						break;
					}
					
					updateUI();
					
				}
			});
	        
	        standardRadio = getActivity().findViewById(R.id.radio_standard);
	        toggleRadio = getActivity().findViewById(R.id.radio_toggle);
	        sliderRadio = getActivity().findViewById(R.id.radio_slider);
	        
	        sliderMinInput = getActivity().findViewById(R.id.var_slider_min);
	        // onTextChanged stores the typed minimum in controller format, or -1 when the field is
	        // empty, then resizes the seek bar; text that fails isValidFormat leaves the stored
	        // minimum as it was. afterTextChanged keeps min at or below max by pushing max to min
	        // + 1, so min "60" with max "50" rewrites max to "61.0". Unparseable text is ignored.
	        sliderMinInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (Double.parseDouble(sliderMinInput.getText().toString()) > Double.parseDouble(sliderMaxInput.getText().toString())) {
							sliderMaxInput.setText((Double.parseDouble(sliderMinInput.getText().toString()) + 1) + "");
							updateSlider();
						}								
					} catch (NumberFormatException e) {}									
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}				

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (!s.toString().equals("")) {						
						try {							
							if (variable.isValidFormat(s.toString(), false)) {
								AgavePrefs.setSliderMin(nodeKey, Integer.parseInt(variable.toControllerFormat(s.toString())), getActivity());							
							}
						} catch (NumberFormatException e) {
							if (AgaveApplication.getInstance().paused) {
								e.printStackTrace();
							}
						}						
					} else {
						AgavePrefs.setSliderMin(nodeKey, -1, getActivity());
					}						
					updateSlider();
				}
			});
	        
	        sliderMaxInput = getActivity().findViewById(R.id.var_slider_max);
	        // Mirrors the minimum watcher: an empty field stores -1, and a maximum below the
	        // minimum pulls the minimum down to max - 1, so max "5" with min "8" rewrites min to
	        // "4.0".
	        sliderMaxInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (Double.parseDouble(sliderMaxInput.getText().toString()) < Double.parseDouble(sliderMinInput.getText().toString())) {
							sliderMinInput.setText((Double.parseDouble(sliderMaxInput.getText().toString()) - 1) + "");
							updateSlider();
						}								
					} catch (NumberFormatException e) {}					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}				

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (!s.toString().equals("")) {						
						try {
							if (variable.isValidFormat(s.toString(), false)) {
								AgavePrefs.setSliderMax(nodeKey, Integer.parseInt(variable.toControllerFormat(s.toString())), getActivity());
							}						
						} catch (NumberFormatException e) {
							if (AgaveApplication.getInstance().paused) {
								e.printStackTrace();
							}
						}						
					} else {
						AgavePrefs.setSliderMax(nodeKey, -1, getActivity());
					}						
					updateSlider();
				}
			});
	        	        
	        seekBar = getActivity().findViewById(R.id.variable_seek_bar);
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
	        	@Override
	        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress is an offset from the stored minimum: with minimum 10 and progress
					// 15 the raw value is 25, shown scaled with the variable's precision. In
					// slider style currentValueWatcher is detached, so this text does not schedule
					// a save.
					currentValueInput.setText(String.format("%." + variable.getPrecision() +"f", variable.toScaled(progress + AgavePrefs.getSliderMin(nodeKey, 0, getActivity()))));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {	
					// Blocks refresh during the drag so a reload cannot move the thumb under the
					// finger.
					updating = true;				
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
					updating = false;
					
					// Only the final position is sent to the controller, once per drag; the
					// callbacks ignore the outcome.
					variable.setValue(seekBar.getProgress() + AgavePrefs.getSliderMin(nodeKey, 0, getActivity()));
					variable.setOnController(new ActionCallback() {
						
						@Override
						public void onFailure() {}
						
						@Override
						public void onSuccess() {}
					});
				}
			});
	    	        
	        onButton = getActivity().findViewById(R.id.btn_on);
	        // Both buttons send a boolean write through the variable. Only a failure gives
	        // feedback, a pattern on the pressed button; success needs no action here.
	        onButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(view);
					variable.setBoolean(true, new ActionCallback() {
						
						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(getActivity()).playPatternFeedback(view);
						}
						
						@Override
						public void onSuccess() {}
					});					
				}
			});
	        
	        offButton = getActivity().findViewById(R.id.btn_off);
	        offButton.setOnClickListener(new View.OnClickListener() {
	        	
				@Override
				public void onClick(final View view) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(view);
					variable.setBoolean(false, new ActionCallback() {
						
						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(getActivity()).playPatternFeedback(view);
						}
						
						@Override
						public void onSuccess() {}
					});
				}
			});

	        
			iconResolver = new IconMapper(getActivity());
			
	        optionsButton = getActivity().findViewById(R.id.btnOptions);
	        saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
	        
	        optionsView = getActivity().findViewById(R.id.optionsview);
	        
	        statusOnText = getActivity().findViewById(R.id.nodeStatusOn);
	        statusOffText = getActivity().findViewById(R.id.nodeStatusOff);
	        buttonOnText = getActivity().findViewById(R.id.nodeButtonOn);
	        buttonOffText = getActivity().findViewById(R.id.nodeButtonOff);
	       
	        // The options panel starts hidden; optionsButton opens it and saveOptionsButton closes
	        // it.
	        optionsView.setVisibility(View.GONE);

	        // Opening the panel hides the options button and fills the four label fields from the
	        // stored texts. A field is set only where its stored text differs from the default
	        // status string, so fields left at the default keep what the layout shows.
	        optionsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);
					
					if (optionsView.getVisibility() == View.GONE) {
						
						ViewExpandUtils.expand(optionsView);
						
						optionsButton.setVisibility(View.GONE);
						
						if (!AgavePrefs.getStatusOnText(nodeKey, getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on))) {
				        	statusOnText.setText(AgavePrefs.getStatusOnText(nodeKey, getString(R.string.status_on), getActivity()));
				        }
				        
					    if (!AgavePrefs.getStatusOffText(nodeKey, getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off))) {	    	
					        statusOffText.setText(AgavePrefs.getStatusOffText(nodeKey, getString(R.string.status_off), getActivity()));	        			    	
					    }       
				        
				        if (!AgavePrefs.getButtonOnText(nodeKey, getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on))) {
				        	buttonOnText.setText(AgavePrefs.getButtonOnText(nodeKey, getString(R.string.status_on), getActivity()));
				        }        
				     
				        if (!AgavePrefs.getButtonOffText(nodeKey, getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off))) {	        
				        	buttonOffText.setText(AgavePrefs.getButtonOffText(nodeKey, getString(R.string.status_off), getActivity()));        
				        }    	        
				        
					}
					
				}
	        	
	        });
	        
	        // Saves the four label texts per nodeKey, passing their defaults along, then reruns
	        // updateUI so the toggle status and button labels show them.
	        saveOptionsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
					
					ViewExpandUtils.collapse(optionsView);
					optionsButton.setVisibility(View.VISIBLE);
					
					AgavePrefs.setStatusOnText(nodeKey, statusOnText.getText().toString(), getString(R.string.status_on), getActivity());
					AgavePrefs.setStatusOffText(nodeKey, statusOffText.getText().toString(), getString(R.string.status_off), getActivity());
					
					AgavePrefs.setButtonOnText(nodeKey, buttonOnText.getText().toString(), getString(R.string.status_on), getActivity());
					AgavePrefs.setButtonOffText(nodeKey, buttonOffText.getText().toString(), getString(R.string.status_off), getActivity());
					
					updateUI();
					
				}
	        	
	        });
			
		    // First fill of the views. It also sets nodeKey, which the purge call below needs.
		    updateUI();			   
		    
		    // Passes the freshly built nodeKey to AddressHistoryCleaner.
		    AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeKey);
		    
		} else {
			AgaveLogger.debug("FragmentVariable", "Node data missing");
		}
	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		if (AgavePrefs.getFirmwareVersion(getActivity()).startsWith("5")) {

            AgaveLogger.info("FragmentVariable", "onCreateOptionsMenu");

            inflater.inflate(R.menu.refresh_menu, menu);

		    if (FeatureAuthManager.getInstance(getActivity()).hasPremiumAccess(false, false)
		    		&& nodeType > 0 && AgaveApplication.getInstance().token != null 
		    		&& !AgaveApplication.getInstance().token.equals("portal")) {

		        menu.add(0, R.id.isy_variable_save, 0, "Edit")
		        	.setIcon(R.drawable.ic_precision_36dp)
		        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		    }
			
		}
				 
		super.onCreateOptionsMenu(menu,inflater );
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (AgavePrefs.getFirmwareVersion(getActivity()).startsWith("5")) {

			if (item.getItemId() == R.id.isy_variable_save) {

                // Callback chain for the editor dialog. A non-null response is parsed as the new
                // precision, and the variable is updated inside a list of all stored variables of
                // its type. That list is uploaded, and once the upload reports a message, the
                // values for this type and id are synced again before updateUI reloads the screen.
                // A null response ends the chain with no change, and a non-numeric response throws
                // from parseInt.
                SoapClient.ResponseCallback callback = new SoapClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {

                        IsyVariableList variableList = new IsyVariableList(variableDatabase.getVariables("var_type = " + nodeType));

                        if (response != null) {

                            variable.setPrecision(Integer.parseInt(response));

                            variableList.updateVariable(variable);
                            variableList.upload(new MessageListener() {

                                @Override
                                public void onMessage(String message) {

                                    String[] sKeys = nodeKey.split("_");

                                    DataSync.syncVariableValues(getActivity(),
                                            Integer.parseInt(sKeys[0]),
                                            Integer.parseInt(sKeys[1]),
                                            AgaveApplication.getInstance().token,
                                            new TaskListener() {

                                                @Override
                                                public void onSuccess() {
                                                    // The fragment may be detached by the time the sync
                                                    // finishes; updateUI has its own null check.
                                                    if (getActivity() != null) {
                                                        Toast.makeText(getActivity(), "Variable Updated", Toast.LENGTH_SHORT).show();
                                                    }
                                                    updateUI();
                                                }

                                                @Override
                                                public void onFailure() {}

                                            });

                                }

                            });

                        }
                    }
                };

                DialogHelper.showVariableEditor(getActivity(), variable, callback);

			}
			
		}
		
	    return super.onOptionsItemSelected(item);
	    
	}
	
	/**
	 * Rebuilds the screen from the database. It needs an attached activity and a parsed nodeId,
	 * reloads the variable, then fills the name hint, icon, slider, status, address, values,
	 * favorite state and the style-specific controls.
	 */
	private void updateUI() {

        AgaveLogger.debug("FragmentVariable", "updateUI");

		if (getActivity() != null) {
			
			if (nodeId > 0) {

				variable = new IsyVariable(variableDatabase.getVariable(variableDatabase.getVariableId(nodeId, nodeType)), getActivity());

				FileTools.findTextInputLayout(customNameText).setHint(variable.getName());
		        
		        // Only an alias is written into the name field; when none is set the field is left
		        // as it is and the hint shows the name.
		        if (!variable.getAliasOrName().equals(variable.getName())) {
			    	customNameText.setText(variable.getAliasOrName());
			    }
		        
		        // nodeKey must be set before the writes below, because the slider watchers
		        // triggered by setText read it.
		        nodeKey = nodeType + "_" + nodeId;

				nodeImage.setImageResource(iconResolver.getIconForSpecialCode(nodeKey, 9997));
		        
		        updateSlider();
		        statusText.setText(String.format("%." + variable.getPrecision() + "f", variable.getScaledValue()));
		        // Turns the type prefix into a label: "1_12" shows as "int  12" and "2_12" as
		        // "state  12".
		        addressText.setText(nodeKey.replace("1_", "int  ").replace("2_", "state  "));

		        // In standard style these setText calls also reach the value watchers, but they
		        // write the same formatted strings the watchers compare against, so no save is
		        // scheduled.
		        initValueInput.setText(String.format("%." + variable.getPrecision() +"f", variable.getScaledBaseValue()));	        
		        currentValueInput.setText(String.format("%." + variable.getPrecision() +"f", variable.getScaledValue()));	        
		        // Slider bounds are stored raw and shown scaled with the variable's precision;
		        // missing bounds read as 0 and 100 here.
		        sliderMinInput.setText(String.format("%." + variable.getPrecision() +"f", variable.toScaled(AgavePrefs.getSliderMin(nodeKey, 0, getActivity()))));	        
		        sliderMaxInput.setText(String.format("%." + variable.getPrecision() +"f", variable.toScaled(AgavePrefs.getSliderMax(nodeKey, 100, getActivity()))));
		        
		        if (favoriteStore.getFavoriteByAddress(nodeKey) != null) {
		        	favoriteCheck.setChecked(true);
		        } else {
		        	favoriteCheck.setChecked(false);
		        }
		        
		        // 0 = standard, 1 = toggle, 2 = slider
		        switch (AgavePrefs.getVariableStyle(nodeKey, 0, getActivity())) {
		        
			        // Standard style: both value fields are editable with their watchers attached,
			        // so typing schedules a debounced write.
			        case 0:
			        	
			        	standardRadio.setChecked(true);
			        	currentValueInput.addTextChangedListener(currentValueWatcher);
			        	initValueInput.addTextChangedListener(initValueWatcher);			        	
			        	currentValueInput.setEnabled(true);
			        	initValueInput.setEnabled(true);
			        	
			        	optionsButton.setVisibility(View.GONE);
                        // Each style branch clears updating, since the fields now hold fresh
                        // values.
                        updating = false;
                        break;
		        
			        // Toggle style: the value fields are read-only with watchers detached. The
			        // status shows the stored on text for any value above zero and the off text
			        // otherwise, and the on/off buttons use the stored labels.
			        case 1:
			        	
			        	optionsButton.setVisibility(View.VISIBLE);
			        	
				        toggleRadio.setChecked(true);		        	
				        currentValueInput.removeTextChangedListener(currentValueWatcher);
			        	initValueInput.removeTextChangedListener(initValueWatcher);			        	
			        	currentValueInput.setEnabled(false);
			        	initValueInput.setEnabled(false);    
			        	
			        	if (variable.getValue() > 0) {
			        		statusText.setText(AgavePrefs.getStatusOnText(nodeKey, getString(R.string.status_on), getActivity()));
						} else {
							statusText.setText(AgavePrefs.getStatusOffText(nodeKey, getString(R.string.status_off), getActivity()));
						}
	
				        onButton.setText(AgavePrefs.getButtonOnText(nodeKey, getString(R.string.status_on), getActivity()));			        
				        offButton.setText(AgavePrefs.getButtonOffText(nodeKey, getString(R.string.status_off), getActivity()));
                        updating = false;
                        break;

			        // Slider style: the value fields are read-only and the seek bar is the only
			        // input.
			        case 2:
			        	
				        sliderRadio.setChecked(true);		        	        	 
				        currentValueInput.removeTextChangedListener(currentValueWatcher);
			        	initValueInput.removeTextChangedListener(initValueWatcher);
			        	currentValueInput.setEnabled(false);
			        	initValueInput.setEnabled(false);
				        optionsButton.setVisibility(View.GONE);
                        updating = false;
                        break;
		        }

			}		  

		}
		
	}
	
	
	/**
	 * The seek bar range is max minus min, so stored bounds 10 and 50 give a range of 0 to 40.
	 * Progress is the variable's value minus the minimum, so value 25 sits at 15. Progress is set
	 * only when it disagrees with the value, which avoids a redundant onProgressChanged rewrite of
	 * the current value field.
	 */
	private void updateSlider() {
		
		seekBar.setMax(AgavePrefs.getSliderMax(nodeKey, Integer.parseInt(variable.toControllerFormat("100")), getActivity()) - AgavePrefs.getSliderMin(nodeKey, 0, getActivity()));
		
		if ((seekBar.getProgress() + AgavePrefs.getSliderMin(nodeKey, 0, getActivity())) != variable.getValue()) {
			seekBar.setProgress(variable.getValue() - AgavePrefs.getSliderMin(nodeKey, 0, getActivity()));
		}
		
	}

	@Override
	public void onClick(View v) {
		// Moving focus to focusBlock takes focus off whichever input held it.
		focusBlock.requestFocus();
	}
	
	/**
	 * Runs 1500 ms after the last edit of the init field. Valid text that differs from the stored
	 * init value resets the background, is converted to controller format and written to the
	 * controller, and updating is cleared when the call reports back. Text that matches clears
	 * updating at once, while invalid text clears it and marks the field with the red background.
	 */
	private final Runnable initValueSaver = new Runnable() {

		@Override
		public void run() {

			try {
				if (variable.isValidFormat(initValueInput.getText().toString(), false)) {

					if (!initValueInput.getText().toString().equals(String.valueOf(variable.getInitValue()))) {

						initValueInput.setBackgroundResource(R.drawable.section_light_bg);
						initValueInput.setPadding(paddingLeft, paddingTop,
								paddingRight,
								paddingBottom);

                        variable.setInitValue(Integer.parseInt(variable.toControllerFormat(initValueInput.getText().toString())));
						variable.initOnController(new ActionCallback() {

							@Override
							public void onFailure() {
								ButtonFeedback.getInstance(getActivity()).playPatternFeedback(initValueInput);
                                updating = false;
							}

							@Override
							public void onSuccess() {

								try {
									Toast.makeText(getActivity(), "Init Value Saved", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									if (AgaveApplication.getInstance().paused) {
										e.printStackTrace();
									}
								}
                                updating = false;
							}
						});

					} else {
						updating = false;
					}

				} else {

					AgaveLogger.info("FragmentVariable", "ERE");

                    updating = false;
					initValueInput.setBackgroundResource(R.drawable.flora_valve_red_bg);
					initValueInput.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

				}
			} catch (Exception e) {
				if (AgaveApplication.getInstance().paused) {
					e.printStackTrace();
				}
			}

		}

	};

	/**
	 * Same flow for the current value: valid changed text is converted to controller format, set
	 * on the variable and sent. updating is cleared on each reported outcome, invalid text marks
	 * the field red, and exceptions are swallowed, printed only while the application is paused.
	 */
	private final Runnable currentValueSaver = new Runnable() {

		@Override
		public void run() {

			try {
				if (variable.isValidFormat(currentValueInput.getText().toString(),
                        false)) {

					if (!currentValueInput.getText().toString().equals(String.valueOf(variable.getValue()))) {

						currentValueInput.setBackgroundResource(R.drawable.section_light_bg);
						currentValueInput.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

						variable.setValue(Integer.parseInt(variable.toControllerFormat(currentValueInput.getText().toString())));
						variable.setOnController(new ActionCallback() {

							@Override
							public void onFailure() {
								ButtonFeedback.getInstance(getActivity()).playPatternFeedback(initValueInput);
								updating = false;
							}

							@Override
							public void onSuccess() {

								try {
									Toast.makeText(getActivity(), "Current Value Saved", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									if (AgaveApplication.getInstance().paused) {
										e.printStackTrace();
									}
								}

								updating = false;
							}
						});

					} else {
						updating = false;
					}

				} else {

					updating = false;

					currentValueInput.setBackgroundResource(R.drawable.flora_valve_red_bg);
					currentValueInput.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

				}
			} catch (Exception e) {
				if (AgaveApplication.getInstance().paused) {
					e.printStackTrace();
				}
			}

		}

	};
	
	/**
	 * Attached only in standard style. An empty field, or text equal to the variable's formatted
	 * scaled value, does nothing. Otherwise it sets updating and restarts a 1500 ms countdown, so
	 * typing "12.5" as four keystrokes produces a single write.
	 */
	private final TextWatcher currentValueWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			try {
				
				if (!s.toString().equals("")) {								
					if (!String.format("%." + variable.getPrecision() + "f", variable.getScaledValue()).equals(s.toString())) {								
						uiHandler.removeCallbacks(currentValueSaver);

                        updating = true;
						uiHandler.postDelayed(currentValueSaver, 1500);
					}				
				}
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
					
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
		
	};
	
	/**
	 * Same debounce for the init field, compared against the scaled base value.
	 */
	private final TextWatcher initValueWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			try {
				
				if (!s.toString().equals("")) {								
					if (!String.format("%." + variable.getPrecision() + "f", variable.getScaledBaseValue()).equals(s.toString())) {
						uiHandler.removeCallbacks(initValueSaver);

                        updating = true;
						uiHandler.postDelayed(initValueSaver, 1500);
					}				
				}
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
					
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
		
	};

    @Override
    public void refresh() {
        if (!updating) {
            updateUI();
        } else {
            AgaveLogger.debug("FragmentVariable", "ELSE");
        }
    }

}
