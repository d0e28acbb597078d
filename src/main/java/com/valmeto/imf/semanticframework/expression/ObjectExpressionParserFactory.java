package com.valmeto.imf.semanticframework.expression;

import com.valmeto.imf.semanticframework.expression.impl.ObjectExpressionParserImpl;

/**
 * A public factory for the object expression parser implementation.
 * 
 */
public final class ObjectExpressionParserFactory {
	
	/**
	 * Returns the singleton instance of the parser implementation.
	 */
	public static final ObjectExpressionParser OBJECT_PARSER = new ObjectExpressionParserImpl();

}
