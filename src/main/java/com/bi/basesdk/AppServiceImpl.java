/*
 * Reports this build as the VFly package: the VFly check returns true, and the IFly and Noizz
 * checks return false.
 */
package com.bi.basesdk;

/** This app is the VFly package. */
public class AppServiceImpl implements AppService {
    @Override
    public boolean isIFlyPkg() {
        return false;
    }

    @Override
    public boolean isVFlyPkg() {
        return true;
    }

    @Override
    public boolean isNoizzPkg() {
        return false;
    }
}
