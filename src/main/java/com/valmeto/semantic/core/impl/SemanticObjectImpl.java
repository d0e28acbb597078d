/*
 * Wraps a structural object and attaches itself to that object as an extension, through the object
 * info that IMFRuntime returns. The private getAdaptee unwraps an IDelegatedObject to its
 * delegatee. Both the stored object and every registration target pass through it, so this wrapper
 * registers on the underlying object and not on a delegating wrapper.
 */
package com.valmeto.semantic.core.impl;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IDelegatedObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.IObjectInfo;
import com.valmeto.semantic.change.ObjectChange;
import com.valmeto.semantic.core.SemanticObject;

import java.util.List;

public class SemanticObjectImpl implements SemanticObject, IDelegatedObject {

	private Object object;

	protected SemanticObjectImpl() {

	}

	/**
	 * Sets the core object for the instance.
	 * 
	 * @param object
	 *            object instance
	 */
	protected void setStructuralObject(Object object) {

		this.object = object;
	}

	@Override
	public void initialize(Object object) {

		// The object is stored already unwrapped, so getAdaptee and getDelegatee return the
		// underlying object. addAdapter unwraps again before asking IMFRuntime for its info.
		this.object = getAdaptee(object);
		addAdapter(this.object, this);
	}

	@Override
	public void initializeMetaClass(IClass metaClass) {
		// For adapting structural metaClass into semantic metaClass
		Object metaClassAdaptee = getAdaptee(metaClass);
		// getAdaptee passes null through, so a null metaClass registers nothing.
		if (metaClassAdaptee != null) {
			addAdapter(metaClassAdaptee, this);
		}
	}

	@Override
	public ObjectChange addChildObject(Object adaptee) {

		assert false;
		return null;
	}

	@Override
	public <T> ObjectChange addChildObjects(List<T> adaptees) {

		assert false;
		return null;
	}

	@Override
	public ObjectChange removeChildObject(Object adaptee) {

		assert false;
		return null;
	}

	@Override
	public ObjectChange referenceObject(Object adaptee) {

		assert false;
		return null;
	}

	@Override
	public <T> ObjectChange referenceObjects(List<T> adaptees) {

		assert false;
		return null;
	}

	@Override
	public <T> T getDelegatee() {

		return getAdaptee(object);
	}

	@Override
	public boolean isDefault() {

		return false;
	}

	@Override
	public Object getAdaptee() {

		return getAdaptee(object);
	}
	
	private <T> T getAdaptee(Object obj) {

		// Unwraps one level only, and the cast to T is unchecked here.
		if(obj instanceof IDelegatedObject)
    		return (T) ((IDelegatedObject) obj).getDelegatee();
    	else
    		return (T) obj;
	}
	
	private boolean addAdapter(Object obj, Object adapter) {

		// The info comes from the adaptee of obj.
		IObjectInfo objectInfo = IMFRuntime.getInstance().getIObjectInfo(getAdaptee(obj));
		// The result is whatever addObjectExtension reports.
		return objectInfo.addObjectExtension(adapter);
	}
}
