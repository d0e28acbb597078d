/*
 * Base for change records that keeps the created, edited and deleted flags as bits of one BitSet,
 * indexed by the ordinal of the matching changeType constant. The mark methods set or clear one
 * bit, the is methods read it, and clear resets every bit so the record can be reused. Change ids
 * for the change interfaces come from a static counter shared by all subclasses.
 */
package com.valmeto.imf.semanticframework.core.change;

import com.valmeto.imf.semanticframework.utils.recycler.Recyclable;
import com.valmeto.semantic.change.ObjectChange;

import java.util.BitSet;

public abstract class BaseObjectChange implements ObjectChange, Recyclable {
    
    /**
     * Sized to hold the highest flag index. BitSet still grows if a larger index is ever set.
     */
    private BitSet objectChanges = new BitSet(changeType.OBJECT_DELETED.ordinal() + 1);
    /**
     * Shared by every change type. Each call to getNextObjectChangeId increments it and returns
     * the new value, so the first id handed out is 1.
     */
    private static int objectChangeId = 0;
    /**
     * Passed as the first argument of each subclass's Recycler constructor.
     */
    protected static final int OBJECT_CHANGE_SIZE = 128;

    public BaseObjectChange() {

    }

    /**
     * The interface constants that call this get distinct ids. Their actual numbers depend on the
     * order in which those interfaces are initialized.
     */
    public static int getNextObjectChangeId() {
        objectChangeId += 1;
        return (objectChangeId);
    }

    public BitSet getBaseChanges() {
        return (objectChanges);
    }

    public void markCreated(boolean value) {
	if (value) {
	    objectChanges.set(changeType.OBJECT_CREATED.ordinal());
	} else {
	    objectChanges.clear(changeType.OBJECT_CREATED.ordinal());
	}
    }

    public void markEdited(boolean value) {
        if (value) {
            objectChanges.set(changeType.OBJECT_EDITED.ordinal());
        } else {
	    objectChanges.clear(changeType.OBJECT_EDITED.ordinal());
	}
    }

    public void markDeleted(boolean value) {
        if (value) {
            objectChanges.set(changeType.OBJECT_DELETED.ordinal());
        } else {
	    objectChanges.clear(changeType.OBJECT_DELETED.ordinal());
	}
    }

    public boolean isCreated() {
        return (objectChanges.get(changeType.OBJECT_CREATED.ordinal()));
    }

    public boolean isDeleted() {
        return (objectChanges.get(changeType.OBJECT_DELETED.ordinal()));
    }

    public boolean isEdited() {
        return (objectChanges.get(changeType.OBJECT_EDITED.ordinal()));
    }

    public void clear() {
	objectChanges.clear();
    }
}
