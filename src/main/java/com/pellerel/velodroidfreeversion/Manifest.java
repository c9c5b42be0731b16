package com.pellerel.velodroidfreeversion;

/**
 * Holds the permission name as a constant; its value uses the com.pellerel.velodroid prefix, not this
 * package's.
 */
public final class Manifest 
{ 
	public static final class permission 
		{ 
			public static final String DATABASE_PERMISSION="com.pellerel.velodroid.DATABASE_PERMISSION"; 
		} 
}
