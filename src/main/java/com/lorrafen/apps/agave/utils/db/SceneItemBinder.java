/*
 * Binds a scene (SwitchScene) into a list row in one of two modes chosen when the binder is built:
 * favourite rows or plain scene rows. bindScene inflates the matching layout into the container,
 * wraps the NodeViewHolder in a SceneItemHolder, sets the name and icon, and opens DetailsActivity
 * for the scene's address when clicked. In favourites mode only the icon is clickable and a status
 * label is shown, with per-scene on and off wording. In both modes an on/off toggle sends turn-on
 * or turn-off commands and flips back if a command fails.
 */
package com.lorrafen.apps.agave.utils.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.GroupStatus;
import com.lorrafen.apps.agave.objects.SwitchScene;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.viewholder.SceneItemHolder;

public class SceneItemBinder {
	
	private final SceneDataSource repository;
    private final IconMapper iconProvider;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * True selects the favourite layout, icon-only clicks and the status label; false selects the
     * plain layout, whole-row clicks, a blank icon background and the item background.
     */
    private final boolean showFavorites;
    
	public SceneItemBinder(Context context, boolean showFavorites){
		this.context = context;
        this.repository = new SceneDataSource(this.context);
        this.inflater = LayoutInflater.from(this.context);
        this.iconProvider = new IconMapper(this.context);
        this.showFavorites = showFavorites;
	}
	
	/**
	 * Adds the new row layout at index 0 of the container on every call, then fills it from the
	 * scene.
	 */
	public void bindScene(ViewGroup flipper, NodeViewHolder holder, final SwitchScene node){
		View view;
		if(this.showFavorites) view = inflater.inflate(R.layout.item_favorite_scene, flipper, false);	
		else view = inflater.inflate(R.layout.item_scene, flipper, false);
        flipper.addView(view, 0);
        
        final SceneItemHolder viewHolder = new SceneItemHolder(holder);
        
        viewHolder.name.setText(node.getName());
        // The icon is chosen from the scene address with a fixed second argument of 0.
        viewHolder.image.setImageResource(this.iconProvider.getIconForSpecialCode(node.getAddress(), 0));
        
        if(showFavorites) {
        	viewHolder.image.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.image);
					
				    Intent intent = new Intent(context, DetailsActivity.class);
					intent.putExtra("Node", node.getAddress());
					
					// On Lollipop and later the icon is the shared element, named nodeImageTrans,
					// and the status and navigation bar backgrounds are shared as well; the
					// context must be an Activity for these casts.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
						Pair<View, String> imagePair = Pair.create((View)viewHolder.image, "nodeImageTrans");
                   	 	Pair<View, String> statusPair = Pair.create((View)((Activity) context).findViewById(android.R.id.statusBarBackground), "android:status:background");
                   	 	Pair<View, String> navPair = Pair.create((View)((Activity) context).findViewById(android.R.id.navigationBarBackground), "android:navigation:background");
                   	 	
                   	 	ActivityOptionsCompat activityOptions = null;
                   	 	
                   	 	// If the options with the bar pairs throw, they are rebuilt with the icon
                   	 	// alone, so DetailsActivity still opens.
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
        } else {
        	viewHolder.image.setBackgroundResource(R.drawable.icon_blank);
        	// In plain mode the whole row opens the details screen, while the transition still
        	// uses the icon as its shared view.
        	viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.image);
					
        			Intent intent = new Intent(context, DetailsActivity.class);
        			intent.putExtra("Node", node.getAddress());

        			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
            			Pair<View, String> imagePair = Pair.create((View)viewHolder.image, "nodeImageTrans");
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
        
        if(showFavorites) {
        	
        	String status = GroupStatus.getStatusText(node, context);
    		// When the computed status matches the standard on or off string, AgavePrefs supplies
    		// that scene's own label, with the standard string as its default; any other status
    		// text is shown unchanged.
    		if(status.equals(context.getString(R.string.status_on)))
        		viewHolder.status.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
    		else if(status.equals(context.getString(R.string.status_off)))
        		viewHolder.status.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
    		else
    			viewHolder.status.setText(status);
        }
		
		// The toggle is on for every status except the exact off string, so an unknown or partial
		// status also shows as on.
		viewHolder.onOff.setChecked(!GroupStatus.getStatusText(node, context).equals(context.getString(R.string.status_off)));
		viewHolder.onOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// isPressed separates user taps from setChecked calls made in code, such as the
				// rollbacks in the failure callbacks, so a rollback sends no further command.
				if(buttonView.isPressed()) ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.onOff);
				
				if(buttonView.isPressed() && isChecked){
					
					// Success leaves the toggle as the user set it; failure plays the pattern
					// feedback and unchecks it again.
					node.turnOn(new ActionCallback(){
		
						@Override
						public void onSuccess() {
						}
		
						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(context).playPatternFeedback(viewHolder.onOff);
							viewHolder.onOff.setChecked(false);
						}
	        				
	        		});
					
				} else if(buttonView.isPressed() && !isChecked) {
					
					// A failed turn-off re-checks the toggle so it matches the scene's unchanged
					// state.
					node.turnOff(new ActionCallback(){
		
						@Override
						public void onSuccess() {
						}
		
						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(context).playPatternFeedback(viewHolder.onOff);
							viewHolder.onOff.setChecked(true);
						}
	        				
	        		});
				}
			}
		});
		
    	// Only plain rows get the item background, set on the holder's own item view.
    	if(!showFavorites){
    		holder.itemView.setBackgroundResource(R.drawable.item_bg);
    	}
	}

}
