/*
 * Maps meta-class ids, optionally narrowed by a requested Java type, to implementation classes,
 * using an ordered list of elements read from the "metaClass" children of a definition node.
 * Lookups try the exact id first and then climb the super meta-class chain from IClassUtils until
 * it returns 0. Each capability query returns the first element, in definition order, that passes
 * its checks. Walker-based lookups also need the element's expression to be true for the walker,
 * and their last result is kept in a single-entry cache. NEEDS_CREATION_PROPERTIES chooses
 * USING_PROPERTY_VALUES over STANDALONE and decides whether a walker must be present to get a
 * class.
 */
package com.valmeto.imf.semanticframework.semantic.standalone.impl;

import com.valmeto.imf.semanticframework.core.PropertyWalker;
import com.valmeto.imf.semanticframework.core.factory.ObjectFactory;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.semantic.standalone.impl.ClassConfigurationElement.ClassConfigurationFlags;

import static com.valmeto.imf.semanticframework.semantic.standalone.impl.ClassConfigurationElement.ClassConfigurationFlags.NEEDS_CREATION_PROPERTIES;
import static com.valmeto.imf.semanticframework.semantic.standalone.impl.ClassConfigurationElement.ClassConfigurationFlags.SUPPORTS_COPY;
import static com.valmeto.imf.semanticframework.semantic.standalone.impl.ClassConfigurationElement.ClassConfigurationFlags.SUPPORTS_DERIVED_CLASSES;
import static com.valmeto.imf.semanticframework.semantic.standalone.impl.ClassConfigurationElement.ClassConfigurationFlags.SUPPORTS_PROPAGATION;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object factory built from an "objectFactory" definition element. It maps meta-class ids, optionally restricted to a semantic
 * interface, to the semantic implementation classes that are instantiated for them.
 */
final class StandaloneObjectFactory implements ObjectFactory {
	
	/**
	 * Internal static convenience class
	 */
	static class State {
		/**
		 * Single-entry cache fields. The walker is held weakly, so once it is collected get()
		 * returns null and a non-null walker can no longer hit this entry. clazz is compared by
		 * reference.
		 */
		int metaClassId;
		WeakReference<PropertyWalker> propertyWalkerReference;
		ClassConfigurationElement classConfigElement;
		Class<?> clazz;
	}
	
	private interface Reflection {
		boolean isDerivedClassOf(String className, String baseClassName);
	}

	private static final String META_CLASS_XML_ELEMENT_NAME = "metaClass";

	/**
	 * Cached result of the last config element lookup
	 */
	private State state;
	
	
	private static Reflection reflection;
	
	/**
	 * Builds the instance on the first call and reuses it afterwards. Both names are loaded
	 * through the anonymous class's loader, and a failure to load either one yields false instead
	 * of an exception.
	 */
	static Reflection getReflection() {
		if (reflection == null) {
			reflection = new Reflection() {

				@Override
				public boolean isDerivedClassOf(String className, String baseClassName) {
					Class loadedClass;
					Class baseClass;
					try {
					    loadedClass = getClass().getClassLoader().loadClass(className);
					    baseClass = getClass().getClassLoader().loadClass(baseClassName);
						return baseClass.isAssignableFrom(loadedClass);
					}
					catch (Exception e) {
						// Classes that cannot be loaded are not treated as derived
						return false;
					}
				}
				
			};
		}
		return reflection;
	}

	/**
	 * Returns a new instance of a standalone object factory. The class will be used to support a series of adaptable meta-class id mappings to
	 * the semantic types.
	 * 
	 * @param node the object factory element whose "metaClass" children are read
	 */
	public static StandaloneObjectFactory createObjectFactoryElement(Node node) {
		// Only direct children named "metaClass" are read, and their document order is kept; every
		// lookup returns the first match in this list, so that order decides which element wins.
		List<ClassConfigurationElement> metaClassElements = new ArrayList<ClassConfigurationElement>();
		NodeList childNodes = node.getChildNodes();
		int childNodeCount = childNodes.getLength();
		for (int i = 0; i < childNodeCount; i++) {
			Node childNode = childNodes.item(i);
			String nodeName = childNode.getNodeName();
			if (META_CLASS_XML_ELEMENT_NAME.equals(nodeName)) {
				metaClassElements.add(ElementUtils.createMetaClassElement(childNode));
			}
		}
		return new StandaloneObjectFactory(metaClassElements);
	}
	// Metaclasses that this factory will be supporting
	private final List<ClassConfigurationElement> metaClassElements;
	private final Map<Integer, List<ClassConfigurationElement>> metaClassIdToConfigElementMap;

