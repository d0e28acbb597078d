package com.valmeto.imf.semanticframework.metadata.core;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.IObjectInfo;
import com.valmeto.imf.semanticframework.utils.collections.IntHashMap;
import com.valmeto.imf.semanticframework.utils.collections.ObjectToIntHashMap;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Class loader for loading meta classes that are represented by {@link IClass}
 * objects. 
 * 
 * 
 * @apiviz.composedOf com.valmeto.imf.icore.IClass
 */
public class IClassLoader {
    
    /** 
     * Running object identifier assigned as transient id. 1-indexed.
     */
	private static int runningObjectId = 0;

	/** Field name that holds {@link com.valmeto.imf.icore.IClass}
	 * in the class definition.
	 */
	private static final String ICLASS_FIELD_NAME = "ICLASS";
	/** Singleton instance for the instance. */
    private static IClassLoader instance = null;
    
    /**
     * Running meta class id. Incremented on every name to id map addition.
     * 1-indexed.
     */
    private int runningMetaClassId = 0;
    
    /** Meta class name to id map. */
    private ObjectToIntHashMap<String> metaClassNameToIdMap =
        new ObjectToIntHashMap<String>(128);

    /** Meta class id to name map. */
    private IntHashMap<String> metaClassIdToNameMap =
        new IntHashMap<String>(128);

    /** 
     * Meta class id to meta super class id map.
     */
    private IntHashMap<Integer> metaClassIdToMetaSuperClassId = 
        new IntHashMap<Integer>(128);
    
    /** Meta class name to meta class definitions. */
    private Map<String, Class<?>> classNameToClassMap =
        new HashMap<String, Class<?>>(128);
    
    
    /**
     * Static factory method to get the singleton instance of this class.
     * 
     * @return Singleton instance of this class. 
     */
    public static synchronized IClassLoader getInstance() {
        // Created lazily. The class-level lock on this method keeps two threads from each building
        // an instance.
        if (instance == null) {
            instance = new IClassLoader();
        }
        return instance;
    }
    
    
    /**
     * Private constructor for the singleton of this class.
     */
    private IClassLoader() {}

    
    /**
     * Load the meta class with the {@link IClass} object for the given meta class.
     * 
     * @param metaClassId Meta class id of the meta class.
     * @return {@link IClass} for the meta class.
     */
    public IClass getMetaClass(int metaClassId) {
        // An id that was never handed out maps to a null name, which the String overload turns
        // into null.
        return getMetaClass(getMetaClassName(metaClassId));
    }
    
