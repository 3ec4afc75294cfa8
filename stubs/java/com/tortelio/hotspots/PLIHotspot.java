// Stand-in for the panorama viewer library's PLIHotspot.
package com.tortelio.hotspots;

public interface PLIHotspot {
}
