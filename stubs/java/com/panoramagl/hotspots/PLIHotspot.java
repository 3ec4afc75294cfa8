// Stand-in for the panorama viewer library's PLIHotspot.
package com.panoramagl.hotspots;

public interface PLIHotspot {
}
