/*
 * Builds a ClassConfigurationElement from one DOM element by reading its name, class,
 * implementationClass, creationCondition, default, supportsDerivedClasses, supportsPropagation and
 * supportsCopy attributes. Each attribute is trimmed when present and passed as null when absent,
 * leaving defaults and the true/false reading to the element's constructor.
 */
package com.valmeto.imf.semanticframework.semantic.standalone.impl;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class ElementUtils
{
    /**
     * Looked up by exact name in the node's attribute map, so the configuration markup must use
     * these spellings and this case.
     */
    private static final String NAME_XML_ATTRIBUTE_NAME = "name";
    private static final String IMPLEMENTATION_CLASS_XML_ATTRIBUTE_NAME = "implementationClass";
    private static final String SUPPORT_DERIVED_CLASS_XML_ATTRIBUTE_NAME = "supportsDerivedClasses";
    private static final String DEFAULT_XML_ATTRIBUTE_NAME = "default";
    private static final String SUPPORTS_PROPAGATION_XML_ATTRIBUTE_NAME = "supportsPropagation";
    private static final String SUPPORTS_COPY_XML_ATTRIBUTE_NAME = "supportsCopy";
    private static final String CREATION_CONDITION_XML_ATTRIBUTE_NAME = "creationCondition";
    /**
     * This attribute supplies the semantic interface name, not the implementation class.
     */
    private static final String CLASS_XML_ATTRIBUTE_NAME = "class";
    
    
    /**
     * Expects an element node: DOM returns null from getAttributes for other node kinds, and the
     * first getNamedItem would then fail.
     */
    static ClassConfigurationElement createMetaClassElement(Node node)
    {
        NamedNodeMap map = node.getAttributes();

        Node nameAttributeNode = map.getNamedItem(ElementUtils.NAME_XML_ATTRIBUTE_NAME);
        // Trimming lets a value such as " true " still match in the constructor; a whitespace-only
        // value becomes empty, which for creationCondition is treated the same as absent.
        String metaClassName = (nameAttributeNode == null)? null :
                nameAttributeNode.getNodeValue().trim();

        Node implementationClassAttributeNode =
            map.getNamedItem(ElementUtils.IMPLEMENTATION_CLASS_XML_ATTRIBUTE_NAME);
        String semanticImplementationClassName = (implementationClassAttributeNode == null) ? null :
            implementationClassAttributeNode.getNodeValue().trim();
        
        Node supportsDerivedClassesAttributeNode =
            map.getNamedItem(ElementUtils.SUPPORT_DERIVED_CLASS_XML_ATTRIBUTE_NAME);
        String supportsDerivedClasses = (supportsDerivedClassesAttributeNode == null) ? null :
            supportsDerivedClassesAttributeNode.getNodeValue().trim();
        
        Node defaultSemanticWrapperNode =
            map.getNamedItem(ElementUtils.DEFAULT_XML_ATTRIBUTE_NAME);
        String defaultSemanticWrapper = (defaultSemanticWrapperNode == null) ? null :
            defaultSemanticWrapperNode.getNodeValue().trim();
        
        Node supportsPropagationAttributeNode =
            map.getNamedItem(ElementUtils.SUPPORTS_PROPAGATION_XML_ATTRIBUTE_NAME);
        String supportsPropagation = (supportsPropagationAttributeNode == null) ? null :
            supportsPropagationAttributeNode.getNodeValue().trim();
        
        Node supportsCopyAttributeNode =
            map.getNamedItem(ElementUtils.SUPPORTS_COPY_XML_ATTRIBUTE_NAME);
        String supportsCopy = (supportsCopyAttributeNode == null) ? null :
            supportsCopyAttributeNode.getNodeValue().trim();

        Node creationConditionAttributeNode =
            map.getNamedItem(ElementUtils.CREATION_CONDITION_XML_ATTRIBUTE_NAME);
        String creationCondition = (creationConditionAttributeNode == null) ? null :
            creationConditionAttributeNode.getNodeValue().trim();
        
        Node classAttributeNode = map.getNamedItem(ElementUtils.CLASS_XML_ATTRIBUTE_NAME);
        String semanticInterfaceName = (classAttributeNode == null) ? null :
            classAttributeNode.getNodeValue().trim();

        // The argument order differs from the reading order: the interface name from the class
        // attribute goes second and the implementation class third.
        return new ClassConfigurationElement( metaClassName, semanticInterfaceName,
                semanticImplementationClassName, creationCondition, defaultSemanticWrapper,
                supportsDerivedClasses, supportsPropagation, supportsCopy);
    }
}
