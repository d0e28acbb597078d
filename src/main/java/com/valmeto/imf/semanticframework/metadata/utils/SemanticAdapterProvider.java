package com.valmeto.imf.semanticframework.metadata.utils;

/**
 * SemanticAdapterProvider provides adapters for first class objects
 *
 */
public abstract class SemanticAdapterProvider {
	/**
	 * Get the adapter for first class object.
	 *
	 * @param <T>
	 *            type of the adapter
	 * @param object
	 *            the first class object
	 * @param adapter
	 *            the class of the adapter
	 * @return adapter for first class object
	 */
	public abstract <T> T getAdapter(Object object, Class<T> adapter);
}
