package com.valmeto.imf.semanticframework.metadata.utils;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IClassKind;
import com.valmeto.imf.icore.IEnumeration;
import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.semanticframework.metadata.core.IClassLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Non-instantiable utility class for providing class specific operations required by or
 * sharable across multiple clients.
 */
public final class IClassUtils {

	public static final String NAME = "name";

	/**
	 * Gets the meta class for the class's fully-qualified name.
	 * @param name Meta class's fully qualified-name.
	 * @return The meta class if found; {@code null} if not found.
	 */
	public static IClass getMetaClass(String name) {
		return IClassLoader.getInstance().getMetaClass(name);
	}
	
	/**
	 * Gets the meta class for the class's identifier.
	 * @param classId Meta class's identifier.
	 * @return The meta class if found; {@code null} if not found.
	 */
	public static IClass getMetaClass(int classId) {
		// An id that was never assigned yields null.
		return IClassLoader.getInstance().getMetaClass(classId);
	}
	
	/**
	 * Returns the identifier of class from the meta class. 
	 * 
	 * @param metaClass Meta class.
	 * @return The identifier of class from the meta class. 
	 */
	public static int getMetaClassId(IClass metaClass) {
		// The id is keyed by qualified name, so distinct IClass objects with the same name share
		// one id.
		return IClassLoader.getInstance().getMetaClassId(metaClass);
	}
	
	/**
	 * Returns the identifier of class from the class name. 
	 * 
	 * @param metaClassName Meta class name.
	 * @return The identifier of class from the class name.
	 */
	public static int getMetaClassId(String metaClassName) {
		// A name seen for the first time gets a new id, so this never returns 0.
		return IClassLoader.getInstance().getMetaClassId(metaClassName);
	}
	
	/**
	 * Returns the name of class from the meta class identifier. 
	 * 
	 * @param metaClassId Meta class identifier.
	 * @return The name of class for the meta class identifier.
	 */
	public static String getMetaClassName(int metaClassId) {
		return IClassLoader.getInstance().getMetaClassName(metaClassId);
	}
	
	/**
	 * Returns the property of the given name defined in the meta class definition.
	 * The class of the {@code metaClass} is inspected for a property of the name 
	 * <tt>propertyName</tt>.
	 * 
	 * @param metaClass Meta class to query the property from.
	 * @param propertyName Name of the property to be inspected in the meta class.
	 * @return Property named by <tt>propertyName</tt> for the {@code metaClass}; 
	 * 		   {@code null}, if no property found. 
	 */
	public static IProperty getProperty(IClass metaClass, String propertyName){
		return metaClass.getProperty(propertyName);
	}
	
	/**
	 * Get the super class id of the class referenced by
	 * <tt>metaClassId</tt>.
	 * 
	 * @param metaClassId Meta class id.
	 * @return Meta class id of the super class of the class for the meta class
	 * 		   id
	 */
	public static int getSuperClassOf(int metaClassId) {
		// Returns 0 when there is no super class or it cannot be loaded. An interface's first
		// super-interface counts as its super class.
		return IClassLoader.getInstance().getSuperClassOf(metaClassId);
	}
	
	/**
	 * Is the class of the given id aggregate?
	 * 
	 * @param metaClassId Meta class id.
	 * @return true If the class of the given id is aggregate; false,
	 *         otherwise.
	 */
	public static boolean isAggregate(int metaClassId) {
		// The loader answers false for every id.
		return IClassLoader.getInstance().isAggregate(metaClassId);
	}
	
	public static boolean isAggregate(IClass metaClass){
	    // Looking up the id registers the class name as a side effect, even though the answer is
	    // always false.
	    return IClassLoader.getInstance().isAggregate(getMetaClassId(metaClass));
	}
	
	/**
	 * Checks whether the property is a collection of elements or a single
	 * element.
	 * 
	 * @param property Property to check for multiplicity.
	 * @return Returns {@code true} when the property is a collection ; {@code
	 * 		   false} otherwise.
	 */
	public static boolean isCollection(IProperty property){
		return property.isCollection();
	}
	
	/**
   * Is the class for the meta class is a first class?
   * 
   * @param metaClass Class to check for.
   * @return <code>true</code> If the class for the meta class is a first class; 
   *         <code>false</code>, otherwise.
   */
	public static boolean isFirstClass(IClass metaClass) {
        // Only the FIRST_CLASS kind counts. Every other kind gives false.
        return metaClass.getClassKind() == IClassKind.FIRST_CLASS;
    }
	
    /**
     * Is the meta class is loaded?
     * 
     * @param metaClassId Meta class id
     * @return true If the meta class is loaded.
     */
    public static boolean isMetaClassLoaded(int metaClassId) {
        // The loader answers true for every id.
        return IClassLoader.getInstance().isMetaClassLoaded(metaClassId);
    }
	
    /**
     * Checks whether the <code>ancestorMetaClass</code> is the same as or
     * an ancestor of the <code>metaClass</code>.
     * 
     * @param metaClass Meta class.
     * @param ancestorMetaClass Ancestor of the <code>metaClass</code>.
     * @return <code>true</code> when the ancestor meta class is same as or
     * 		   is an ancestor of the meta class;
     * 		   <code>false</code> otherwise.
     */
	public static boolean isSameOrAncestorMetaClass(IClass metaClass, 
	        IClass ancestorMetaClass) {
	    
		// Compares by identity, so two equal but distinct IClass objects do not match.
		if (metaClass != null && metaClass == ancestorMetaClass) {
			return true;
		}
		
		// Walks up until the next super class is the ancestor. The loop ends with null only after
		// passing the root, so a non-null result means the ancestor was found above metaClass.
		while(metaClass != null && 
		      metaClass.getSuperClass() != ancestorMetaClass) {
			metaClass = metaClass.getSuperClass();
		}
		
		return metaClass != null;
	}
	
