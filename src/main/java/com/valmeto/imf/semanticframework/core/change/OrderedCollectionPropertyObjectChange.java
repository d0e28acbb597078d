/*
 * Adds a moved flag per element to the collection-property change.
 */
package com.valmeto.imf.semanticframework.core.change;

public interface OrderedCollectionPropertyObjectChange<T> extends NonOrderedCollectionPropertyObjectChange<T> {

    public boolean isElementMoved(T element);
}
