/*
 * Supplies the adapter classes the tests expect and the provider manager they expect to be
 * installed. The port semantics add nothing to SemanticObjectImpl and differ only by class, which
 * is what the tests compare. DeviceSemantic also implements Propagatable.
 */
package com.valmeto.imf.semanticframework.testmodel;

import com.valmeto.imf.semanticframework.core.change.ObjectChangeSink;
import com.valmeto.imf.semanticframework.core.semantic.Propagatable;
import com.valmeto.imf.semanticframework.core.semantic.impl.SemanticObjectImpl;
import com.valmeto.imf.semanticframework.metadata.core.ProviderManager;
import com.valmeto.imf.semanticframework.semantic.standalone.StandaloneProviderManager;
import com.valmeto.semantic.change.ObjectChange;

import java.util.List;

/**
 * A caller's semantic classes, named by the definitions file under src/test/resources, and its
 * provider manager, named by the services file there.
 */
public final class Semantics {

    public static class CallerProviderManager extends ProviderManager {

        /**
         * Made once per manager, and every adapter request is handed to it unchanged.
         */
        private final ProviderManager standalone = new StandaloneProviderManager();

        @Override
        public <T> T getAdapter(Class requestedClass) {
            return standalone.getAdapter(requestedClass);
        }
    }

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
