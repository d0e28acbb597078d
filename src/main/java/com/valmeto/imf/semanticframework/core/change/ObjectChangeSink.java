package com.valmeto.imf.semanticframework.core.change;

import com.valmeto.imf.icore.IProperty;
import com.valmeto.semantic.change.ObjectChange;

import java.util.List;

/**
 * Collects changes for one transaction. One overload takes a ready-made change, the other just the
 * property that changed.
 */
public interface ObjectChangeSink {
    /**
     * Adds the object change to the object
     * @param object Object is class having metadata defined
     * @param change on object
     */
    void addObjectChange(Object object, ObjectChange change);
    /**
     * Adds the property based change on object
     * @param object Object is class having metadata defined
     * @param property in which object was changed
     */
    void addObjectChange(Object object, IProperty property);

    /**
     *
     * @return List all First Class Object Changes in the transaction
     */
    List<ObjectChange> getAllFirstClassObjectChanges();
    /**
     *
     * @return List of all Objects which changed in this transaction
     */
    List<Object> getAllChangedFirstClassObjects();
    /**
     *
     * @return true if any object changed in this transaction else false
     */
    boolean hasChanges();

    /**
     * Return the first class object change for object
     * @param object for which change if required
     * @return ObjectChange representing object
     */
    ObjectChange getFirstClassObjectChange (Object object);

    void clear();
}
