package com.valmeto.imf.semanticframework.core.factory;

import com.valmeto.imf.semanticframework.core.PropertyWalker;

/**
 * Interface used to implement extension (second class) object factories.
 */
public interface ExtensionObjectFactory {

    /**
     * Creates the object for the given meta class, using the property walker
     * where the factory needs property values.
     *
     * @param metaClassId
     * @param propertyWalker
     * @param adaptedClass
     * @return
     */
    <T> T createObject(int metaClassId, PropertyWalker propertyWalker, Class<T> adaptedClass);
}
