// Stand-in for the SkyMedia video engine (com.yy.skymedia): the transition a clip plays into the
// next one.
package com.yy.skymedia;

public class SkyTransition extends SkyObject {
    final SkyTransitionDescriptor descriptor;

    SkyTransition(SkyTransitionDescriptor descriptor) {
        super(TYPE_TRANSITION);
        this.descriptor = descriptor;
    }
}
