package com.valmeto.imf.semanticframework.core.factory;

import com.valmeto.imf.semanticframework.core.PropertyWalker;

/**
 * Factory that creates objects for meta classes and reports which meta classes
 * it supports, either standalone or using property values.
 */
public interface ObjectFactory extends ExtensionObjectFactory {

    /**
     * How a factory can build a meta class. AbstractObjectFactoryImpl accepts STANDALONE on its
     * own, but accepts USING_PROPERTY_VALUES only after the PropertyWalker overload of
     * supportsMetaClass also returns true.
     */
    public static enum CreationTypes {
        /**
         * The factory cannot create the meta class. A factory counts as a derived-class fallback
         * for any answer other than this one.
         */
        UNSUPPORTED,
        /**
         * Creatable from the meta class id alone, so isDefaultFactory is then asked with a null
         * walker.
         */
        STANDALONE,
        /**
         * Creation depends on property values read through a PropertyWalker, and that walker is
         * passed on to isDefaultFactory.
         */
        USING_PROPERTY_VALUES
    }

    /**
     * Using this method caller of ObjectFactory can find out if factory implementation supports
     * propagation for provided meta class
     *
     * @param metaClassId
     * @return
     */
    public CreationTypes supportsPropagation(final int metaClassId);

    /**
     * Using this method caller of ObjectFactory can find out if factory implementation supports
     * copy for provided meta class
     *
     * @param metaClassId
     * @return
     */
    public CreationTypes supportsCopy(final int metaClassId);

    /**
     * Using this method caller of ObjectFactory can find out if factory implementation supports
     * meta class without using property walker - i.e. support exact match creation of given meta class.
     *
     * @param metaClassId
     * @return
     */
    public CreationTypes supportsMetaClass(final int metaClassId);

    /**
     * Using this method caller of ObjectFactory can find out if factory implementation supports
     * meta class without using property walker - i.e. support exact match creation for provide adapted class
     *
     * @param metaClassId
     * @param adaptedClass
     * @return
     */
    public CreationTypes supportsMetaClass(final int metaClassId, final Class<?> adaptedClass);

    /**
     * Using this method caller of ObjectFactory can find out if factory implementation supports
     * given metaClass using property walker, i.e. metaClass can be derived in the context of
     * given property walker.
     *
     * @param metaClassId
     * @param propertyWalker
     * @param adaptedClass
     * @return
     */
    public boolean supportsMetaClass(final int metaClassId, final PropertyWalker propertyWalker, Class<?> adaptedClass);

    /**
     * Using this method caller of ObjectFactory can find out if factory implementation supports
     * metaClass where instantiation of a derived class can satisfy the request.
     *
     * @param metaClassId
     * @return
     */
    public CreationTypes supportsDerivedMetaClass(final int metaClassId);

    /**
     * Using this method caller of ObjectFactory can find out if factory implementation supports
     * metaClass where instantiation of a derived class for provided adapted class
     * can satisfy the request.
     *
     * @param metaClassId
     * @return
     */
    public CreationTypes supportsDerivedMetaClass(final int metaClassId, final Class<?> adapatedClass);

    /**
     * Using this method caller of ObjectFactory can find concrete class implemented by
     * this factory to represent given metaClass or any of the derived classes.
     *
     * @param metaClassId
     * @return class id of concrete class to represent given meta class or 0 if this factory doesn't support the use.
     */
    public int getSupportedClassForDerivedMetaClass(final int metaClassId, final Class<?> adaptedClass);

    /**
     * Tells whether this factory is a default factory for the given meta class.
     *
     * @param metaClassId
     * @param propertyWalker
     * @param adaptedClass
     * @return
     */
    public boolean isDefaultFactory(final int metaClassId, final PropertyWalker propertyWalker, Class<?> adaptedClass);

}
