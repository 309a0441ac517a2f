// Stand-in for the YCloud SDK's filter manager (com.ycloud.gpuimagefilter.filter.s_2 - the
// obfuscated name the app's callers use; they also call it by its plain names addFilter and
// updateFilterConfig). It keeps each filter's type and config by id; nothing is rendered, so a
// filter is prepared as soon as someone waits for it.
package com.ycloud.gpuimagefilter.filter;

import android.os.Handler;
import android.os.Looper;

import com.ycloud.gpuimagefilter.utils.m_2;

import java.util.HashMap;
import java.util.Map;

public class s_2 {
    public interface b_2 {
        void onPrepared();
    }

    static class Filter {
        final int type;
        final Map<Integer, Object> config = new HashMap<>();

        Filter(int type) { this.type = type; }
    }

    private final Map<Integer, Filter> filters = new HashMap<>();
    private int nextId = 1;
    private int voiceMode;

    /** Adds a filter of the type and returns its id. */
    public int addFilter(int type, String group) {
        int id = nextId++;
        filters.put(id, new Filter(type));
        return id;
    }

    public int a(int type, String group) { return addFilter(type, group); }

    /** Merges the keyed values into the filter's config; an unknown id changes nothing. */
    public void updateFilterConfig(int filterId, Map<Integer, Object> config) {
        Filter filter = filters.get(filterId);
        if (filter != null && config != null) filter.config.putAll(config);
    }

    public void C(int filterId, Map<Integer, Object> config) { updateFilterConfig(filterId, config); }

    /** Sets the voice change mode. */
    public void c(int voiceMode) { this.voiceMode = voiceMode; }

    /** Tells the listener, on the main thread, when the filter is ready; never for an unknown id. */
    public void x(int filterId, b_2 listener) {
        if (filterId == m_2.a || !filters.containsKey(filterId) || listener == null) return;
        new Handler(Looper.getMainLooper()).post(listener::onPrepared);
    }
}
