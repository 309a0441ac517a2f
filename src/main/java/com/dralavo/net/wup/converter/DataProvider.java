package com.dralavo.net.wup.converter;

/** Supplies the value sent with every WUP call under the key "tId" (the caller's identity). */
public interface DataProvider {
    Object provide();
}
