package com.pellerel.velodroidlib.utils;

import android.content.Context;

import com.pellerel.velodroidlib.content.Track;

/** 
 * Abstract class: Provides methods to get a description for a particular ride. 
 * Implementations exist for each language the app is localized for. 
 * Use RideDescriptionGeneratorFactory to get the correct implementation.
 */
public abstract class RideDescriptionGenerator {
	
	/** Create a description for Facebook, which includes all pertinent information
	 */
	public abstract String getRideDescriptionForFacebook(Track currentTrack, boolean metric, Context context);
	
	/** Create a description for Twitter
	 */
	public abstract String getRideDescriptionForTwitter(Track currentTrack, boolean metric, Context context);
	
}
