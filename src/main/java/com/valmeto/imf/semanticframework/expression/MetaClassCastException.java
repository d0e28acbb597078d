package com.valmeto.imf.semanticframework.expression;

/**
 * Thrown to indicate that the meta class cast failed.
 * 
 * @apiviz.composedOf com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator
 * @apiviz.stereotype thrown 
 * @apiviz.landmark
 */
public final class MetaClassCastException extends RuntimeException {

    /** Meta class for metaClassName. */
    String metaClassName;
    
    /** Meta class for the cast. */
    String metaClassCastName;
    
    /**
     * Constructor.
     * 
     * @param metaClassName Meta class for metaClassName. 
     * @param metaClassCastName Meta class for metaClassCastName.
     */
    public MetaClassCastException(String metaClassName, String metaClassCastName) {
        this.metaClassName = metaClassName;
        this.metaClassCastName = metaClassCastName;
    }
    
    /**
     * No message reaches the superclass, so getMessage() is null. Only this form carries the
     * names: "A" and "B" print as "A cannot be cast to B", and a null name prints as "null".
     */
    public String toString() {
        return metaClassName + " cannot be cast to " + metaClassCastName;
    }
}
