/*
 * Checks that the polling interval is half the idle time, truncated to whole seconds and clamped
 * between minimum and maximum.
 */
package com.pellerel.velodroidlib.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdaptiveLocationListenerPolicyTest {

	@Test
	public void pollingIntervalIsHalfTheIdleTimeInWholeSecondsWithinTheBounds() {
		AdaptiveLocationListenerPolicy policy = new AdaptiveLocationListenerPolicy(1000, 10000, 5);
		assertEquals(1000, policy.getDesiredPollingInterval());
		policy.updateIdleTime(7500);
		// 7500 / 2 = 3750 ms, truncated to 3000.
		assertEquals(3000, policy.getDesiredPollingInterval());
		policy.updateIdleTime(60000);
		assertEquals(10000, policy.getDesiredPollingInterval());
		// With the minimum above the maximum, the minimum wins.
		assertEquals(5000, new AdaptiveLocationListenerPolicy(5000, 2000, 5).getDesiredPollingInterval());
	}
}
