/*
 * Base for changes about one object. It holds that object and reports its metaclass. setObject
 * rejects null, while clear sets the object back to null, so between clear and the next setObject,
 * getObject returns null.
 */
package com.valmeto.imf.semanticframework.core.change.impl;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.semanticframework.core.change.BaseObjectChange;
import com.valmeto.imf.semanticframework.core.change.SingleObjectChange;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.imf.semanticframework.utils.recycler.Recyclable;

public abstract class SingleObjectChangeImpl extends BaseObjectChange implements SingleObjectChange, Recyclable {

    private Object object;

    public SingleObjectChangeImpl() {
	super();
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
     * uses the result.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getObject() {
	return ((T) object);
    }

    @Override
    public IClass getObjectType() {
	return (ObjectUtils.getMetaClass(object));
    }

    protected void setObject(Object object) {
	if (object == null) {
	    throw (new IllegalArgumentException("object cannot be null"));
	}

	this.object = object;
    }

    /**
     * Matches only SINGLE_OBJECT_CHANGE. Subclasses widen this with their own ids.
     */
    @Override
    public boolean isCompatible(int changeId) {
	return (changeId == SINGLE_OBJECT_CHANGE);
    }

    @Override
    public void clear() {
	super.clear();
	object = null;
    }
}
