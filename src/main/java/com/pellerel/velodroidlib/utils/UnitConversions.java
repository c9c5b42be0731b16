package com.pellerel.velodroidlib.utils;

/** Abstract class to hold constants used in converting between different measurement systems */
public abstract class UnitConversions {
	/** Used to change floating point degrees to floating point radians*/
	public static final double TO_RADIANS = java.lang.Math.PI/ 180.;
	
	/** 1 mile = x metres */
	public static final double MI_TO_M = 1609.344; 
	
	/** 1 Kilometre = x miles */
	public static final double KM_TO_MI = .621371192;
	
	/** 1 mile = x feet */
	public static final double MI_TO_FEET = 5280.;

	/** 1 meter = x feet */
	public static final double M_TO_FT = 3.2808399;
	
	/** 1 km/h = x mph */
	public static final double KMH_TO_MPH = .6213711931818182;

	
	
	/**
	 * Only holds constants. As a check, KM_TO_MI ≈ 1000 / MI_TO_M = 1000 / 1609.344 ≈ 0.621371.
	 */
	protected UnitConversions() {}

}
