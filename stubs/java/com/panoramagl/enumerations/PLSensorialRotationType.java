// Stand-in for the panorama viewer library's PLSensorialRotationType: which sensor drives the rotation.
package com.panoramagl.enumerations;

public enum PLSensorialRotationType {
	PLSensorialRotationTypeUnknow,
	PLSensorialRotationTypeGyroscope
}
