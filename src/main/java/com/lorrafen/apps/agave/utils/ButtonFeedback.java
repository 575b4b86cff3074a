package com.lorrafen.apps.agave.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.SoundEffectConstants;
import android.view.View;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;

/**
 * Singleton that gives haptic feedback, or a click sound when there is no vibrator. It is gated by
 * the button feedback preference, which is on when unset.
 */
public class ButtonFeedback {

	private static ButtonFeedback instance;
	
	private final Context context;
	private final Vibrator vibrator;
	private final SharedPreferences prefs;
	private final Handler handler;
	
    private final long clickDuration = 50;
    private final long tickDuration = 10;
    private final long soundDelay = 200;
    /**
     * Alternating off/on times in ms: wait 500, buzz 100, pause 50, buzz 100.
     */
    private final long[] pattern = {500, 100, 50, 100};
    
    private ButtonFeedback(Context context){
    	this.context = context;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Bound to the main looper so the delayed second click runs on the UI thread, whichever
		// thread made the call.
		handler = new Handler(Looper.getMainLooper());
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }
    
    public static ButtonFeedback getInstance(Context context) {
        if (instance == null) instance = new ButtonFeedback(context);
        return instance;
    }
    
    public void playClickFeedback(final View view){
    	try{
		    // check if button feedback is active
		    if (prefs.getBoolean(context.getString(R.string.pref_button_feedback_key), true)) {
		    	// first try the vibrator
		        if (vibrator.hasVibrator()) vibrator.vibrate(clickDuration);
		        // try to play a click sound if there is no vibrator
		        else if (view.isSoundEffectsEnabled()) view.playSoundEffect(SoundEffectConstants.CLICK);
		        // temporarily enable sound effect and play click sound
		        else {
		            // playSoundEffect is silent while the view's sound effects are off, so they
		            // are enabled just for this click and then restored.
		            view.setSoundEffectsEnabled(true);
		            view.playSoundEffect(SoundEffectConstants.CLICK);
		            view.setSoundEffectsEnabled(false);
		        }
		    }
    	}catch(NullPointerException e){
    		// A null vibrator or view ends up here. Feedback is skipped, and the trace is printed
    		// only while the app is paused.
    		if (AgaveApplication.getInstance().paused){
    			e.printStackTrace();
    		}
    	}
    }
    
    public void playTickFeedback(final View view){
    	try{
		    // check if button feedback is active
		    if (prefs.getBoolean(context.getString(R.string.pref_button_feedback_key), true)) {
		        // first try the vibrator
		        if (vibrator.hasVibrator()) vibrator.vibrate(tickDuration);
		        // try to play a click sound if there is no vibrator
		        else if (view.isSoundEffectsEnabled()) view.playSoundEffect(SoundEffectConstants.CLICK);
		        // temporarily enable sound effect and play click sound
		        else {
		            view.setSoundEffectsEnabled(true);
		            view.playSoundEffect(SoundEffectConstants.CLICK);
		            view.setSoundEffectsEnabled(false);
		        }
		    }
    	}catch(NullPointerException e){
    		if (AgaveApplication.getInstance().paused){
    			e.printStackTrace();
    		}
    	}
    }
    
    public void playPatternFeedback(final View view){
    	try{
		    // check if button feedback is active
		    if (prefs.getBoolean(context.getString(R.string.pref_button_feedback_key), true)) {
		        // first try the vibrator
		        if (vibrator.hasVibrator()) vibrator.vibrate(pattern, -1);
		        // try to play a click sound if there is no vibrator
		        else if (view.isSoundEffectsEnabled()) {
		        	view.playSoundEffect(SoundEffectConstants.CLICK);
		        	// Two clicks 200 ms apart stand in for the two buzzes of the pattern.
		        	handler.postDelayed(new Runnable() {
		                    public void run() { 
		                    	view.playSoundEffect(SoundEffectConstants.CLICK); 
		                    }
		                }, soundDelay);
		        }
		        else {
		            view.setSoundEffectsEnabled(true);
		            view.playSoundEffect(SoundEffectConstants.CLICK);
		            handler.postDelayed(new Runnable() {
	                    public void run() { 
	                    	view.playSoundEffect(SoundEffectConstants.CLICK);
	                    	// Sound effects are switched off only after the delayed click;
	                    	// switching them off earlier would make that click silent.
	                    	view.setSoundEffectsEnabled(false);
	                    }
	                }, soundDelay); 
		        }
		    }
    	}catch(NullPointerException e){
    		if (AgaveApplication.getInstance().paused){
    			e.printStackTrace();
    		}
    	}
    }

}
