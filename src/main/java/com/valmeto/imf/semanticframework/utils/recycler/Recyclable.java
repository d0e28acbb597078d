package com.valmeto.imf.semanticframework.utils.recycler;

/**
 * Object that can be recycled.
 */
public interface Recyclable {
    /**
     * Clears the state of the Recyclable object, so that it can be reused.
     */
    public void clear();
}
