package com.valmeto.imf.semanticframework.utils.recycler;

/**
 * Factory to create new objects.
 */
public interface RecycleFactory<T> {
    /**
     * Creates a new instance of the Recycleable object.
     */
    public T newInstance();
}
