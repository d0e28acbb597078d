/*
 * Pooled record of which properties of one object changed. createNewInstance takes an instance
 * from the static recycler and sets the object. setObject rejects a null object with
 * IllegalArgumentException. addChangedProperty adds each property at most once and marks the
 * change edited. recycle returns the instance to the pool without clearing it.
 */
package com.valmeto.imf.semanticframework.core.change.impl;

import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.semanticframework.core.change.PropertyBasedObjectChange;
import com.valmeto.imf.semanticframework.utils.recycler.RecycleFactory;
import com.valmeto.imf.semanticframework.utils.recycler.Recycler;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class PropertyBasedObjectChangeImpl extends SingleObjectChangeImpl implements PropertyBasedObjectChange{
    private static Recycler<PropertyBasedObjectChangeImpl> recycler =
	    new Recycler<PropertyBasedObjectChangeImpl>(OBJECT_CHANGE_SIZE,
		    new RecycleFactory<PropertyBasedObjectChangeImpl>() {
			@Override
			public PropertyBasedObjectChangeImpl newInstance() {
			    return (new PropertyBasedObjectChangeImpl());
			}
		    });

    public static PropertyBasedObjectChangeImpl createNewInstance(Object object) {
	PropertyBasedObjectChangeImpl change = recycler.getNewObject();
	change.setObject(object);
	return (change);
    }

    @Override
    public void recycle() {
	recycler.recycleObject(this);
    }

    @Override
    public void clear() {
	super.clear();
	// The list is created with the field, so it is emptied here and kept for reuse.
	if (changedProperties != null) {
	    changedProperties.clear();
	}
    }

    /**
     * Initial capacity 4. Duplicates are kept out by addChangedProperty.
     */
    private List<IProperty> changedProperties = new ArrayList<IProperty>(4);

    private PropertyBasedObjectChangeImpl() {
    }

    /**
     * Returns the live internal list, not a copy.
     */
    @Override
    public List<IProperty> getPropertiesChanged() {
	return (changedProperties);
    }

    @Override
    public BitSet getEditChanges() {
	return (getBaseChanges());
    }

    /**
     * A null property or one already present, by equals, is ignored and does not set the edited
     * flag. The contains check is a linear scan.
     */
    public void addChangedProperty(IProperty property) {
	if (property != null && !changedProperties.contains(property)) {
	    changedProperties.add(property);
	    markEdited(true);
	}
    }

    @Override
    public int getChangeId() {
	return (PROPERTY_BASED_OBJECT_CHANGE);
    }

    /**
     * Matches PROPERTY_BASED_OBJECT_CHANGE or SINGLE_OBJECT_CHANGE.
     */
    @Override
    public boolean isCompatible(int changeId) {
	return (changeId == PROPERTY_BASED_OBJECT_CHANGE || super.isCompatible(changeId));
    }
}
