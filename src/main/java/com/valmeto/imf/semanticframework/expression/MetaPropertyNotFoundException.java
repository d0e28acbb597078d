package com.valmeto.imf.semanticframework.expression;

/**
 * Thrown to indicate that the expression
 * could not be resolved in the metaclass.
 * 
 * @apiviz.composedOf com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator
 * @apiviz.stereotype thrown 
 * @apiviz.landmark
 */
public final class MetaPropertyNotFoundException extends RuntimeException { 

    
    /** An expression that could not be resolved. */
    String propertyName;
    
    /** 
     * Constructor.
     * 
     * @param expression expression that could not be resolved.
     */
    public MetaPropertyNotFoundException(String expression) {
        this.propertyName = expression;
    }
    
    /**
     * Prints only the unresolved name, with no class prefix. getMessage() stays null because no
     * message reaches the superclass.
     */
    public String toString() {
        return propertyName;
    }
}
