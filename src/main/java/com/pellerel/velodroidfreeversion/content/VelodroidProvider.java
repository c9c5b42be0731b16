/*
 * Subclass of VelodroidLibProvider that inherits all of its behaviour unchanged.
 */
package com.pellerel.velodroidfreeversion.content;

import com.pellerel.velodroidlib.content.VelodroidLibProvider;

public class VelodroidProvider extends VelodroidLibProvider {

}
