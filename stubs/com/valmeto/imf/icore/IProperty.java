/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

/**
 * A property of a model class.
 */
public class IProperty {

    private final String name;
    private final IType type;
    private final boolean collection;
    private final boolean containment;
    private final boolean aggregation;

    public IProperty(String name, IType type, boolean collection, boolean containment, boolean aggregation) {
        this.name = name;
        this.type = type;
        this.collection = collection;
        this.containment = containment;
        this.aggregation = aggregation;
    }

    public String getName() {
        return name;
    }

    public IType getType() {
        return type;
    }

    public boolean isCollection() {
        return collection;
    }

    /**
     * A plain value, such as a String or an int: neither a model object nor an enumeration.
     */
    public boolean isPrimitive() {
        return !(type instanceof IClass || type instanceof IEnumeration);
    }

    public boolean isEnum() {
        return type instanceof IEnumeration;
    }

    public boolean isContainment() {
        return containment;
    }

    public boolean isAggregation() {
        return aggregation;
    }
}
