// Stand-in for the panorama viewer library's UIDeviceOrientation: how the device is held.
package com.panoramagl.ios.enumerations;

public enum UIDeviceOrientation {
	UIDeviceOrientationUnknown,
	UIDeviceOrientationPortrait,
	UIDeviceOrientationPortraitUpsideDown,
	UIDeviceOrientationLandscapeLeft,
	UIDeviceOrientationLandscapeRight
}
