package com.valmeto.imf.semanticframework.testmodel;

import com.valmeto.imf.semanticframework.core.change.ObjectChangeSink;
import com.valmeto.imf.semanticframework.core.semantic.Propagatable;
import com.valmeto.imf.semanticframework.core.semantic.impl.SemanticObjectImpl;
import com.valmeto.semantic.change.ObjectChange;

import java.util.List;

/**
 * A caller's semantic classes, named by the definitions file under src/test/resources.
 */
public final class Semantics {

    public static class InPortSemantic extends SemanticObjectImpl {
    }

    public static class OutPortSemantic extends SemanticObjectImpl {
    }

    public static class DeviceSemantic extends SemanticObjectImpl implements Propagatable {

        @Override
        public boolean synchronize(ObjectChangeSink sink) {
            return false;
        }

        @Override
        public boolean objectChanged(Object object, ObjectChange objectChange, ObjectChangeSink sink) {
            return false;
        }

        @Override
        public boolean objectsChanged(List<Object> objects, List<ObjectChange> objectChanges, ObjectChangeSink sink) {
            return false;
        }
    }
}