	/**
	 * Private constructor for the standalone object factory
	 */
	private StandaloneObjectFactory(List<ClassConfigurationElement> metaClassElements) {
		this.metaClassElements = metaClassElements;
		// Groups elements by id for getConfigElementForDerivedMetaClass; an id that appears
		// several times maps to a list in definition order.
		metaClassIdToConfigElementMap = new HashMap<Integer, List<ClassConfigurationElement>>();
		for (ClassConfigurationElement configElement : metaClassElements) {
			Integer id = configElement.getMetaClassId();
            if (!metaClassIdToConfigElementMap.containsKey(id)) { 
            	metaClassIdToConfigElementMap.put(configElement.getMetaClassId(), new ArrayList<ClassConfigurationElement>());
            }
            metaClassIdToConfigElementMap.get(configElement.getMetaClassId()).add(configElement);
		}
	}

	@Override
	public CreationTypes supportsMetaClass(int metaClassId) {
		// A null class makes checkClass accept every element.
		return supportsMetaClass(metaClassId, null);
	}


	@Override
	public CreationTypes supportsMetaClass(int metaClassId, Class<?> clazz) {
			
		// Checks only the exact id, never ancestors, and evaluates no walker expression. Example:
		// with elements [id 5 without flags, id 5 with NEEDS_CREATION_PROPERTIES], id 5 gives
		// STANDALONE because the first one wins.
		int count = metaClassElements.size();
		for (int i = 0; i < count; i++) {
			ClassConfigurationElement configElement = metaClassElements.get(i);
			if (configElement.getMetaClassId() == metaClassId && checkClass(configElement, clazz)) { 
				return (configElement.checkBitFlag(NEEDS_CREATION_PROPERTIES.ordinal())) ?  CreationTypes.USING_PROPERTY_VALUES : CreationTypes.STANDALONE;
			}
		}
		return CreationTypes.UNSUPPORTED;
	}

	@Override
	public boolean supportsMetaClass(int metaClassId, PropertyWalker propertyWalker, Class<?> clazz) {
		// Unlike the two-argument overloads, this goes through the walker-aware search, including
		// ancestors and the cache, and may fill the cache.
		ClassConfigurationElement classConfigElement = getBestClassConfigElement(metaClassId, propertyWalker, clazz);
		return classConfigElement != null;
	}

	private <T> ClassConfigurationElement getBestClassConfigElement(int metaClassId, PropertyWalker walker, Class<T> clazz) {
		
		// Search order: the cached result, then an exact id match, then elements for an ancestor
		// id that carry SUPPORTS_DERIVED_CLASSES; each candidate must pass checkClass and
		// matchesConfigElement.
		ClassConfigurationElement configElement = getStateConfigElement(metaClassId, walker, clazz);
		if (configElement != null) {
			return configElement;
		}
		else {
		    int count = metaClassElements.size();
		    for (int i = 0; i < count; i++) {
		    	configElement = metaClassElements.get(i);
		    	if (configElement.getMetaClassId() == metaClassId && checkClass(configElement, clazz) && matchesConfigElement(configElement, walker)) {
	                storeStateConfigElement(metaClassId, walker, configElement, clazz);
		    		return configElement;
		    	}
		    }

		    // A super id of 0 means there are no ancestors to try.
		    if (IClassUtils.getSuperClassOf(metaClassId) == 0) {
		    	return null;
		    }
		    count = metaClassElements.size();
		    // Elements form the outer loop and ancestors the inner one, so the first element in
		    // definition order that matches any ancestor wins, not the nearest ancestor. Example:
		    // with ancestry 30 -> 20 -> 10 -> 0 and derived-capable elements listed as [id 10, id
		    // 20], a lookup for 30 returns the id 10 element.
		    for (int i = 0; i < count; i++) {
		    	configElement = metaClassElements.get(i);
		    	int superMetaClassId = IClassUtils.getSuperClassOf(metaClassId);
		    	while (superMetaClassId != 0) {
			    	if (configElement.getMetaClassId() == superMetaClassId && configElement.checkBitFlag(SUPPORTS_DERIVED_CLASSES.ordinal()) && checkClass(configElement, clazz) && matchesConfigElement(configElement, walker)) {
		                storeStateConfigElement(metaClassId, walker, configElement, clazz);
			    		return configElement;
			    	}
		    		superMetaClassId = IClassUtils.getSuperClassOf(superMetaClassId);
		    	}
		    }
			return null;
		}
	}

