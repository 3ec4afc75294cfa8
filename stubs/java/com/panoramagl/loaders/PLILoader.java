// Stand-in for the panorama viewer library's PLILoader (the stand-in viewer loads nothing itself).
package com.panoramagl.loaders;

public interface PLILoader {
}
