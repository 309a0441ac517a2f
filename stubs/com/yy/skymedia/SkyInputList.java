// Stand-in for the SkyMedia video engine (com.yy.skymedia): an effect's list of inputs.
package com.yy.skymedia;

import java.util.ArrayList;

public class SkyInputList {
    final ArrayList<SkyInputItem> items = new ArrayList<>();

    public int numberOfItems() { return items.size(); }

    public SkyInputItem getItemAt(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void ensureNumber(int number) {
        while (items.size() < number) items.add(new SkyInputItem());
    }

    /** The engine rebuilds an effect's inputs here; this model holds each change as it is made. */
    public void commit() {
        SkyLog.log(2, "input list committed: " + items.size() + " items");
    }
}
