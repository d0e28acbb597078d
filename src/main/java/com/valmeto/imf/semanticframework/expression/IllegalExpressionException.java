package com.valmeto.imf.semanticframework.expression;

/**
 * Thrown to indicate that the expression
 * could not be resolved in the metaclass.
 * 
 * @apiviz.composedOf com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator
 * @apiviz.stereotype thrown 
 * @apiviz.landmark
 */
public final class IllegalExpressionException extends RuntimeException { 

    
    /** An expression that could not be resolved. */
    String expression;
    
    /** 
     * Constructor.
     * 
     * @param expression expression that could not be resolved.
     */
    public IllegalExpressionException(String expression) {
        // The expression is kept only in this field; no message reaches the superclass, so
        // getMessage() returns null.
        this.expression = expression;
    }
    
    /**
     * Replaces Throwable's default form, so logs show only the expression, with no class name in
     * front.
     */
    public String toString() {
        return expression;
    }
}