    /**
     * Load the meta class with the {@link IClass} object for the given meta class.
     * 
     * @param metaClassName Name of the meta class to load the meta-meta-model
     *                      for.
     * @return {@link IClass} for the meta class; null, if there is no class
     *                        associated with the <tt>metaClassName</tt>.
     */
    public IClass getMetaClass(String metaClassName) {
        if (metaClassName == null) {
            return null;
        }
        // Any failure yields null instead of an exception, whether the class cannot be loaded or
        // has no readable public ICLASS field.
        try {
            return getIClass(getClassForName(metaClassName));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Get the meta class id assigned for the given meta class.
     * 
     * @param metaClass Meta class. Cannot be null.
     * @return Meta class id.
     */
    public int getMetaClassId(IClass metaClass) {
        String metaClassName = metaClass.getQualifiedName();
        return getMetaClassId(metaClassName);
    }
    
    /**
     * Get the meta class id assigned for the given meta class.
     * 
     * @param metaClassName  Meta class name.
     * @return  Meta class id assigned for the name.
     */
    public synchronized int getMetaClassId(String metaClassName) {
        // An absent name reads as 0. Ids come from a pre-increment and start at 1, so 0 never
        // marks a real entry: the first name gets 1, the second gets 2. Both maps are written
        // together, so a name and its id always resolve to each other.
        int metaClassId = metaClassNameToIdMap.get(metaClassName);
        
        if (metaClassId == 0) {
            metaClassId = ++runningMetaClassId;
            metaClassNameToIdMap.put(metaClassName, metaClassId);
            metaClassIdToNameMap.put(metaClassId, metaClassName);
        }
        
        return metaClassId;
    }
    
    /**
     * Get the meta class name assigned for the given meta class.
     * 
     * @param metaClassId Meta class id.
     * @return  Meta class name assigned for the id.
     */
    public synchronized String getMetaClassName(int metaClassId) {
        return metaClassIdToNameMap.get(metaClassId);
    }

    /**
     * Get the super meta class of the given one. When the class has no
     * superclass, its first interface is taken as the super meta class.
     * 
     * @param metaClassId Meta class id 
     * @return Super meta class id; 0 if there is none.
     */
    public synchronized int getSuperClassOf(int metaClassId) {
        // Only non-zero answers are cached, so a class that failed to load is retried on the next
        // call.
        if (metaClassIdToMetaSuperClassId.containsKey(metaClassId)) {
            return metaClassIdToMetaSuperClassId.get(metaClassId);
        }
        
        String metaClassName = metaClassIdToNameMap.get(metaClassId);
        
        if (metaClassName == null) {
            return 0;
        }
        
        /* Load the meta class. */
        try {
            Class<?> metaClass = getClassForName(metaClassName); 
            Class<?> superMetaClass = metaClass.getSuperclass(); 
            String superMetaClassName = null;
            
            // Interfaces and java.lang.Object have no superclass. An interface then takes its
            // first declared super-interface, and a type with none ends the chain with 0.
            if (superMetaClass == null) {
                Class<?>[] interfaceClasses = metaClass.getInterfaces();
                
                if (interfaceClasses.length > 0) {
                    superMetaClassName = interfaceClasses[0].getName();
                } else {
                	return 0;
                }
            } else {
                superMetaClassName = superMetaClass.getName();
            }
            
            // This gives the super class an id as a side effect. The nested call takes the same
            // lock, which Java lets a thread re-enter.
            int superMetaClassId = getMetaClassId(superMetaClassName);
            
            if (superMetaClassId != 0) {
                metaClassIdToMetaSuperClassId.put(metaClassId, superMetaClassId);
            }
            
            return superMetaClassId;
            
        } catch (ClassNotFoundException cnfException) {
            return 0;
        }
    }
    
    /**
     * Get the meta class for the name.
     * 
     * @param className Class name
     * @return  Meta class.
     * @throws ClassNotFoundException If there is no meta class for
     *                                <tt>className</tt>. 
     */
    private synchronized Class<?> getClassForName(String className) throws ClassNotFoundException {
        // Only successful loads are cached. A ClassNotFoundException leaves no entry.
        if (classNameToClassMap.containsKey(className)) {
            return classNameToClassMap.get(className);
        }
        
        // Loads through the class loader that loaded IClassLoader, not the thread's context
        // loader.
        Class<?> clazz = getClass().getClassLoader().loadClass(className);
        classNameToClassMap.put(className, clazz);
        return clazz;
    }

    /**
     * Does the meta class represent an aggregate?
     * 
     * @param metaClassId Meta class id.
     * @return Always false.
     */
    public boolean isAggregate(int metaClassId) {
        return false;
    }

    /**
     * Is the meta class is loaded?
     * 
     * @param metaClassId Meta class id
     * @return true If the meta class is loaded.
     */
    public boolean isMetaClassLoaded(int metaClassId) {
        return true;
    }

    /**
     * Is the <tt>parentMetaClassId</tt> a super meta class of <tt>metaClassId</tt>?
     * 
     * @param parentMetaClassId Parent meta class id.
     * @param metaClassId  Child meta class id.
     * @return  true If the <tt>parentMetaClassId</tt> is somewhere in
     *          <tt>metaClassId</tt>'s ancestry.
     */
    public boolean isSuperMetaClassOf(int parentMetaClassId, int metaClassId) {
        // The walk starts at the parent, so a class is never its own super meta class. It ends
        // when getSuperClassOf reports 0.
        int currentSuperMetaClassId = getSuperClassOf(metaClassId);
        
        while (currentSuperMetaClassId != 0) {
            if (currentSuperMetaClassId == parentMetaClassId) {
                return true;
            }
            
            currentSuperMetaClassId = getSuperClassOf(currentSuperMetaClassId);
        }
        
        return false;
    }
    
     /**
     * Get the {@link IClass} held in the ICLASS field of <tt>referencable</tt>.
     * 
     * @param referencable Class
     * @return  {@link IClass} of the class; null if it is not available.
     */
    private static IClass getIClass(Class<?> referencable) {
        try {
            // getField finds only public fields, inherited ones included. A missing field throws
            // and ends in the catch below.
            Field field = referencable.getField(ICLASS_FIELD_NAME);
            
            if (field == null) {
                return null;
            } else {
                // For a static field the argument is ignored. An instance field would throw here
                // and yield null.
                return (IClass) field.get(referencable);
            }
        } catch (Exception exception) {
            return null;
        }
    }
    
     /**
      * Automatically assign the object identifier.
      * 
      * @param object Object to automatically assign the indentifier for. 
      * @return Object id assigned.
      */
    public static synchronized long assignObjectId(Object object) {
        // Guarded by the class lock, which is separate from the singleton's lock that guards the
        // id maps.
        IObjectInfo objectInfo = IMFRuntime.getInstance().getIObjectInfo(object);
        
        // A transient id of 0 means unassigned. Ids start at 1, and an object keeps its first id
        // on later calls.
        if (objectInfo.getTransientId() == 0) {
            objectInfo.setTransientId (++runningObjectId);
        }
        
        return objectInfo.getTransientId();
    }
    
}
