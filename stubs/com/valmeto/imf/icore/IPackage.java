/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

import java.lang.reflect.Constructor;

/**
 * The package of the model classes, with the factory that makes their instances.
 */
public class IPackage {

    private final Factory factory = new Factory();

    public Factory getFactory() {
        return factory;
    }

    public static class Factory {

        /**
         * Makes a new instance of the model class through its no-argument constructor.
         */
        public Object create(IClass metaClass) {
            try {
                Constructor<?> constructor = metaClass.javaClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create " + metaClass.getQualifiedName(), e);
            }
        }
    }
}