	/**
	 * Is the <tt>parentMetaClassId</tt> a super meta class of <tt>metaClassId</tt>?
	 * 
	 * @param parentMetaClassId Parent meta class id.
	 * @param metaClassId  Child meta class id.
	 * @return  true If the <tt>parentMetaClassId</tt> is somewhere in
	 *          <tt>metaClassId</tt>'s ancestry.
	 */
	public static boolean isSuperMetaClassOf(int parentMetaClassId, 
	        int metaClassId) {
	    // Strict ancestry by ids: equal ids give false, unlike instanceOf.
	    return IClassLoader.getInstance().isSuperMetaClassOf(
	            parentMetaClassId, metaClassId);
	}
	
	
	/**
	 * Checks whether the given <code>ancestorMetaClass</code> is an ancestor of
	 * <code>metaClass</code>.
	 * 
	 * @param metaClass Meta class.
	 * @param ancestorMetaClass Ancestor of the <code>metaClass</code>.
	 * @return <code>true</code> when the <code>ancestorMetaClass</code> is an
	 * 		ancestor of the meta class; <code>false</code> otherwise.
	 */
	public static boolean isAncestorMetaClass(IClass metaClass, 
	        IClass ancestorMetaClass) {
	    
		// There is no identity check first, so for a non-null ancestor, passing the class as its
		// own ancestor gives false, unlike isSameOrAncestorMetaClass.
		while(metaClass != null && 
		      metaClass.getSuperClass() != ancestorMetaClass) {
			metaClass = metaClass.getSuperClass();
		}
		
		return metaClass != null;
	}
	
	/**
	 * Checks whether the given <code>metaClass</code> is a subtype of the 
	 * <code>superClass</code>.
	 * 
	 * @param superClass Super class.
	 * @param metaClass Meta class.
	 * @return <code>true</code> when the meta class is same as the super class
	 * 		   or the meta class is a subtype of the super class;
	 * 		   <code>false</code> otherwise.
	 */
	public static boolean instanceOf(IClass superClass, IClass metaClass) {
		// The identity check comes first, so a class is an instance of itself. metaClass must be
		// non-null whenever it differs from superClass, because isSuperTypeOf reads its super
		// class.
		return metaClass == superClass || isSuperTypeOf(superClass, metaClass);
	}
	
    /**
     * Checks whether the <code>superMetaClass</code> is among the super
     * classes of the given <code>metaClass</code>.
     * 
     * @param superMetaClass Super class.
     * @param metaClass Meta class.
     * @return <code>true</code> when the meta class is a subtype of the
     *         super class; <code>false</code> otherwise.
     */
	public static boolean isSuperTypeOf(IClass superMetaClass, 
            IClass metaClass) {
	    // Starts at the parent, so the class itself never matches. metaClass must not be null.
	    IClass parentMetaClass = metaClass.getSuperClass();
	
	    while (parentMetaClass != null &&
	            parentMetaClass != superMetaClass) {
	        parentMetaClass= parentMetaClass.getSuperClass();
	    }
	    
	    return parentMetaClass != null;
	}
	
    /**
     * Returns the list of super classes for the meta class. The list does not
     * include the meta class itself.
     * 
     * @param metaClass Meta class.
     */
	public static List<IClass> getAllSuperTypes(IClass metaClass) {
	    // The list runs from the nearest parent to the root and is empty for a class with no super
	    // class. For example, C extends B extends A gives [B, A].
	    IClass parentMetaClass = metaClass.getSuperClass();
	    List<IClass> superClasses = new ArrayList<IClass>(4);
	    
	    while (parentMetaClass != null) {
	        superClasses.add(parentMetaClass);
	        parentMetaClass = parentMetaClass.getSuperClass();
	    }
	    
	    return superClasses;
	}
	
	/**
	 * Is the property of type primitive?
	 * 
	 * @param property Property.
	 * @return true If the property is primitive. 
	 */
	public static boolean isPrimitive(IProperty property){
		return property.isPrimitive();
	}
	
	/**
	 * Is the property aggregation?
	 * 
	 * @param property Property.
	 * @return true If the property is an aggregation. 
	 */
	public static boolean isAggregation(IProperty property){
		return property.isAggregation();
	}
		
	/**
	 * Is the property containment?
	 * 
	 * @param property Property.
	 * @return true If the property is containment. 
	 */
	public static boolean isContainment(IProperty property){
		return property.isContainment();
	}
	
	
    /**
     * Checks whether the property is an enumeration.
     * 
     * @param property  Property to check whether it is an enumeration.
     * @return  Returns {@code true} when the property is an enumeration;
     * 		{@code false} otherwise.
     */
	public static boolean isEnumeration(IProperty property){
		// True only when the property's declared type is an IEnumeration instance.
		return property.getType() instanceof IEnumeration;
	}
	
    /**
     * Is the class represented by the meta class seeded?
     * 
     * @param metaClass Meta class.
     * @return <code>true</code> if the class represented by the meta class is
     *         seeded; <code>false</code> otherwise.
     */
    public static boolean isSeeded(IClass metaClass) {
        return metaClass.isSeeded();
    }
    
	/**
   * Is the given meta class externally referencible?
   * 
   * @param metaClass Meta class to check.
   * @return <code>true</code> if the meta class is not internally referable;
   *         <code>false</code> otherwise.
   */
	public static boolean isExternallyReferencible(IClass metaClass) {
	    return !metaClass.isInternallyReferable();
	}

}
