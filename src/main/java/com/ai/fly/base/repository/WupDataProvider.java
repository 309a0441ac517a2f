/*
 * Narrows DataProvider's provide to return T, so callers need no cast.
 */
package com.ai.fly.base.repository;

import com.dralavo.net.wup.converter.DataProvider;

/** A typed {@link DataProvider}. */
public abstract class WupDataProvider<T> implements DataProvider {
    @Override
    public abstract T provide();
}