	private boolean matchesConfigElement(ClassConfigurationElement configElement, PropertyWalker walker) {
		ObjectExpressionEvaluator objectEvaluator = configElement.getObjectEvaluator();
		// A walker and an expression must come together: with neither, the element matches; with
		// both, the expression must evaluate to Boolean TRUE; with only one, it never matches. So
		// a null-walker lookup skips every element that has an expression.
		if (walker == null && objectEvaluator == null) {
			return true;
		}
		else if (walker != null && objectEvaluator != null) {
			Object value = walker.getExpressionValue(objectEvaluator);
			if (value != null && value instanceof Boolean && ((Boolean)value).booleanValue() == true) {
				return true;
			}
			return false;			
		}
		else {
			return false;
		}
	}

	private ClassConfigurationElement getStateConfigElement(int metaClassId, PropertyWalker walker, Class<?> clazz) {
		// A hit needs the same id, the same Class reference, and either the identical walker
		// object or no walker on both sides.
		if (state != null && 
				state.metaClassId == metaClassId && 
				state.clazz == clazz && 
				((walker != null && 
				 state.propertyWalkerReference != null && 
				 walker == state.propertyWalkerReference.get()) ||
				 (walker == null && 
				 state.propertyWalkerReference == null)
				)
		) {
              return state.classConfigElement;
		}
		return null;
	}

	private void storeStateConfigElement(int metaClassId, PropertyWalker walker, ClassConfigurationElement configElement, Class<?> clazz) {
		// A null-walker match is still stored even for flagged elements, and any store overwrites
		// the previous entry.
		if (walker != null
				&& configElement
						.checkBitFlag(ClassConfigurationFlags.NEEDS_CREATION_PROPERTIES
								.ordinal())) {
			return; // This is a configElement class that has variable object
					// creation properties so we do not want to store the
					// match.
		}
		if (state == null) {
			state = new State();
		}
		state.metaClassId = metaClassId;
		state.propertyWalkerReference = (walker != null) ? new WeakReference<PropertyWalker>(walker) : null;
		state.classConfigElement = configElement;
		state.clazz = clazz;
	}

	/**
	 * Will return <code>true</code> if the class configElement is marked as the default implementation for the metaclass
	 */
	@Override
	public boolean isDefaultFactory(int metaClassId, PropertyWalker propertyWalker, Class<?> clazz) {
		// Uses the walker-aware search, so derived-capable ancestor elements also count.
		ClassConfigurationElement classConfigElement = getBestClassConfigElement(metaClassId, propertyWalker, clazz);
		if (classConfigElement == null) {
			return false;
		}
		return isConfigElementBitSet(classConfigElement, ClassConfigurationFlags.IS_DEFAULT);
		
	}

	@Override
	public CreationTypes supportsDerivedMetaClass(int metaClassId) {
		return supportsDerivedMetaClass(metaClassId, null);
	}
	
