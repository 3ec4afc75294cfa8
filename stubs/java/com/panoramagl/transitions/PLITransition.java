// Stand-in for the panorama viewer library's PLITransition (the stand-in viewer has no transitions).
package com.panoramagl.transitions;

public interface PLITransition {
}
