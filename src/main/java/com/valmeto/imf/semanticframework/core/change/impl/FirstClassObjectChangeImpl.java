/*
 * Pooled record of a change to a whole object, holding a list of nested changes about it.
 * Instances come only from the createNewInstance factories, which take one from the static
 * recycler and set the object and any child changes. recycle first recycles every child change and
 * then returns this record to the pool. clear empties the child list but keeps the list object, so
 * a reused instance keeps its list and its read-only view. The change id is FIRST_CLASS_CHANGE,
 * and the record also matches the single-object id.
 */
package com.valmeto.imf.semanticframework.core.change.impl;

import com.valmeto.imf.semanticframework.core.change.FirstClassObjectChange;
import com.valmeto.imf.semanticframework.utils.recycler.Recyclable;
import com.valmeto.imf.semanticframework.utils.recycler.RecycleFactory;
import com.valmeto.imf.semanticframework.utils.recycler.Recycler;
import com.valmeto.semantic.change.ObjectChange;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public final class FirstClassObjectChangeImpl extends SingleObjectChangeImpl implements FirstClassObjectChange,
	Recyclable {

    /**
     * The factory is the only caller of the private constructor, so every instance is created
     * through this pool.
     */
    private static Recycler<FirstClassObjectChangeImpl> recycler = new Recycler<FirstClassObjectChangeImpl>(
	    OBJECT_CHANGE_SIZE, new RecycleFactory<FirstClassObjectChangeImpl>() {
		@Override
		public FirstClassObjectChangeImpl newInstance() {
		    return (new FirstClassObjectChangeImpl());
		}
	    });

    public static FirstClassObjectChangeImpl createNewInstance(Object object) {
	if (object == null) {
	    throw (new IllegalArgumentException("object cannot be null"));
	}

	// The object is checked here before a pooled instance is taken. setObject checks it again.
	FirstClassObjectChangeImpl change = recycler.getNewObject();
	change.setObject(object);
	return (change);
    }

    /**
     * A null change is ignored. The child list is then not created, and getObjectChanges returns
     * null until a change is added.
     */
    public static FirstClassObjectChangeImpl createNewInstance(Object object, ObjectChange change) {
	if (object == null) {
	    throw (new IllegalArgumentException("object cannot be null"));
	}

	FirstClassObjectChangeImpl firstClassChange = recycler.getNewObject();
	firstClassChange.setObject(object);
	firstClassChange.setChange(change);
	return (firstClassChange);
    }

    /**
     * Always creates the child list, even when changes is null. A null list therefore gives an
     * empty list rather than null.
     */
    public static FirstClassObjectChangeImpl createNewInstance(Object object, List<ObjectChange> changes) {
	if (object == null) {
	    throw (new IllegalArgumentException("object cannot be null"));
	}

	FirstClassObjectChangeImpl change = recycler.getNewObject();
	change.setObject(object);
	change.setChanges(changes);
	return (change);
    }

    /**
     * Child changes are recycled here but not removed from the list. Removing them is left to
     * clear.
     */
    @Override
    public void recycle() {
	if (changes != null) {
	    for (int i = 0; i < changes.size(); i++) {
		changes.get(i).recycle();
	    }
	}
	recycler.recycleObject(this);
    }

    @Override
    public void clear() {
	super.clear();
	if (changes != null) {
	    changes.clear();
	}
    }

    /**
     * Created lazily by the first non-null addChange or addChanges call, and then reused for the
     * life of the instance.
     */
    private List<ObjectChange> changes;
    /**
     * Read-only view over the same list, built together with it, so it also shows changes added
     * later.
     */
    private List<ObjectChange> returnChanges;

    private FirstClassObjectChangeImpl() {
    }

    private void setChange(ObjectChange change) {
	if (change != null) {
	    if (changes == null) {
		changes = new ArrayList<ObjectChange>(1);
		returnChanges = Collections.unmodifiableList(changes);
	    }
	    changes.add(change);
	}
    }

    private void setChanges(List<ObjectChange> changes) {
	if (this.changes == null) {
	    this.changes = new ArrayList<ObjectChange>();
	    returnChanges = Collections.unmodifiableList(this.changes);
	}
	if (changes != null) {
	    this.changes.addAll(changes);
	}
    }

    /**
     * Returns the live base flag bits, not a copy.
     */
    @Override
    public BitSet getEditChanges() {
	return (getBaseChanges());
    }

    @Override
    public int getChangeId() {
	return (FIRST_CLASS_CHANGE);
    }

    /**
     * Returns the modifiable internal list, or null if no list was ever created. getAllChanges
     * returns the read-only view.
     */
    @Override
    public List<ObjectChange> getObjectChanges() {
	return (changes);
    }

    public void addChange(ObjectChange change) {
	setChange(change);
    }

    public void addChanges(List<ObjectChange> changes) {
	setChanges(changes);
    }

    public List<ObjectChange> getAllChanges() {
	return (returnChanges);
    }

    /**
     * Matches FIRST_CLASS_CHANGE or, through the superclass, SINGLE_OBJECT_CHANGE.
     */
    @Override
    public boolean isCompatible(int changeId) {
	return (changeId == FIRST_CLASS_CHANGE || super.isCompatible(changeId));
    }

}
