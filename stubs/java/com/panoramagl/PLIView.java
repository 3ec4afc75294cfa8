// Stand-in for the panorama viewer library's PLIView: the viewer as its listener sees it.
package com.panoramagl;

public interface PLIView {
}
