/*
 * Records changes to an unordered collection property. Each add or remove call appends the element
 * to a list and sets a flag bit in that element's own BitSet, which is kept in a lazily created
 * map keyed by element equality. For example, adding and then removing x gives elements [x, x],
 * bits {ADDED, REMOVED} for x, and the whole change marked created, edited and deleted. Subclasses
 * can add flag bits after COUNT by overriding getBitSetCount.
 */
package com.valmeto.imf.semanticframework.core.change.impl;

import com.valmeto.imf.semanticframework.core.change.NonOrderedCollectionPropertyObjectChange;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NonOrderedCollectionPropertyObjectChangeImpl<T> extends FixedPropertyBasedObjectChangeImpl
	implements NonOrderedCollectionPropertyObjectChange<T> {

    private final static int ADDED = 0;
    private final static int REMOVED = 1;
    private final static int COUNT = 2;

    /**
     * Holds one entry per add, remove or move call, so an element changed twice appears twice.
     */
    private List<T> elements = new ArrayList<T>();
    /**
     * Null until the first flag is set. Queries made before that return false without allocating.
     */
    private Map<T, BitSet> elementChanges;

    private List<T> unmodifiableElements;

    public final void elementAdded(T element) {
	addElement(element);
	setBit(element, ADDED);
	markEdited(true);
	markCreated(true);
    }

    public final void elementRemoved(T element) {
	addElement(element);
	setBit(element, REMOVED);
	markEdited(true);
	markDeleted(true);
    }

    /**
     * Shared with the ordered subclass, which passes its MOVED index.
     */
    final void setBit(T element, int bit) {
	BitSet set = getBitSet(element, true);
	set.set(bit);
    }

    final boolean isBitSet(T element, int bit) {
	BitSet set = getBitSet(element, false);
	return set == null ? false : set.get(bit);
    }

    /**
     * With create false this never allocates and returns null for an unknown element. With create
     * true it makes the map and the element's BitSet if they are missing.
     */
    private BitSet getBitSet(T element, boolean create) {
	if (elementChanges == null) {
	    if (!create) {
		return null;
	    }
	    elementChanges = new HashMap<T, BitSet>();
	}
	BitSet set = elementChanges.get(element);
	if (set == null && create) {
	    // The size comes from getBitSetCount, which is 2 here and 3 in the ordered subclass.
	    set = new BitSet(getBitSetCount());
	    elementChanges.put(element, set);
	}
	return set;
    }

    @Override
    public final List<T> getElements() {
	// The view is cached. addElement and clear reset it to null, so it is rebuilt on the next
	// call.
	if (unmodifiableElements == null) {
	    unmodifiableElements = Collections.unmodifiableList(elements);
	}
	return (unmodifiableElements);
    }

    @Override
    public final boolean isEmpty() {
	return (elements.isEmpty());
    }

    @Override
    public final boolean isElementAdded(T element) {
	return (isBitSet(element, ADDED));
    }

    @Override
    public final boolean isElementRemoved(T element) {
	return (isBitSet(element, REMOVED));
    }

    @Override
    public final BitSet getEditChanges() {
	return (getBaseChanges());
    }

    /**
     * Also clears the base flags and, through the superclass, the object. The map is emptied but
     * kept.
     */
    @Override
    public void clear() {
	super.clear();
	elements.clear();
	if (elementChanges != null) {
	    elementChanges.clear();
	}
	unmodifiableElements = null;
    }

    int getBitSetCount() {
	return (COUNT);
    }

    final void addElement(T element) {
	elements.add(element);
	unmodifiableElements = null;
    }

}
