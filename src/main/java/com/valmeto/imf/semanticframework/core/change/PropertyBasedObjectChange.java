/*
 * Change to one object that lists which of its properties changed, with its own change id.
 */
package com.valmeto.imf.semanticframework.core.change;

import com.valmeto.imf.icore.IProperty;

import java.util.List;

public interface PropertyBasedObjectChange extends SingleObjectChange {
    
    public static final int PROPERTY_BASED_OBJECT_CHANGE = BaseObjectChange.getNextObjectChangeId();

    public List<IProperty> getPropertiesChanged();

}