	@Override
	public CreationTypes supportsDerivedMetaClass(int metaClassId, Class<?> clazz) {
		// Only ancestors are consulted; an element registered for metaClassId itself is ignored
		// here.
		ClassConfigurationElement configElement = getConfigElementForDerivedMetaClass(metaClassId, clazz);
		if (configElement == null) {
			return CreationTypes.UNSUPPORTED;
		}
		return (configElement.checkBitFlag(NEEDS_CREATION_PROPERTIES.ordinal())) ?  CreationTypes.USING_PROPERTY_VALUES : CreationTypes.STANDALONE;
	}

	@Override
	public int getSupportedClassForDerivedMetaClass(int metaClassId, Class<?> clazz) {
		// Example: with ancestry 30 -> 20 -> 10 and a derived-capable element for 20, asking about
		// 30 returns 20; 0 means no ancestor serves it.
		ClassConfigurationElement configElement = getConfigElementForDerivedMetaClass(metaClassId, clazz);
		if (configElement == null) {
		   return 0;
		}
		return configElement.getMetaClassId();
	}

	private ClassConfigurationElement getConfigElementForDerivedMetaClass(int metaClassId, Class<?> clazz) {
		int superMetaClassId = IClassUtils.getSuperClassOf(metaClassId);
		if (superMetaClassId == 0) {
			return null;
		}
		// Climbs from the direct super id toward the root, so here the nearest ancestor wins.
		// Within one id, elements are tried in definition order, and no walker expression is
		// evaluated.
		while (superMetaClassId != 0) {
		    List<ClassConfigurationElement> configElementList = metaClassIdToConfigElementMap.get(superMetaClassId);
		    if (configElementList != null) {
			    for (ClassConfigurationElement configElement : configElementList) {
			    	if (configElement.checkBitFlag(SUPPORTS_DERIVED_CLASSES.ordinal()) && checkClass(configElement, clazz)) {
			    			return configElement;
			    	}
			    }
		    }
		    superMetaClassId = IClassUtils.getSuperClassOf(superMetaClassId);
		}
		return null;
	}

	@Override
	public CreationTypes supportsPropagation(int metaClassId) {
		return supportsPropagation(metaClassId, null);
	}

	public CreationTypes supportsPropagation(int metaClassId, Class<?> clazz) {
		// Exact-id elements come first, then ancestors, where SUPPORTS_PROPAGATION is needed but
		// SUPPORTS_DERIVED_CLASSES is not. A matching element without the flag does not stop the
		// search.
		int count = metaClassElements.size();
		for (int i = 0; i < count; i++) {
			ClassConfigurationElement configElement = metaClassElements.get(i);
			if (configElement.getMetaClassId() == metaClassId && checkClass(configElement, clazz)) {
				if (configElement.checkBitFlag(SUPPORTS_PROPAGATION.ordinal())  ) {
				   return (configElement.checkBitFlag(NEEDS_CREATION_PROPERTIES.ordinal())) ?  CreationTypes.USING_PROPERTY_VALUES : CreationTypes.STANDALONE;
				}
			}
		}
		if (IClassUtils.getSuperClassOf(metaClassId) == 0) {
			return CreationTypes.UNSUPPORTED;
		}
		// Same element-outer, ancestor-inner order as getBestClassConfigElement, so definition
		// order beats ancestor distance.
		for (int i = 0; i < count; i++) {
			ClassConfigurationElement configElement = metaClassElements.get(i);
			int superMetaClassId = IClassUtils.getSuperClassOf(metaClassId);
			while (superMetaClassId != 0) {
				if (configElement.getMetaClassId() == superMetaClassId && checkClass(configElement, clazz)) {
					if (configElement.checkBitFlag(SUPPORTS_PROPAGATION.ordinal())) {
						return (configElement.checkBitFlag(NEEDS_CREATION_PROPERTIES.ordinal())) ?  CreationTypes.USING_PROPERTY_VALUES : CreationTypes.STANDALONE;
					}
				}
				superMetaClassId = IClassUtils.getSuperClassOf(superMetaClassId);
			}
		}
		return CreationTypes.UNSUPPORTED;
	}

	@Override
	public CreationTypes supportsCopy(int metaClassId) {
		return supportsCopy(metaClassId, null);
	}
	
