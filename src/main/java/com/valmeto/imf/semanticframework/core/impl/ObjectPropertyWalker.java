/*
 * Reads property values for a PropertyWalker from one wrapped object. Every read uses the object
 * given to the constructor or to the latest initialize call, so a single walker can be reused for
 * several objects, and it keeps no other state.
 */
package com.valmeto.imf.semanticframework.core.impl;

import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.semanticframework.core.PropertyWalker;
import com.valmeto.imf.semanticframework.core.util.CoreUtils;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public final class ObjectPropertyWalker implements PropertyWalker {

    Object object = null;

    public ObjectPropertyWalker(Object object) {
        this.object = object;
    }

    public void initialize(Object object) {
        this.object = object;
    }

    @Override
    public Object getPropertyValue(String propertyPath) {
        // Returns text, not the raw value: CoreUtils follows the path and gives the last value's
        // toString, or the meta class name for a trailing metaClass segment.
        return CoreUtils.getPropertyPathValue(propertyPath, this.object);
    }

    @Override
    public Object getExpressionValue(ObjectExpressionEvaluator objectEvaluator) {
        return objectEvaluator.evaluate(this.object);
    }

    @Override
    public List<Object> getAllPropertyValuesByString(List<String> properties) {
        List<Object> objectValues = new ArrayList<Object>(properties.size());
        IProperty property = null;
        for (int i=0; i < properties.size(); i++) {

            // Each name is resolved against the wrapped object's meta class on every pass; the
            // values come back in the order of the given names.
            property = IClassUtils.getProperty(ObjectUtils.getMetaClass(this.object),
                    properties.get(i));

            objectValues.add(ObjectUtils.getPropertyValue(this.object, property));
        }

        return objectValues;
    }

    @Override
    public Object getPropertyValue(IProperty property) {
        return ObjectUtils.getPropertyValue(this.object, property);
    }

    @Override
    public List<Object> getAllPropertyValues(List<IProperty> properties) {
        List<Object> objectValues = new ArrayList<Object>(properties.size());
        for (int i=0; i < properties.size(); i++) {
            objectValues.add(ObjectUtils.getPropertyValue(this.object, properties.get(i)));
        }

        return objectValues;
    }

    /**
     * String paths are always supported because they go through CoreUtils.getPropertyPathValue.
     */
    @Override
    public final boolean supportsPropertyPath() {
        return true;
    }

}
