package com.valmeto.imf.semanticframework.expression;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.semanticframework.expression.impl.ObjectExpressionParserImpl;

/**
 * Parser for object expressions. Generates the <code>ObjectExpressionEvaluator</code> for
 * the given expression for a meta class.
 * 
 * @see com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator
 */
public interface ObjectExpressionParser {
	
	/**
	 * Returns the singleton instance of the object expression parser.
	 */
	public static final ObjectExpressionParser INSTANCE = new ObjectExpressionParserImpl();
	

    /**
     * Parse the object expression for the given metaclass id.  All tokens within the
     * expression need to belong to the metaclass or any of its ancestors.
     * 
     * @param expression Expression. Cannot be empty.
     * @param semanticClassId Meta class for the expression. Cannot be empty.
     * @return Object expression evaluator for the expression.
     * @throws MetaPropertyNotFoundException If the expression has an unresolvable token.
     * @throws IllegalExpressionException If the result type for different 
     *                                   tokens within the expression could not
     *                                   be resolved.  
     */
    public ObjectExpressionEvaluator parse(String expression, int semanticClassId);
    
    /**
     * Parse the object expression for the given meta class.  All tokens within the
     * expression need to belong to the metaclass or any of its ancestors.
     * 
     * @param expression Expression. Cannot be empty.
     * @param semanticClass Meta class for the expression. Cannot be empty.
     * @return Object expression evaluator for the expression.
     * @throws MetaPropertyNotFoundException If the expression has an unresolvable token.
     * @throws IllegalExpressionException If the result type for different 
     *                                   tokens within the expression could not
     *                                   be resolved.  
     * @see #parse(String, int)  
     */
    public ObjectExpressionEvaluator parse(String expression,
    		                               IClass semanticClass);
}