	public CreationTypes supportsCopy(int metaClassId, Class<?> clazz) {
		// Mirrors supportsPropagation with SUPPORTS_COPY as the required flag.
		int count = metaClassElements.size();
		for (int i = 0; i < count; i++) {
			ClassConfigurationElement configElement = metaClassElements.get(i);
			if (configElement.getMetaClassId() == metaClassId && checkClass(configElement, clazz)) {
				if (configElement.checkBitFlag(SUPPORTS_COPY.ordinal())  ) {
				   return (configElement.checkBitFlag(NEEDS_CREATION_PROPERTIES.ordinal())) ?  CreationTypes.USING_PROPERTY_VALUES : CreationTypes.STANDALONE;
				}
			}
		}
		if (IClassUtils.getSuperClassOf(metaClassId) == 0) {
			return CreationTypes.UNSUPPORTED;
		}
		for (int i = 0; i < count; i++) {
			ClassConfigurationElement configElement = metaClassElements.get(i);
			int superMetaClassId = IClassUtils.getSuperClassOf(metaClassId);
			while (superMetaClassId != 0) {
				if (configElement.getMetaClassId() == superMetaClassId && checkClass(configElement, clazz)) {
					if (configElement.checkBitFlag(SUPPORTS_COPY.ordinal())) {
						return (configElement.checkBitFlag(NEEDS_CREATION_PROPERTIES.ordinal())) ?  CreationTypes.USING_PROPERTY_VALUES : CreationTypes.STANDALONE;
					}
				}
				superMetaClassId = IClassUtils.getSuperClassOf(superMetaClassId);
			}
		}
		return CreationTypes.UNSUPPORTED;
	}

	@Override
	public <T> T createObject(int metaClassId, PropertyWalker propertyWalker, Class<T> clazz) {
		// Null comes both from an unresolved class and from a failed instantiation; newInstance
		// needs an accessible no-argument constructor, and any exception it throws is swallowed.
		Class<T> newClazz = getImplementationClassType(metaClassId, propertyWalker, clazz);
		if (newClazz != null) {
			try {
				return newClazz.newInstance();
			} catch (Exception e) {
				// if the class cannot be instantiated, we return null
			}
		}
		return null;
		
	}
	
	@SuppressWarnings("unchecked")
	public <T> Class<T> getImplementationClassType(int metaClassId, PropertyWalker propertyWalker, Class<T> clazz) {	
		ClassConfigurationElement classConfigElement = getBestClassConfigElement(metaClassId, propertyWalker, clazz);
		if (classConfigElement == null) {
			return null;
		}
		boolean hasCreationProperties = isConfigElementBitSet(classConfigElement, NEEDS_CREATION_PROPERTIES);
		// The walker must be present exactly when the element needs creation properties. Example:
		// a null walker with a flagged element, or a walker with an unflagged one, both give null
		// even though a match was found.
		if ((propertyWalker == null && hasCreationProperties) || (propertyWalker != null && !hasCreationProperties)) {
			return null;
		}
		// The cast is unchecked; the loaded class is not verified against T.
		return (Class<T>) loadClassFromBundle(classConfigElement.getSemanticImplementationClassName());
	}
	
	private <T> Class<T> loadClassFromBundle(String className) {
		Class<T> clazz;
		try {
			// Uses this factory's own class loader; a missing class gives null.
			clazz = (Class<T>) getClass().getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			clazz = null;
		}
		return clazz;
	}
	
	private <T> boolean checkClass(ClassConfigurationElement configElement, Class<T> clazz) {
		// A null class accepts every element, and an element without an interface name is rejected
		// whenever a class is requested. Otherwise the named interface must equal the requested
		// class or be a subtype of it, so requesting a base interface accepts an element that
		// names a derived one.
		if (clazz == null) {
			return true;
		}
		String className = configElement.getSemanticInterfaceName();
		if (className == null) {
			return false;
		}
		return clazz.getName().equals(className) || getReflection().isDerivedClassOf(className, clazz.getName());
	}

	private boolean isConfigElementBitSet(ClassConfigurationElement classConfigElement, ClassConfigurationFlags flag) {
		return classConfigElement.checkBitFlag(flag.ordinal());
	}
}
