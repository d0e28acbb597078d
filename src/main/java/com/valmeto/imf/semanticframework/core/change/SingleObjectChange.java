/*
 * Change about exactly one object, giving that object and its metaclass, with the base change id.
 */
package com.valmeto.imf.semanticframework.core.change;

import com.valmeto.imf.icore.IClass;
import com.valmeto.semantic.change.ObjectChange;

public interface SingleObjectChange extends ObjectChange {

    public static final int SINGLE_OBJECT_CHANGE = BaseObjectChange.getNextObjectChangeId();

    <T> T getObject();

    IClass getObjectType();

}
