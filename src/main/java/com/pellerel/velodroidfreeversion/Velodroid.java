/*
 * Entry screen of this package that reuses Dashboard unchanged, passing creation straight through
 * to it.
 */
package com.pellerel.velodroidfreeversion;

import android.os.Bundle;

import com.pellerel.velodroidlib.Dashboard;

public class Velodroid extends Dashboard {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
