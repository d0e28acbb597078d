/*
 * Collection-property change that records, for each element, whether it was added or removed.
 */
package com.valmeto.imf.semanticframework.core.change;

import java.util.List;

public interface NonOrderedCollectionPropertyObjectChange<T> extends PropertyBasedObjectChange {
    
    public List<T> getElements();
    public boolean isEmpty();
    public boolean isElementAdded(T element);
    public boolean isElementRemoved(T element);
}
