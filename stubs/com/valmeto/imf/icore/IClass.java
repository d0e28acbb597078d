/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

/**
 * A model class. A caller declares one in the public static ICLASS field of its Java class, with
 * the ICLASS of the Java super class as its super class.
 */
public class IClass extends IType {

    private static final IPackage PACKAGE = new IPackage();

    private final IClass superClass;
    private final IClassKind classKind;
    private final boolean seeded;
    private final boolean internallyReferable;
    private final IProperty[] properties;

    public IClass(Class<?> javaClass, IClass superClass, IClassKind classKind, boolean seeded,
            boolean internallyReferable, IProperty... properties) {
        super(javaClass);
        this.superClass = superClass;
        this.classKind = classKind;
        this.seeded = seeded;
        this.internallyReferable = internallyReferable;
        this.properties = properties;
    }

    /**
     * @return the property of that name, declared here or on an ancestor; null if there is none.
     */
    public IProperty getProperty(String name) {
        for (IProperty property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return superClass == null ? null : superClass.getProperty(name);
    }

    public IClass getSuperClass() {
        return superClass;
    }

    public IClassKind getClassKind() {
        return classKind;
    }

    public boolean isSeeded() {
        return seeded;
    }

    public boolean isInternallyReferable() {
        return internallyReferable;
    }

    public IPackage getPackage() {
        return PACKAGE;
    }
}
