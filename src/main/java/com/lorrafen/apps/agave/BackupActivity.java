/*
 * Lets the user create, restore, delete and share backup files kept in an Agave_Backup folder on
 * external storage, and imports backup files that other apps hand to it. Button handlers confirm
 * through dialogs built on a shared custom-title layout, then start BackupExportTask or
 * BackupRestoreTask, whose BackupListener callbacks report back and are posted to the UI thread.
 * The spinner, filled by refreshBackupList from the folder listing, holds the shared selection
 * that restore, delete and share all read. Storage permission is checked in onResume and requested
 * through VerifyPermissionsTask, whose callback then runs the guarded action; incoming VIEW or
 * SEND intents are copied into the folder by handleIntent.
 */
package com.lorrafen.apps.agave;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.OpenableColumns;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrafen.apps.agave.adapters.BackupListAdapter;
import com.lorrafen.apps.agave.backup.BackupExportTask;
import com.lorrafen.apps.agave.backup.BackupListener;
import com.lorrafen.apps.agave.backup.BackupRestoreTask;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.lib.callback.MessageListener;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupActivity extends MainActivity implements EasyPermissions.PermissionCallbacks {

	private TextView saveBackupButton;
	private TextView restoreBackupButton;
	private TextView deleteBackupButton;
	private TextView enableBackupButton;
	private TextView driveBackupsButton;
	private Spinner backupSpinner;
	private ProgressDialog progressDialog;

	/**
	 * Holds the spinner's file names; once created, refreshBackupList clears and refills this same
	 * list instead of replacing it.
	 */
	private List<String> backupFiles;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentLayout(R.layout.activity_backup);
        
        restoreBackupButton = findViewById(R.id.btn_restore_backup);
        saveBackupButton = findViewById(R.id.btn_save_backup);
        deleteBackupButton = findViewById(R.id.btn_delete_backup);
        enableBackupButton = findViewById(R.id.btn_enable_backup);
        driveBackupsButton = findViewById(R.id.btn_drive_backups);
        backupSpinner = findViewById(R.id.backup_spinner);
        
        restoreBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens when the spinner has no selection, for example when the backup
				// folder is empty or missing.
				if (backupSpinner.getSelectedItem() != null) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackupActivity.this);

					SimpleDateFormat sdfa = new SimpleDateFormat("'agave_backup'_MM_dd_yy-HHmmss'.dat'", Locale.getDefault());
					SimpleDateFormat sdfb = new SimpleDateFormat("'agave_backup'_MM_dd_yy-HHmmss'.a_agv'", Locale.getDefault());
					try {
						Date itemDate;
						// The extension picks which of the two filename patterns to parse with,
						// and the quoted parts must match literally, so a renamed file raises
						// ParseException and the raw name is shown instead of the formatted date.
						if (((String)backupSpinner.getSelectedItem()).endsWith("dat")) {
							itemDate = sdfa.parse((String)backupSpinner.getSelectedItem());
						} else {
							itemDate = sdfb.parse((String)backupSpinner.getSelectedItem());
						}
						SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy 'at' h:mm:ss a", Locale.getDefault());
						alertDialogBuilder.setMessage(String.format(getString(R.string.dialog_restore_backup_msg), sdf.format(itemDate)));
					} catch (ParseException e) {
						e.printStackTrace();
						alertDialogBuilder.setMessage(String.format(getString(R.string.dialog_restore_backup_msg), backupSpinner.getSelectedItem()));
					}
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setIcon(R.drawable.icon_default_agave);
					

					LayoutInflater inflater = getLayoutInflater();
					View dialogLayout = inflater.inflate(R.layout.alert_dialog_title, null);
					TextView dialogTitle = dialogLayout.findViewById(R.id.dialog_title_text);
					dialogTitle.setText(R.string.dialog_restore_backup);
					alertDialogBuilder.setCustomTitle(dialogLayout);

					alertDialogBuilder.setPositiveButton(R.string.action_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The button stays disabled until the permission task's
									// callback runs on the UI thread; it is re-enabled right after
									// restoreBackup starts the task, not when the restore
									// finishes.
									restoreBackupButton.setEnabled(false);
									new VerifyPermissionsTask(new MessageListener() {
										@Override
										public void onMessage(String id) {
											progressDialog.show();
											restoreBackup();
											restoreBackupButton.setEnabled(true);
										}
									}, false).execute();
									dialog.dismiss();
								}
							})
							.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					alertDialogBuilder.show();
				}
			}
		});
        
        saveBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so repeated taps cannot start a second export; createBackup re-enables
				// it on both success and error.
				saveBackupButton.setEnabled(false);
				createBackup();
			}
		});
        
        deleteBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backupSpinner.getSelectedItem() != null) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackupActivity.this);

					alertDialogBuilder.setMessage(String.format(getString(R.string.dialog_delete_backup_msg), backupSpinner.getSelectedItem()));
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setIcon(R.drawable.icon_default_agave);

					LayoutInflater inflater = getLayoutInflater();
					View dialogLayout = inflater.inflate(R.layout.alert_dialog_title, null);
					TextView dialogTitle = dialogLayout.findViewById(R.id.dialog_title_text);
					dialogTitle.setText(R.string.dialog_delete_backup);
					alertDialogBuilder.setCustomTitle(dialogLayout);

					alertDialogBuilder.setPositiveButton(R.string.action_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The path is rebuilt from the spinner's selection at confirm
									// time; the result of delete is ignored and refreshBackupList
									// repopulates the spinner either way.
									new File(Environment.getExternalStorageDirectory() + File.separator + "Agave_Backup" + File.separator + backupSpinner.getSelectedItem()).delete();
									refreshBackupList();
									dialog.dismiss();
								}
							})
							.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					alertDialogBuilder.show();
				}
			}
		});
        
        driveBackupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Runs only when the spinner holds at least one file.
				if (backupSpinner.getCount() >= 1) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackupActivity.this);

					String msg = "";

					SimpleDateFormat sdfa = new SimpleDateFormat("'agave_backup'_MM_dd_yy-HHmmss'.dat'", Locale.getDefault());
					SimpleDateFormat sdfb = new SimpleDateFormat("'agave_backup'_MM_dd_yy-HHmmss'.a_agv'", Locale.getDefault());
					try {
						Date itemDate;
						if (((String) backupSpinner.getSelectedItem()).endsWith("dat")) {
							itemDate = sdfa.parse((String) backupSpinner.getSelectedItem());
						} else {
							itemDate = sdfb.parse((String) backupSpinner.getSelectedItem());
						}
						SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy 'at' h:mm:ss a", Locale.getDefault());
						msg = sdf.format(itemDate);
					} catch (ParseException e) {
						e.printStackTrace();
						msg = (String) backupSpinner.getSelectedItem();
					}

					// The template takes two arguments, the formatted date or raw name and the
					// disclaimer text, and the result is rendered as HTML.
					alertDialogBuilder.setMessage(Html.fromHtml(String.format(getString(R.string.dialog_share_backup_msg), msg, getString(R.string.sharing_disclaimer))));
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setIcon(R.drawable.icon_default_agave);


					LayoutInflater inflater = getLayoutInflater();
					View dialogLayout = inflater.inflate(R.layout.alert_dialog_title, null);
					TextView dialogTitle = dialogLayout.findViewById(R.id.dialog_title_text);
					dialogTitle.setText(R.string.dialog_share_backup);
					alertDialogBuilder.setCustomTitle(dialogLayout);

					alertDialogBuilder.setPositiveButton(R.string.action_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent sharingIntent = new Intent();
									sharingIntent.setAction(Intent.ACTION_SEND);
									// Shares a file URI pointing into the backup folder, typed
									// application/zip, through a system chooser.
									sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri
											.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "Agave_Backup" + File.separator + backupSpinner.getSelectedItem())));
									sharingIntent.setType("application/zip");
									startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_backup_with)));
									dialog.dismiss();
								}
							})
							.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					alertDialogBuilder.show();
				}
            }
        });

        // Created once here and reused: restore shows it from the permission callback,
        // createBackup shows it directly, and both task listeners dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.backing_up_data));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Without the storage permission every file action is disabled and the enable button is
		// shown; because this runs on each resume, a permission granted meanwhile takes effect
		// when the activity comes back.
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			saveBackupButton.setEnabled(false);
			restoreBackupButton.setEnabled(false);
			deleteBackupButton.setEnabled(false);
			driveBackupsButton.setEnabled(false);
			enableBackupButton.setVisibility(View.VISIBLE);
			enableBackupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new VerifyPermissionsTask(new MessageListener() {
						@Override
						public void onMessage(String id) {
							EasyPermissions.hasPermissions(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
					}, false).execute();
				}
			});
		} else {
			saveBackupButton.setEnabled(true);
			restoreBackupButton.setEnabled(true);
			deleteBackupButton.setEnabled(true);
			driveBackupsButton.setEnabled(true);
			enableBackupButton.setVisibility(View.GONE);
		}

		// An extra named backup equal to 1 turns off the drawer indicator and clears the
		// home-as-up icon on the toolbar.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String back = extras.getString("backup");
			if (back != null) {
				if (back.equals("1")) {
					DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
					Toolbar toolbar = findViewById(R.id.toolbar);

					ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
					mDrawerToggle.setDrawerIndicatorEnabled(false);

					getSupportActionBar().setHomeAsUpIndicator((Drawable) null);
				}
			}
		}

		// getIntent returns the same intent on every resume, which is why handleIntent clears the
		// action after a successful import.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		AgaveLogger.debug("BackupActivity", "HERE " + action);
		AgaveLogger.debug("BackupActivity", "HERE " + type);

		// Only VIEW and SEND intents typed zip or octet-stream are imported; VIEW carries the file
		// in getData and SEND in EXTRA_STREAM, and the boolean passed to handleIntent selects
		// which.
		if (Intent.ACTION_VIEW.equals(action)) {
			if (("application/zip".equals(type)) || ("application/octet-stream".equals(type))) {
				new VerifyPermissionsTask(new MessageListener() {
					@Override
					public void onMessage(String id) {
						handleIntent(intent, false);
					}
				}, true).execute();
			}
		} else if (Intent.ACTION_SEND.equals(action)) {
			if (("application/zip".equals(type)) || ("application/octet-stream".equals(type))) {
				new VerifyPermissionsTask(new MessageListener() {
					@Override
					public void onMessage(String id) {
						handleIntent(intent, true);
					}
				}, true).execute();
			}
		} else {
			AgaveLogger.debug("BackupActivity", "ELSE ELSE");
		}

		// Runs on every resume; an import started above refreshes again when its confirmation
		// dialog is accepted.
		refreshBackupList();
	}

	/**
	 * Copies an incoming backup into the backup folder under a cleaned name, then shows the
	 * restore dialog. It returns without copying for schemes other than file and content, for a
	 * missing name, for a name without a dot, or for an extension other than .dat or .a_agv.
	 */
	private void handleIntent(Intent intent, boolean isSend) {
		AgaveLogger.debug("BackupActivity", "handleShareBackup");

		Uri uri;

		if (isSend) {
			uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		} else {
			uri = intent.getData();
		}

		AgaveLogger.debug("BackupActivity", "handle");

		String scheme = uri.getScheme();
		String fileName = null;
		String filePath = null;

		InputStream input = null;
		OutputStream output = null;

		try {
			if (scheme.equals("file")) {
				AgaveLogger.debug("BackupActivity", "file");
				AgaveLogger.debug("BackupActivity", uri.getPath());

				// For file URIs the last path segment is the name; an empty path leaves fileName
				// null and the method returns below.
				List<String> pathSegments = uri.getPathSegments();
				int index = pathSegments.size();
				if (index > 0) {
					fileName = pathSegments.get(pathSegments.size() - 1);
				}

			} else if (scheme.equals("content")) {
				AgaveLogger.debug("BackupActivity", "content");

				// For content URIs the provider's display name is used; the column index is
				// checked because a provider may not supply that column.
				Cursor returnCursor = getContentResolver().query(
						uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
				returnCursor.moveToFirst();

				int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex >= 0) {
					fileName = returnCursor.getString(nameIndex);
				}
			} else {
				return;
			}

			if (fileName == null) {
				return;
			}

			// Keeps only the final path element, dropping any directory parts the name carries.
			fileName = new File(fileName).getName();

			// lastIndexOf means only the final extension counts: backup.tar.dat gives namePart
			// backup.tar and extPart .dat.
			int dot = fileName.lastIndexOf(".");
			if (dot == -1) {
				return;
			}

			// strip a leading numeric prefix ("123_") from the file name
			String safeFileName = null;

			String namePart = fileName.substring(0, dot);
			String extPart = fileName.substring(dot);

			if (!(extPart.equals(".dat") || extPart.equals(".a_agv"))) {
				return;
			}

			// The anchored pattern removes one leading run of digits plus its underscore:
			// 123_agave_backup.dat becomes agave_backup.dat, while 12_34_x.dat becomes 34_x.dat.
			safeFileName = fileName.replaceAll("^\\d+_", "");

			// If the folder cannot be created, opening the output stream below throws and the
			// catch block cleans up.
			File dataDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Agave_Backup" + File.separator);
			if (!dataDir.exists()) {
				dataDir.mkdirs();
			}

			File targetFile = new File(dataDir, safeFileName);
			// Copying proceeds only if the canonical parent of the target is the canonical backup
			// folder itself, so the file lands directly inside that folder.
			File targetParent = targetFile.getCanonicalFile().getParentFile();
			if (targetParent == null || !targetParent.equals(dataDir.getCanonicalFile())) {
				return;
			}

			// filePath is set before any stream opens, so from here on a failure makes the catch
			// block delete the partial target.
			filePath = dataDir.getAbsolutePath() + File.separator + safeFileName;

			input = getContentResolver().openInputStream(uri);
			output = new FileOutputStream(filePath);

			byte[] buffer = new byte[4096];
			int read;
			// Copies in 4096-byte chunks until read reports end of stream; FileOutputStream
			// truncates, so an existing file of the same name is overwritten.
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}
			output.close();
			input.close();

			// Clearing the action stops the next onResume from importing the same file again.
			intent.setAction(null);
			showShareRestoreDialog(safeFileName);

		} catch (Exception e) {
			// Each stream is closed in its own try so one failing close does not skip the other or
			// the delete of the partial file.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			if (filePath != null) {
				new File(filePath).delete();
			}

			e.printStackTrace();
		}
	}

	/**
	 * Confirms an imported file, showing its parsed date when the name matches the backup pattern;
	 * the single button refreshes the spinner so the new file appears. The pattern is chosen by
	 * whether the name contains dat anywhere, not by its ending.
	 */
	private void showShareRestoreDialog(String shareFile) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackupActivity.this);

		SimpleDateFormat sdfa;
		if (shareFile.contains("dat")) {
			sdfa = new SimpleDateFormat("'agave_backup'_MM_dd_yy-HHmmss'.dat'", Locale.getDefault());
		} else {
			sdfa = new SimpleDateFormat("'agave_backup'_MM_dd_yy-HHmmss'.a_agv'", Locale.getDefault());
		}

		try {
			Date itemDate;
			itemDate = sdfa.parse(shareFile);
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy 'at' h:mm:ss a", Locale.getDefault());
			alertDialogBuilder.setMessage(String.format(getString(R.string.dialog_restore_media_share), sdf.format(itemDate)));
		} catch (ParseException e) {
			e.printStackTrace();
			alertDialogBuilder.setMessage(String.format(getString(R.string.dialog_restore_media_share), shareFile));
		}
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setIcon(R.drawable.icon_default_agave);

		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.alert_dialog_title, null);
		TextView dialogTitle = dialogLayout.findViewById(R.id.dialog_title_text);
		dialogTitle.setText(R.string.dialog_restore_backup);
		alertDialogBuilder.setCustomTitle(dialogLayout);

		alertDialogBuilder.setPositiveButton(R.string.action_continue,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						refreshBackupList();
						dialog.dismiss();
					}
				});

		alertDialogBuilder.show();
	}

	/**
	 * Hands the spinner's current selection to BackupRestoreTask; both listener callbacks post
	 * their work to the UI thread before touching the progress dialog or showing anything.
	 */
	private void restoreBackup() {
		new BackupRestoreTask(this, new BackupListener() {

			@Override
			public void onError(final Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(getBaseContext(), "ERROR", Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			}

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackupActivity.this);

						alertDialogBuilder.setMessage(R.string.dialog_restore_backup_restart);
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setIcon(R.drawable.icon_default_agave);

						LayoutInflater inflater = getLayoutInflater();
						View dialogLayout = inflater.inflate(R.layout.alert_dialog_title, null);
						TextView dialogTitle = dialogLayout.findViewById(R.id.dialog_title_text);
						dialogTitle.setText(R.string.dialog_restore_backup);
						alertDialogBuilder.setCustomTitle(dialogLayout);

						alertDialogBuilder.setPositiveButton(R.string.action_continue,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// schedule HomeActivity one second ahead, then kill this process
										Intent mStartActivity = new Intent(getBaseContext(), HomeActivity.class);
										int mPendingIntentId = 0;
										// Request code 0 and flags 0; the PendingIntent is
										// registered with AlarmManager before the kill so the
										// system can launch HomeActivity in a new process once
										// this one is gone.
										PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), mPendingIntentId, mStartActivity,
												0);
										AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
										mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
										Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL);
										dialog.dismiss();
										finish();
									}
								});

						alertDialogBuilder.show();
					}
				});
			}
		}).execute((String)backupSpinner.getSelectedItem());
	}

	/**
	 * Shows the progress dialog, then starts BackupExportTask with no arguments; on success a
	 * confirmation dialog appears and its button refreshes the spinner so the new file is listed.
	 */
	private void createBackup() {
		progressDialog.show();
		new BackupExportTask(this, new BackupListener() {
			@Override
			public void onError(Exception e) {
				// Dismisses the progress dialog and re-enables the save button so another attempt
				// can be made.
				e.printStackTrace();
				progressDialog.dismiss();
				saveBackupButton.setEnabled(true);
			}
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackupActivity.this);

                        alertDialogBuilder.setMessage(R.string.dialog_create_backup_msg);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setIcon(R.drawable.icon_default_agave);

                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.alert_dialog_title, null);
                        TextView dialogTitle = dialogLayout.findViewById(R.id.dialog_title_text);
                        dialogTitle.setText(R.string.dialog_create_backup);
                        alertDialogBuilder.setCustomTitle(dialogLayout);

                        alertDialogBuilder.setPositiveButton(R.string.action_continue,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        refreshBackupList();
                                        dialog.dismiss();
                                    }
                                });

                        alertDialogBuilder.show();
                        // The save button and progress dialog are reset after the confirmation
                        // dialog is shown, on the UI thread.
                        saveBackupButton.setEnabled(true);
                        progressDialog.dismiss();
                    }
                });
			}
		}).execute();
		
	}
	
	/**
	 * Lists the backup folder only when FileTools reports storage permission; otherwise the
	 * spinner keeps its previous contents.
	 */
	private void refreshBackupList() {
		if (FileTools.hasStoragePermission(this, false)) {
			try {
				String path = Environment.getExternalStorageDirectory() + File.separator + "Agave_Backup" + File.separator;
				File dirFiles= new File(path);
				String[] files = dirFiles.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						// A name is rejected only when it contains zip and ends in neither dat nor
						// a_agv; every other entry is listed, including names with neither
						// extension.
						if ((name.endsWith("dat")) || (name.endsWith("a_agv")) || (!name.contains("zip"))) {
							return true;
						}
						return false;
					}
				});
				// list returns null when the folder is missing or unreadable, and then the spinner
				// is left unchanged.
				if (files != null) {
					// Sorting ascending and then inserting each name at index 0 reverses the
					// order: a, b, c end up as c, b, a.
					Arrays.sort(files);
					if (backupFiles != null) {
						backupFiles.clear();
					} else {
						backupFiles = new ArrayList<String>();
					}
					for (String string : files) {
						backupFiles.add(0, string);
					}
					// A fresh BackupListAdapter over the same list is set on each refresh, posted
					// through runOnUiThread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							backupSpinner.setAdapter(new BackupListAdapter(BackupActivity.this, R.layout.list_standard, backupFiles));
						}
					});
				}
			} catch (Exception e) {
				// Failures are swallowed; the stack trace is printed only while the application's
				// paused flag is set.
				if (AgaveApplication.getInstance().paused)
					e.printStackTrace();
			}
		}
	}

	/**
	 * Requests WRITE_EXTERNAL_STORAGE with request code 1004 when it is not yet held, showing the
	 * given rationale text; when it is already held nothing happens.
	 */
	private void verifyDrivePermissions(boolean connect) {
		AgaveLogger.debug("BackupActivity", "verifyDrivePermissions");

		if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			EasyPermissions.requestPermissions(this, "This app needs to access your SD card to save backup data.", 1004, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		AgaveLogger.debug("BackupActivity", "onActivityResult");

		// A result for request code 1004 with RESULT_OK runs the permission check again.
		if (requestCode == 1004 && resultCode == RESULT_OK) {
			verifyDrivePermissions(false);
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the answer to EasyPermissions, which dispatches to onPermissionsGranted or
		// onPermissionsDenied on this activity; both are empty here, so the answer itself changes
		// no state.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	protected void onDataChanged(String title) {
		// no-op
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) { }

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {}


	/**
	 * Runs the permission check off the main thread, then invokes the callback from onPostExecute
	 * on the UI thread with a null id. The callback fires once the request has been issued and
	 * does not wait for the user's answer, which arrives later through onRequestPermissionsResult.
	 */
	class VerifyPermissionsTask extends AsyncTask<Void, Void, Void> {
		final MessageListener callback;
		final boolean checkDrive;

		public VerifyPermissionsTask(MessageListener callback, boolean checkDrive) {
			this.callback = callback;
			this.checkDrive = checkDrive;
		}

		/**
		 * Called from doInBackground; checkDrive is passed straight to verifyDrivePermissions.
		 */
		protected Void verifyInBackground(Void... params) {
			verifyDrivePermissions(checkDrive);
			return null;
		}

		/**
		 * Called from onPostExecute; a null callback is allowed and simply skipped.
		 */
		protected void notifyFinished(Void result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onMessage(null);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return verifyInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyFinished(result);
		}
	}
}
