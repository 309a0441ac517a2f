package com.yy.bi.videoeditor.component;

/**
 * One step of an input's handler chain. A step either overrides handle (and calls finish when
 * done) or handleBySelf (and calls handleByNext); the last step reports completion.
 */
public abstract class BaseInputHandler<T extends BaseInputComponent<?>> {
    private BaseInputHandler<T> next;

    /** Appends the step after this one and returns it, so chains read a.setNext(b).setNext(c). */
    @SuppressWarnings("unchecked")
    public <H extends BaseInputHandler<?>> H setNext(H handler) {
        this.next = (BaseInputHandler<T>) handler;
        return handler;
    }

    public void handle(T component, InputCallback callback) {
        handleBySelf(component, callback);
    }

    public void handleBySelf(T component, InputCallback callback) {
        handleByNext(component, callback);
    }

    public void handleByNext(T component, InputCallback callback) {
        if (callback != null && callback.isCanceled()) {
            callback.onCancel();
        } else if (next != null) {
            next.handle(component, callback);
        } else if (callback != null) {
            callback.onComplete(component, this, true);
        }
    }

    /** This step is done: the chain goes on. */
    public void finish(T component, InputCallback callback) {
        handleByNext(component, callback);
    }
}
