package com.dralavo.net.wup.converter;

/** Supplies a value sent with a WUP call under {@link #getKey()}. */
public abstract class WupParamProvider<T> {
    public abstract T getValue();

    public abstract String getKey();
}
