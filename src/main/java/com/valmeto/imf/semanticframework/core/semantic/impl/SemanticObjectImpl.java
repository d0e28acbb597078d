/*
 * Base class for semantic objects whose static block configures the ObjectUtils and AdapterUtils
 * helpers when the class is first initialized, which the JVM does before initializing any
 * subclass.
 */
package com.valmeto.imf.semanticframework.core.semantic.impl;

import com.valmeto.imf.semanticframework.metadata.utils.AdapterUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.semantic.core.SemanticObject;

public abstract class SemanticObjectImpl extends com.valmeto.semantic.core.impl.SemanticObjectImpl {

    /*
     * Initialize ObjectUtils delegate
     */
    static {
        // The resolver returns the adaptee of a SemanticObject and returns any other object
        // unchanged.
        ObjectUtils.setObjectDelegate(new ObjectUtils.ObjectDelegateResolver() {

            @Override
            public Object getDelegateObject(Object object) {
                return (object instanceof SemanticObject ? ((SemanticObject) object).getAdaptee() : object);
            }

        });
        
        // initialize adapter utils delegate.
        AdapterUtils.initailizeAdapaterUtilsDelegate();
    }

}
