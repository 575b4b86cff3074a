/*
 * Shows backup file names in a list or spinner as readable dates. Both getView and getDropDownView
 * go through createRowView. That method parses a timestamp out of the file name with a pattern
 * chosen by the file extension, then reformats it for display. Names that do not match the pattern
 * are shown unchanged.
 */
package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupListAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final List<String> backupNames;
	private final int layoutResId;

	public BackupListAdapter(Context context, int layoutResourceId,
			List<String> objects) {
		super(context, layoutResourceId, objects);
		layoutResId = layoutResourceId;
		this.context = context;
		backupNames = objects;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    return createRowView(position , convertView, parent);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return createRowView(position , convertView, parent);
	}

	/**
	 * A new row is inflated on every call and convertView is ignored, so rows are never recycled.
	 */
	private View createRowView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(layoutResId, parent, false);
		TextView labelView = rowView.findViewById(R.id.textView);
		try {
			Date backupDate;
			SimpleDateFormat formatter ;
			
			// A name ending in "dat" is parsed with the .dat pattern and any other name with the
			// .a_agv pattern. Both patterns need the exact literal prefix and the MM_dd_yy-HHmmss
			// stamp.
			if (backupNames.get(position).endsWith("dat")){
				formatter = new SimpleDateFormat("'agave_backup'_MM_dd_yy-HHmmss'.dat'", Locale.getDefault());
			} else {
				formatter = new SimpleDateFormat("'agave_backup'_MM_dd_yy-HHmmss'.a_agv'", Locale.getDefault());
			}
			backupDate = formatter.parse(backupNames.get(position));
			SimpleDateFormat backupDateFormatter = new SimpleDateFormat (
		       "EEE, MMM d, yyyy 'at' h:mm:ss a", Locale.getDefault());
			String dateName = backupDateFormatter.format(backupDate);
			labelView.setText(dateName);
		} catch (IndexOutOfBoundsException ex){
		    labelView.setText("NA");
		} catch (ParseException e) {
		    labelView.setText(backupNames.get(position));
			e.printStackTrace();
		}

		return rowView;

	}

	@Override
	public int getCount() {
		// The count comes from the list given to the constructor, so it follows any later changes
		// made to that same list.
		return backupNames.size();
	}
}
