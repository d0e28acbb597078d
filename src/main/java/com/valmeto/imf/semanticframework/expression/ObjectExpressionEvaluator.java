package com.valmeto.imf.semanticframework.expression;

import com.valmeto.imf.icore.IType;

/**
 * An object expression evaluator. It evaluates objects for a given expression. 
 * 
 * @apiviz.uses com.valmeto.imf.icore.IType - -
 */
public interface ObjectExpressionEvaluator {

    /** 
     * Types of evaluation supported by this object expression evaluator
     * instance. 
     * 
     * @return Evaluation type
     */
    EvaluationType getEvaluationType();
    
    /**
     * Can the expression be evaluated for the object?
     * 
     * @param o Object
     * @return true If the expression can be evaluated for the object.
     */
    boolean canEvaluate(Object o);
    
    /**
     * Meta type of the evaluation result.
     * 
     * @return Evaluation result's meta type. null for some cases
     */
    IType getEvaluationMetaType();
    
    /**
     * Meta class id for the evaluation result.
     * 
     * @return Meta class of the evaluation result.
     */
    int getEvaluationMetaClassId();
    
    /**
     * Meta class id of objects this expression evaluates.
     * 
     * @return Meta class of this expression.
     */
    int getEvaluatedMetaClassId();
    
    /**
     * Evaluate the expression for the object.
     * 
     * @param o Object the expression is evaluated for. 
     * @return Result of the evaluation. null for EvaluationType.CONDITIONAL
     * @throws IllegalArgumentException If the object cannot be evaluated.
     * @see #canEvaluate(Object)
     */
    Object evaluate(Object o);
    
    /**
     * Result kinds that getEvaluationType() reports. Under evaluate's contract, a CONDITIONAL
     * evaluator returns null. Reordering the constants changes their ordinal() values, and
     * anything keyed on ordinals would see that change.
     */
    public enum EvaluationType {
        OBJECT,
        OBJECT_COLLECTION,
        METACLASS,
        CONDITIONAL,
        SIZE,
        ID,
        IDENTITY,
        UNDETERMINISTIC;
    }
}
