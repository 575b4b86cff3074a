/*
 * Fills list rows for favourite programs and program folders by inflating a layout into the
 * supplied container and wrapping the given NodeViewHolder in a program or folder holder. Both
 * bind methods show the node's label and colour-coded status, set an icon, and make the icon open
 * ProgramVars for that node id with a shared-element transition. Program rows also get a run
 * switch whose touch handler times each press through the lastTouchMillis field, which every row
 * bound by one binder shares. Folder rows instead query the data source for up to three children
 * and list them.
 */
package com.lorrafen.apps.agave.utils.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.ProgramVars;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.ProgramNode;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agave.viewholder.FavoriteFolderHolder;
import com.lorrafen.apps.agave.viewholder.FavoriteProgramHolder;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.lib.list.EntryList;

import java.util.Calendar;
import java.util.Stack;

public class FavoriteItemBinder {
	
	private final ProgramDataSource repository;
    private final IconMapper iconProvider;
    private final LayoutInflater inflater;
    private final Context context;
    
    /**
     * Time of the most recent ACTION_DOWN on any run switch bound by this instance, so a release
     * is always compared with the latest press from any row.
     */
    private long lastTouchMillis = (long) 0;
    /**
     * Longest gap in milliseconds between press and release that still counts as a tap: down at
     * 1000 and up at 1150 gives 150, which runs the program; up at 1300 gives 300, which does not.
     */
    private final int clickIntervalMs = 200;
	
	/**
	 * The same context feeds the data source, inflater and icon mapper, and the click handlers
	 * later cast it to Activity, so it must be an Activity.
	 */
	public FavoriteItemBinder(Context context){
		this.context = context;
        this.repository = new ProgramDataSource(this.context);
        this.inflater = LayoutInflater.from(this.context);
        this.iconProvider = new IconMapper(this.context);
	}
	
	/**
	 * Adds a new program layout at index 0 of the container on each call, then fills it from the
	 * node and wires the run switch and icon click.
	 */
	public void bindProgram(ViewGroup flipper, NodeViewHolder holder, final ProgramNode node) {
		View view;
		view = inflater.inflate(R.layout.item_favorite_program, flipper, false);
		flipper.addView(view, 0);
        
        final FavoriteProgramHolder favHolder = new FavoriteProgramHolder(holder);
        
        favHolder.name.setText(node.getDisplayLabel());

        // Only these four status strings change the status text; any other value leaves the view's
        // existing text and colour as they were.
        switch(node.getStatus()) {
        	case "true":
        		favHolder.status.setTextColor(ContextCompat.getColor(context, R.color.dark_green));
        		favHolder.status.setText(node.getStatus().toUpperCase());
        		break;
        	case "false":
        	case "unknown":
        	case "not_loaded":
        		favHolder.status.setTextColor(Color.RED);
        		favHolder.status.setText(node.getStatus().toUpperCase());
        		break;
        	}
        
        // An "idle" value is shown as just IDLE; any other value x shows as "RUNNING X".
        String status = "";
        if(!node.getRunning().equals("idle")) status = "RUNNING ";
        status += node.getRunning().toUpperCase();
        favHolder.details.setText(status);
           
        // Returning true on ACTION_DOWN is what makes the view keep receiving the rest of the
        // gesture, including the ACTION_UP that decides whether to run.
        favHolder.onOff.setOnTouchListener(new View.OnTouchListener() {
        	@Override
            public boolean onTouch(View v, MotionEvent event) { 
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	
                	// The switch is drawn as on for every release, and each branch below sets it
                	// back to off, either right away or when the run callback reports back.
                	favHolder.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
                	
                	// only a quick tap (released within the click interval) runs the program
                	if(Calendar.getInstance().getTimeInMillis() - lastTouchMillis < clickIntervalMs){
	        			
                		ButtonFeedback.getInstance(context).playClickFeedback(favHolder.onOff);
	        	        
                		// Both outcomes restore the off image; a failure also plays the pattern
                		// feedback and shows a toast.
                		node.run(new ActionCallback(){

							@Override
							public void onSuccess() {
								favHolder.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
							}
		
							@Override
							public void onFailure() {
									ButtonFeedback.getInstance(context).playPatternFeedback(favHolder.onOff);
									Toast.makeText(context, "Update Failure", Toast.LENGTH_LONG).show();
									favHolder.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
							}
	        				
	        			});
	        	        
                	} else {
                		// A slow press, or one released long after the shared timestamp was set,
                		// only resets the switch image.
                		favHolder.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
                	}
                	return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	// Records the press time that the next ACTION_UP on any switch from this
                	// binder is measured against.
                	lastTouchMillis = Calendar.getInstance().getTimeInMillis();
                	return true;
                }
                // Moves, cancels and other actions are not consumed.
                return false;
            } 
        });
        
	    favHolder.lastRunTime.setText(FileTools.formatTimestamp(node.getLastRunTime()));
	    
