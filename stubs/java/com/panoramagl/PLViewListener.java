// Stand-in for the panorama viewer library's PLViewListener: what PLView reports. The plain stand-in viewer has no
// loaders or transitions, so it only reports taps and hotspot clicks.
package com.panoramagl;

import com.panoramagl.hotspots.PLIHotspot;
import com.panoramagl.ios.structs.CGPoint;
import com.panoramagl.loaders.PLILoader;
import com.panoramagl.structs.PLPosition;
import com.panoramagl.transitions.PLITransition;

public interface PLViewListener {

	void onDidClickHotspot(PLIView view, PLIHotspot hotspot, CGPoint screenPoint, PLPosition scene3DPoint);

	void onDidBeginLoader(PLIView view, PLILoader loader);

	void onDidCompleteLoader(PLIView view, PLILoader loader);

	void onDidErrorLoader(PLIView view, PLILoader loader, String errorMessage);

	void onDidBeginTransition(PLIView view, PLITransition transition);

	void onDidStopTransition(PLIView view, PLITransition transition, int progressPercentage);

	void onDidEndTransition(PLIView view, PLITransition transition);

	/**
	 * A tap, as the direction looked at: angleLeftHorizontal in -180..180 degrees (left to right of the
	 * panorama image), angleTopVertical in 90..-90 (top to bottom).
	 */
	void onDidTapScreenPoint(PLIView view, CGPoint screenPoint, PLPosition scene3dPoint, float angleTopVertical, float angleLeftHorizontal);
}
