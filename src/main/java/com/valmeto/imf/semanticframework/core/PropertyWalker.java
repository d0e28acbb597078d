package com.valmeto.imf.semanticframework.core;

import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator;

import java.util.List;

/**
 * Property Walker provides access to property values.
 *<p>
 * Property Walker expect to be able to handle two types of String property paths.
 *<nl>
 * <li>Simple: These path are simple "&lt;Property&gt;", within the context of the walker object. For example.
 * getPropertyValue("firstName")
 * <li>Complex: These path can access other objects using "modelClass" names. For example, PropertyWalker
 * could be over a Person object. So "firstName" is one outcome and "EmailAddress/emailId" would be another.
 *</nl>
 * Notes:
 *<nl>
 * <li>The Property Walker does not handle second class getProperties. These are expected to be mapped on to property references
 * <li>Property Walker handles the lack of a property gracefully returning a null for the property value.
 *</nl>
 */

public interface PropertyWalker {
	
	/**
	 * Return the property value for the stated property path. (This can be "firstName" or
	 * "EmailAddress/emailId").  An "expressionized" property is also handled here. See expressions.
	 * @param propertyPath
	 * @return The property value
	 */
	public Object getPropertyValue(String propertyPath);
	
	/**
	 * Return the value that would be computed using the passed Expression. The expression
	 * is encapsulated by contained in the ExpressionEvaluator can be substitutions.
	 * @param expr
	 * @return The evaluated expression value
	 */
	public Object getExpressionValue(ObjectExpressionEvaluator expr);
	
	/**
	 * Return the property value for the stated list of property paths.
	 * @param propertyPathList	The property paths
	 * @return      The property values. The values are provide as Objects in a List.
	 */
	public List<Object> getAllPropertyValuesByString(List<String> propertyPathList);
	
	/**
	 * Returns a property for the stated property
	 * @param property
	 * @return The property value
	 */
	public Object getPropertyValue(IProperty property);
	
	/**
	 * Returns a property for the stated List of properties
	 * @param properties List of Properties
	 * @return      The property values. The values are provide as Objects in a List.
	 */
	public List<Object> getAllPropertyValues(List<IProperty> properties);
	
	public boolean supportsPropertyPath();
}
