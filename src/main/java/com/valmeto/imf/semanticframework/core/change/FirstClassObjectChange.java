/*
 * Change of a whole object that also carries a list of nested ObjectChange records about that
 * object.
 */
package com.valmeto.imf.semanticframework.core.change;

import com.valmeto.semantic.change.ObjectChange;

import java.util.List;

public interface FirstClassObjectChange extends SingleObjectChange {

    public static final int FIRST_CLASS_CHANGE = BaseObjectChange.getNextObjectChangeId();
    
    public List<ObjectChange> getObjectChanges();
}
