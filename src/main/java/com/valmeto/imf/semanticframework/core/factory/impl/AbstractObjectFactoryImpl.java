/*
 * Chooses one default ObjectFactory for a meta class from the factories that
 * StandaloneSemanticAdapterProvider holds. Each factory is put on a best-match list if it can
 * create the meta class exactly and declares itself default. Separately, it goes on a base list if
 * it can satisfy the request with a derived class, so one factory may be on both lists. A best
 * match always wins over a base match, and several candidates on one list are settled by comparing
 * their reported class ids with IClassUtils.isSuperMetaClassOf. A new State is built for each
 * call, so calls share nothing.
 */
package com.valmeto.imf.semanticframework.core.factory.impl;

import com.valmeto.imf.semanticframework.core.PropertyWalker;
import com.valmeto.imf.semanticframework.core.factory.ObjectFactory;
import com.valmeto.imf.semanticframework.metadata.core.ProviderManager;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.semantic.standalone.impl.StandaloneSemanticAdapterProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AbstractObjectFactoryImpl {
    
    
    
    /**
     * Working lists for one selection; each factory list runs parallel to its class-id list, so
     * entry i of bestObjectClassIds belongs to entry i of bestMatchObjectFactories, and likewise
     * for the base lists.
     */
    private static class State {
        
        List<ObjectFactory> bestMatchObjectFactories = null; // objectFactories with best matching metaClass
        List<ObjectFactory> baseObjectFactories = null;

        List<ObjectFactory> unmodifiableBestMatchObjectFactories = null;
        List<ObjectFactory> unmodifiableBaseObjectFactories = null;

        List<Integer> baseObjectClassIds;
        List<Integer> bestObjectClassIds;

        State() {
            bestMatchObjectFactories = new ArrayList<ObjectFactory>(8);
            baseObjectFactories = new ArrayList<ObjectFactory>(8);

            // These are views over the working lists, so later clear and add calls show through
            // them, while callers of the returned list cannot change it.
            unmodifiableBestMatchObjectFactories = Collections.unmodifiableList(bestMatchObjectFactories);
            unmodifiableBaseObjectFactories = Collections.unmodifiableList(baseObjectFactories);

            baseObjectClassIds = new ArrayList<Integer>(8);
            bestObjectClassIds = new ArrayList<Integer>(8);
        }

        void clear() {
            bestMatchObjectFactories.clear();
            baseObjectFactories.clear();
            baseObjectClassIds.clear();
            bestObjectClassIds.clear();
        }

    }

    /**
     * Returns the default object factory for the given meta class, or null if none is found.
     *
     * @param metaClassId
     * @param propertyWalker
     * @param adaptedClass
     * @return
     */
    public static <T> ObjectFactory getDefaultObjectFactory(final int metaClassId, 
            final PropertyWalker propertyWalker,
            final Class<T> adaptedClass) {

        // pickBest is true, so any non-null result here holds exactly one factory.
        List<ObjectFactory> allObjectFactories = getAllDefaultObjectFactories(metaClassId,
                propertyWalker, adaptedClass, true);

        if (allObjectFactories == null || allObjectFactories.size() == 0) {
            return null;
        }

        return allObjectFactories.get(0);
    }

    private static <T> List<ObjectFactory> getAllDefaultObjectFactories(final int metaClassId,
            final PropertyWalker propertyWalker, final Class<T> adaptedClass, final boolean pickBest) {
        
        State state = new State();

        StandaloneSemanticAdapterProvider standaloneSemanticAdapterProvider = ProviderManager.getProviderManager()
                .getAdapter(StandaloneSemanticAdapterProvider.class);
        List<ObjectFactory> objectFactories = standaloneSemanticAdapterProvider.getObjectFactories();

        // A null factory list counts as empty; both candidate lists then stay empty and the result
        // is null.
        int count = (objectFactories == null ? 0 : objectFactories.size());
        ObjectFactory objectFactory = null;

        for (int i=0; i < count; i++) {
            objectFactory = objectFactories.get(i);

            // Exact-match test: STANDALONE qualifies at once, USING_PROPERTY_VALUES only if the
            // factory also accepts the meta class with this property walker, and UNSUPPORTED never
            // qualifies.
            ObjectFactory.CreationTypes creationType = objectFactory.supportsMetaClass(metaClassId, adaptedClass);
            if ((creationType == ObjectFactory.CreationTypes.STANDALONE ||
                    (creationType == ObjectFactory.CreationTypes.USING_PROPERTY_VALUES &&
                            objectFactory.supportsMetaClass(metaClassId, propertyWalker, adaptedClass)))) {

                // A property-based factory is asked with the walker, a standalone one with null.
                if (objectFactory.isDefaultFactory(metaClassId, (creationType == ObjectFactory.CreationTypes.USING_PROPERTY_VALUES ?
                        propertyWalker : null), adaptedClass)) {
                    state.bestMatchObjectFactories.add(objectFactory);
                    state.bestObjectClassIds.add(objectFactory.getSupportedClassForDerivedMetaClass(metaClassId, adaptedClass));
                }
            }

            // Checked for every factory, whatever the exact-match result: any creation type other
            // than UNSUPPORTED for a derived class makes it a base candidate.
            if (objectFactory.supportsDerivedMetaClass(metaClassId, adaptedClass) != ObjectFactory.CreationTypes.UNSUPPORTED) {
                state.baseObjectFactories.add(objectFactory);
                state.baseObjectClassIds.add(objectFactory.getSupportedClassForDerivedMetaClass(metaClassId, adaptedClass));
            }
        }

        if (state.bestMatchObjectFactories.size() == 1) {
            return state.unmodifiableBestMatchObjectFactories;
        } else if (state.bestMatchObjectFactories.size() > 1) {

            if (!pickBest) {
                return state.unmodifiableBestMatchObjectFactories;
            }

            ObjectFactory bestObjectFactory = null;
            int bestObjectClassId = -1;

            // first of all we will find the most derived class using inheritance.
            int otherBestObjectClassId;
            // Each id is compared only with the current winner: the first nonzero id is taken, and
            // a later id replaces it when isSuperMetaClassOf(current, later) is true. For ids [0,
            // 5, 7] where that call is true for (5, 7), 0 is skipped, 5 is taken and then 7 wins.
            for (int i=0; i < state.bestObjectClassIds.size(); i++) {

                otherBestObjectClassId = state.bestObjectClassIds.get(i);

                if (otherBestObjectClassId == 0) {
                    // factory reports no supported class; ignore it here
                    continue;
                }

                if (bestObjectClassId==-1 ||
                        IClassUtils.isSuperMetaClassOf(bestObjectClassId, otherBestObjectClassId)) {
                    bestObjectClassId = otherBestObjectClassId;
                    bestObjectFactory = state.bestMatchObjectFactories.get(i);
                }
            }

            // Reached only when every best match reported class id 0; the first property-based
            // factory is then chosen.
            if (bestObjectFactory == null) {
                // pickup the property based factory.

                for (int i=0; i < state.bestMatchObjectFactories.size(); i++) {
                    objectFactory = state.bestMatchObjectFactories.get(i);

                    ObjectFactory.CreationTypes creationType = objectFactory.supportsMetaClass(metaClassId, adaptedClass);
                    if (creationType == ObjectFactory.CreationTypes.USING_PROPERTY_VALUES) {
                        bestObjectFactory = state.bestMatchObjectFactories.get(i);
                        break;
                    }
                }
            }

            if (bestObjectFactory == null) {
                // fall back to the first matching factory
                bestObjectFactory = state.bestMatchObjectFactories.get(0);
            }

            // Reducing the working list to the winner makes the returned view hold just that
            // factory.
            state.bestMatchObjectFactories.clear();
            state.bestMatchObjectFactories.add(bestObjectFactory);

            return state.unmodifiableBestMatchObjectFactories;


        } else if (state.baseObjectFactories.size() > 0) {
            
            // No exact match: base candidates are reduced the same way from the first entry, but
            // class id 0 is not skipped here.
            objectFactory = state.baseObjectFactories.get(0);
            int baseObjectClassId = state.baseObjectClassIds.get(0);

            // prefer the factory with the most derived class.
            int otherObjectClassId;
            for (int i=1; i < state.baseObjectClassIds.size(); i++) {

                otherObjectClassId = state.baseObjectClassIds.get(i);
                if (IClassUtils.isSuperMetaClassOf(baseObjectClassId, otherObjectClassId)) {
                    baseObjectClassId = otherObjectClassId;
                    objectFactory = state.baseObjectFactories.get(i);
                }
            }

            state.baseObjectFactories.clear();
            state.baseObjectFactories.add(objectFactory);
            return state.unmodifiableBaseObjectFactories;
        }

        return null;
    }

    
}
