package com.pellerel.velodroidlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pellerel.velodroidlib.R;

import java.util.ArrayList;

public class ThemeUtils {
    /*
     * The 5 Application themes
     */
    public static final int THEME_PINK = 0;
    public static final int THEME_YELLOW = 1;
    public static final int THEME_GREEN = 2;
    public static final int THEME_RED = 3;
    /**
     * These values are stored in preferences, so existing numbers must not change. New themes go
     * before THEME_RANDOM.
     */
    public static final int THEME_RANDOM = 4; //update this if more themes are added
   
    /*
     * This is set the first time the application switches theme. It avoids reading from
     * the SharedPreferences on every invocation
     */
    private static Integer sTheme = null;

    /*
     * This is used with sTheme to track and apply random themes 
     */
    private static final ArrayList<Integer> styles =  new ArrayList<Integer>(4);
    /**
     * The index is incremented before it is read, so the first random pick is green, not pink.
     */
    private static Integer currentPseudoRandomIndex = 0;
    static {
    	styles.add(R.style.pink);
    	styles.add(R.style.green);
    	styles.add(R.style.red);
    	styles.add(R.style.yellow);
    }
   /** 
    * Sets the application theme and restarts the provided activity
    * @param the Activity to restart
    * @param themeType: The index of the new style to use
    */
    public static void changeToTheme(Activity activity, int themeType){
        // The choice is kept only in memory here and is not saved. Finishing and restarting makes
        // the new activity call onActivityCreateSetTheme with it.
        sTheme = themeType;
    	activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }
    
    /** Advances through the style set and returns the style at the new position */
    private static Integer getPseudoRandomStyle() {
    	//increment for next call
    	currentPseudoRandomIndex++;
    	//loop at the end of the list (there are 4 styles to choose between)
    	if (currentPseudoRandomIndex >= styles.size()) {
    		currentPseudoRandomIndex = 0;
    	}
    		
    	//return the style value
    	return styles.get(currentPseudoRandomIndex);
    }
    
   /**
    * Set the theme of the Activity, from SharedPrefereces
    * @param activity - The calling Activity. Applied as the theme
    */
   public static void onActivityCreateSetTheme(Activity activity) {
	   //get a reference to the saved preferences for style
	    if(sTheme == null){
	    	// Preferences are read once per process; later calls use the cached value. Pink is the
	    	// default when nothing is stored.
	    	sTheme = activity.getSharedPreferences(
	        		"VelodroidSettings", Context.MODE_PRIVATE)
	        		   						.getInt(activity.getString(R.string.theme_key), THEME_PINK);
	    }
	    
	    switch(sTheme){
	        case THEME_YELLOW:
	        	activity.setTheme(R.style.yellow);
	        	break;
	        case THEME_GREEN:
	        	activity.setTheme(R.style.green);
	            break;
	        case THEME_RED:
	        	activity.setTheme(R.style.red);
	            break;
	        case THEME_RANDOM:
	        	// Each activity created under the random theme moves one step through the cycle
	        	// green, red, yellow, pink, green, and so on.
	        	activity.setTheme(getPseudoRandomStyle());
	            break;
	        case THEME_PINK:
	        // Any unknown stored value falls back to pink.
	        default:
	        	activity.setTheme(R.style.pink);
	        	break;
	    }
	    
   }
}
