/*
 * Declares how to look up an object's adapter or adaptee, and how to register an adapter.
 */
package com.valmeto.semantic.adapter;

public interface AdapterUtilsDelegate {

	public <T> T getAdapter(Object object, Class<T> type);

	public boolean addAdapter(Object adapteeObject, Object adaptedObject);

	public <T> T getAdaptee(Object obj);

}
