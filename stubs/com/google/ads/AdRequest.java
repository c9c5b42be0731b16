// Stand-in for the ad SDK's request (com.google.ads.AdRequest), which no registry serves:
// an empty request handed to the placeholder AdView.
package com.google.ads;

/**
 * This class is empty, unlike the SDK's AdRequest, which carries targeting and test-device
 * settings.
 */
public class AdRequest {
}
