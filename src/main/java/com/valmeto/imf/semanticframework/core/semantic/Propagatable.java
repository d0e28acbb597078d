package com.valmeto.imf.semanticframework.core.semantic;

import com.valmeto.imf.semanticframework.core.change.ObjectChangeSink;
import com.valmeto.semantic.change.ObjectChange;

import java.util.List;

/**
 * Implemented by objects that react to changes and publish the resulting changes on an
 * ObjectChangeSink.
 */
public interface Propagatable {

    /**
     * This should initiate the sync operation by publishing change events on
     * the supplied change sink.
     */
    public boolean synchronize(ObjectChangeSink sink);

    /**
     * @param object
     * @param objectChange
     * @param sink
     * @return
     */
    public boolean objectChanged(Object object, ObjectChange objectChange, ObjectChangeSink sink);

    /**
     * List form of objectChanged, taking several objects with their changes.
     */
    public boolean objectsChanged(List<Object> objects, List<ObjectChange> objectChanges, ObjectChangeSink sink);

}
