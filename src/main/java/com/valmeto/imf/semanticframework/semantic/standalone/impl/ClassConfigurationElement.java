/*
 * Holds one metaclass entry read from configuration: the metaclass name and its resolved id, the
 * semantic interface and implementation class names, an optional parsed creation condition, and
 * boolean options kept in a BitSet indexed by ClassConfigurationFlags ordinals. The constructor
 * resolves the id, parses the condition and turns the raw attribute strings into flags, and
 * callers then test a flag with checkBitFlag(flag.ordinal()).
 */
package com.valmeto.imf.semanticframework.semantic.standalone.impl;

import com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionParser;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionParserFactory;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;

import java.util.BitSet;

/**
 * Contains information about the metaclass related classes from the XML configuration file.
 */
final class ClassConfigurationElement
{
    /**
     * Compared with equals, so only the exact lowercase text matches; "TRUE" or "yes" count as
     * neither value.
     */
    private static final String TRUE_VALUE = "true";
    private static final String FALSE_VALUE = "false";
    
    /**
     * Each flag's bit in bitflags is its ordinal, so reordering these constants changes which bit
     * every flag reads and writes.
     */
    enum ClassConfigurationFlags
    {
        IS_DEFAULT,
        USES_PROPERTY_VALUE_IMPL,
        SUPPORTS_DERIVED_CLASSES,
        NEEDS_CREATION_PROPERTIES,
        SUPPORTS_PROPAGATION,
        SUPPORTS_COPY
    }

    private String metaClassName;
    private int metaClassId;
    private String semanticInterfaceName;
    private String semanticImplementationClassName;

    /**
     * Starts with every flag clear; only the constructor and setBitFlag change it.
     */
    private BitSet bitflags = new BitSet();

    private ObjectExpressionEvaluator objectEvaluator;
    
    ClassConfigurationElement(String metaClassName, String semanticInterfaceName,
            String semanticImplementationClassName, String creationCondition, String defaultSemanticWrapper,
            String supportsDerivedClasses, String supportsPropagation, String supportsCopy)
    {
        this.metaClassName = metaClassName;
        // The id is looked up from the name once here and stored alongside it.
        this.metaClassId = IClassUtils.getMetaClassId(metaClassName);
        this.semanticInterfaceName = semanticInterfaceName;
        this.semanticImplementationClassName = semanticImplementationClassName;
        // A null or empty condition leaves objectEvaluator null and NEEDS_CREATION_PROPERTIES
        // clear; otherwise the condition is parsed against the named metaclass and the flag is
        // set.
        if (creationCondition != null && creationCondition.length() > 0)
        {
            ObjectExpressionParser objectParser = ObjectExpressionParserFactory.OBJECT_PARSER;
            ObjectExpressionEvaluator objectExprEvaluator = objectParser.parse(creationCondition, IClassUtils.getMetaClass(metaClassName));
            this.setObjectEvaluator(objectExprEvaluator);
            this.setBitFlag(ClassConfigurationFlags.NEEDS_CREATION_PROPERTIES.ordinal(), true);
        }
        // IS_DEFAULT is on unless the attribute is exactly "false", while the other three are off
        // unless exactly "true"; for example, with no attributes at all IS_DEFAULT is set and
        // SUPPORTS_COPY is clear.
        this.setDefaultConfigElementBitFlag(defaultSemanticWrapper, ClassConfigurationFlags.IS_DEFAULT);
        this.setConfigElementBitFlag(supportsDerivedClasses, ClassConfigurationFlags.SUPPORTS_DERIVED_CLASSES);
        this.setConfigElementBitFlag(supportsPropagation, ClassConfigurationFlags.SUPPORTS_PROPAGATION);
        this.setConfigElementBitFlag(supportsCopy, ClassConfigurationFlags.SUPPORTS_COPY);
    }

    public String getMetaClassName()
    {
        return this.metaClassName;
    }

    public int getMetaClassId()
    {
        return this.metaClassId;
    }

    public String getSemanticInterfaceName()
    {
        return this.semanticInterfaceName;
    }

    public String getSemanticImplementationClassName()
    {
        return this.semanticImplementationClassName;
    }

    /**
     * Takes a raw ordinal rather than the enum; an index beyond the last set bit reads as false.
     */
    public boolean checkBitFlag(int ordinal)
    {
        return this.bitflags.get(ordinal);
    }

    public void setBitFlag(int ordinal, boolean value)
    {
        if (value)
        {
            this.bitflags.set(ordinal);
        }
        else
        {
            this.bitflags.clear(ordinal);
        }
    }

    public ObjectExpressionEvaluator getObjectEvaluator()
    {
        return this.objectEvaluator;
    }

    public void setObjectEvaluator(ObjectExpressionEvaluator objectEvaluator)
    {
        this.objectEvaluator = objectEvaluator;
    }

    private void setDefaultConfigElementBitFlag(String value, ClassConfigurationFlags flag)
    {
        // Set first and cleared only for an explicit "false", so null or any other text leaves the
        // flag on.
        this.setBitFlag(flag.ordinal(), true);
        if (value != null && value.equals (ClassConfigurationElement.FALSE_VALUE))
            this.setBitFlag(flag.ordinal(), false);
    }

    private void setConfigElementBitFlag(String value, ClassConfigurationFlags flag)
    {
        // Only ever sets the bit; an absent or non-"true" value leaves it as it was.
        if (value != null &&  value.equals (ClassConfigurationElement.TRUE_VALUE))
            this.setBitFlag(flag.ordinal(), true);
    }
}
