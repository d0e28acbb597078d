/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

/**
 * A type of the model, named after its Java class: a model class, an enumeration or a value
 * type such as String or int.
 */
public class IType {

    final Class<?> javaClass;

    public IType(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public String getQualifiedName() {
        return javaClass.getName();
    }

    /**
     * True only for a Java primitive such as int; a String, an enumeration or a model class is
     * not primitive.
     */
    public boolean isPrimitive() {
        return javaClass.isPrimitive();
    }
}
