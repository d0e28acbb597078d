/*
 * Adds a moved flag to the collection change, stored as bit 2 directly after ADDED and REMOVED. A
 * move records the element and marks the whole change edited, but not created or deleted.
 */
package com.valmeto.imf.semanticframework.core.change.impl;

import com.valmeto.imf.semanticframework.core.change.OrderedCollectionPropertyObjectChange;

public abstract class OrderedCollectionPropertyObjectChangeImpl<T> extends
	NonOrderedCollectionPropertyObjectChangeImpl<T> implements OrderedCollectionPropertyObjectChange<T> {

    private final static int MOVED = 2;

    public final void elementMoved(T element) {
	addElement(element);
	setBit(element, MOVED);
	markEdited(true);
    }

    @Override
    public final boolean isElementMoved(T element) {
	return (isBitSet(element, MOVED));
    }

    /**
     * Gives 2 + 1 = 3, so each per-element BitSet is sized to hold the MOVED bit.
     */
    @Override
    int getBitSetCount() {
	return (super.getBitSetCount() + 1);
    }
}
