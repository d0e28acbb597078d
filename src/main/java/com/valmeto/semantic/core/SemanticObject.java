/*
 * Contract for an object that wraps an adaptee: it is initialized from that adaptee and its meta
 * class, then adds children and references, each returning an ObjectChange.
 */
package com.valmeto.semantic.core;

import com.valmeto.imf.icore.IClass;
import com.valmeto.semantic.change.ObjectChange;

import java.util.List;

public interface SemanticObject {

	public void initialize(Object adaptee);

	public void initializeMetaClass(IClass metaClazz);
	
	public ObjectChange addChildObject(Object adaptee);

	public <T> ObjectChange addChildObjects(List<T> adaptees);

	public ObjectChange removeChildObject(Object adaptee);
	
	public ObjectChange referenceObject(Object adaptee);

	public <T> ObjectChange referenceObjects(List<T> adaptees);
	
	public Object getAdaptee();

	public boolean isDefault();
}
