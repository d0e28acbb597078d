/*
 * Abstract base for property-based changes. It returns the base flag bits as the edit changes and
 * widens compatibility to the property-based change id. It keeps no state of its own.
 */
package com.valmeto.imf.semanticframework.core.change.impl;

import com.valmeto.imf.semanticframework.core.change.PropertyBasedObjectChange;
import com.valmeto.imf.semanticframework.utils.recycler.Recyclable;

import java.util.BitSet;

public abstract class FixedPropertyBasedObjectChangeImpl extends SingleObjectChangeImpl implements
	PropertyBasedObjectChange, Recyclable {

    @Override
    public BitSet getEditChanges() {
	return (getBaseChanges());
    }

    /**
     * Matches PROPERTY_BASED_OBJECT_CHANGE or SINGLE_OBJECT_CHANGE.
     */
    @Override
    public boolean isCompatible(int changeId) {
	return (changeId == PROPERTY_BASED_OBJECT_CHANGE || super.isCompatible(changeId));
    }

    @Override
    public void clear() {
	super.clear();
    }
}