        // The icon is chosen from the node id plus a fixed second argument; folders use a
        // different one.
        favHolder.image.setImageResource(this.iconProvider.getIconForSpecialCode(node.getId(), 9998));
		
        favHolder.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
					// Replaces the application's navigation stack with an empty one before
					// ProgramVars starts.
					AgaveApplication.getInstance().navigationStack = new Stack<>();
            		
            		ButtonFeedback.getInstance(context).playClickFeedback(favHolder.image);
            		
            		Intent intent = new Intent(context, ProgramVars.class);
					intent.putExtra("Node", node.getId());
					
					// On Lollipop and later the icon is shared under the name nodeImageTrans,
					// together with the system status and navigation bar backgrounds.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && favHolder.image != null) {
						Pair<View, String> imagePair = Pair.create((View)favHolder.image, "nodeImageTrans");
		                Pair<View, String> statusPair = Pair.create((View)((Activity) context).findViewById(android.R.id.statusBarBackground), "android:status:background");
		                Pair<View, String> navPair = Pair.create((View)((Activity) context).findViewById(android.R.id.navigationBarBackground), "android:navigation:background");
		                
		                ActivityOptionsCompat activityOptions = null;
		                
		                // If building the options with the bar pairs throws, they are built again
		                // with the icon alone, so the activity still starts with the icon
		                // transition.
		                try {
		                	activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, imagePair, statusPair, navPair);
		                } catch (Exception e) {
		                	activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, imagePair);
		                }

						context.startActivity(intent, activityOptions.toBundle());
						
					} else {
						// Below Lollipop the options carry no shared views.
						ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context);
						context.startActivity(intent, activityOptions.toBundle());
					}
			}
		});
	}
	
	/**
	 * Works like bindProgram with the folder layout, but instead of a run switch it previews the
	 * folder's children in up to three detail rows.
	 */
	public void bindFolder(ViewGroup flipper, NodeViewHolder holder, final ProgramNode node) {
		
		View view;
		view = inflater.inflate(R.layout.item_favorite_program_folder, flipper, false);	
        flipper.addView(view, 0);
        
        final FavoriteFolderHolder folderHolder = new FavoriteFolderHolder(holder);
        
        folderHolder.name.setText(node.getDisplayLabel());
        
        switch(node.getStatus()) {
    	case "true":
    		folderHolder.status.setTextColor(ContextCompat.getColor(context, R.color.dark_green));
    		folderHolder.status.setText(node.getStatus().toUpperCase());
    		break;
    	case "false":
    	case "unknown":
    	case "not_loaded":
    		folderHolder.status.setTextColor(Color.RED);
    		folderHolder.status.setText(node.getStatus().toUpperCase());
    		break;
    	}
        
        // quotes are doubled so the id stays inside the SQL string literal
        EntryList<Rule> children = repository.listPrograms("parent_id = '"+String.valueOf(node.getId()).replace("'", "''")+"'");
        // A null or empty result shows the empty-folder text in the first row and blanks the other
        // two.
        if(children != null && children.size() > 0){
    		// The i <= 2 bound caps the preview at detailViews 0 to 2; with five children only the
    		// first three are shown, each prefixed F: for a folder or P: for a program.
    		for(int i = 0; i < children.size() && i <= 2; i++){
    			if(children.get(i).getFolder()){
    				folderHolder.detailViews[i].setText("F: "+children.get(i).getDisplayLabel());
    			} else {
    				folderHolder.detailViews[i].setText("P: "+children.get(i).getDisplayLabel());
    			}
    		}
    	} else {
    		folderHolder.detailViews[0].setText(R.string.empty_folder);
    		folderHolder.detailViews[1].setText("");
    		folderHolder.detailViews[2].setText("");
    	}      
	    
        folderHolder.image.setImageResource(this.iconProvider.getIconForSpecialCode(node.getId(), 9999));
		
        folderHolder.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
					AgaveApplication.getInstance().navigationStack = new Stack<>();
            		
            		ButtonFeedback.getInstance(context).playClickFeedback(folderHolder.image);
            		
            		Intent intent = new Intent(context, ProgramVars.class);
					intent.putExtra("Node", node.getId());
					
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && folderHolder.image != null) {
						Pair<View, String> imagePair = Pair.create((View)folderHolder.image, "nodeImageTrans");
		                Pair<View, String> statusPair = Pair.create((View)((Activity) context).findViewById(android.R.id.statusBarBackground), "android:status:background");
		                Pair<View, String> navPair = Pair.create((View)((Activity) context).findViewById(android.R.id.navigationBarBackground), "android:navigation:background");
		                
		                ActivityOptionsCompat activityOptions = null;
		                
		                try {
		                	activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, imagePair, statusPair, navPair);
		                } catch (Exception e) {
		                	activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, imagePair);
		                }

						context.startActivity(intent, activityOptions.toBundle());
						
					} else {
						ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context);
						context.startActivity(intent, activityOptions.toBundle());
					}
			}
		});
	}
}
