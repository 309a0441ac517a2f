// Stand-in for the SkyMedia video engine (com.yy.skymedia): an effect on the timeline, a track or
// a clip, with its parameters, inputs and, for Orange effects, its OrangeFilter wrapper. Nothing
// is rendered: the effect is kept as the app set it.
package com.yy.skymedia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkyEffect extends SkyObject {
    final String effectClassName;
    final SkyTimeRange timeRange;
    private Map<String, Object> params;
    private final SkyInputList inputList = new SkyInputList();
    private final SkyOFWrapper ofWrapper;
    private List<SkyEffect> owner;

    SkyEffect(String effectClassName, Map<String, Object> params, SkyTimeRange timeRange) {
        super(TYPE_EFFECT);
        this.effectClassName = effectClassName;
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
        this.timeRange = timeRange;
        this.ofWrapper = SkyApi.OrangeEffectClassName.equals(effectClassName) ? new SkyOFWrapper() : null;
    }

    /** Adds an effect made from the descriptor to the owner's list; null without an effect class. */
    static SkyEffect addTo(List<SkyEffect> owner, SkyEffectDescriptor descriptor) {
        if (descriptor == null || descriptor.effectClassName == null) return null;
        SkyEffect effect = new SkyEffect(descriptor.effectClassName, descriptor.params, descriptor.timeRange);
        effect.owner = owner;
        owner.add(effect);
        return effect;
    }

    void setOwner(List<SkyEffect> owner) { this.owner = owner; }

    public SkyInputList getInputList() { return inputList; }

    public Map<String, Object> getParams() { return params; }

    public void updateParams(Map<String, Object> params) { this.params = new HashMap<>(params); }

    /** The engine reloads the effect package from its "effectPath"; the model has nothing cached. */
    public void reload() {
        SkyLog.log(2, "reload effect " + getName() + " from " + params.get("effectPath"));
    }

    public SkyOFWrapper getOfWrapper() { return ofWrapper; }

    public void removeFromOwner() {
        if (owner != null) owner.remove(this);
        owner = null;
    }
}
