/*
 * Builds an adapter object for a source object when the requested type is SemanticObject,
 * Propagatable, Copyable or a subtype of one. It resolves the object's metaclass id, finds an
 * ObjectFactory if none was given, asks that factory how it can create for this kind of request,
 * and creates the object either from the source's property values or without them. A
 * SemanticObject result is then initialized with the source; any unsupported case yields null.
 */
package com.valmeto.imf.semanticframework.semantic.standalone.impl;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.semanticframework.core.copy.Copyable;
import com.valmeto.imf.semanticframework.core.factory.ObjectFactory;
import com.valmeto.imf.semanticframework.core.factory.ObjectFactory.CreationTypes;
import com.valmeto.imf.semanticframework.core.factory.impl.AbstractObjectFactoryImpl;
import com.valmeto.imf.semanticframework.core.impl.ObjectPropertyWalker;
import com.valmeto.imf.semanticframework.core.semantic.Propagatable;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.semantic.core.SemanticObject;

final class StandaloneCoreUtils
{
    private StandaloneCoreUtils()
    {
    }
    
    public static Object createAdapter(Object object, Class<?> clazzToAdapt, ObjectFactory factory)
    {
        assert clazzToAdapt != null;
        
        boolean canCreateAdaptor = false;
        
        // A type unrelated to these three, such as String, returns null before any metaclass
        // lookup or walker setup.
        if ((clazzToAdapt == SemanticObject.class) ||
            (clazzToAdapt == Propagatable.class) ||
            (clazzToAdapt == Copyable.class))
            canCreateAdaptor = true;
        else if (SemanticObject.class.isAssignableFrom(clazzToAdapt) ||
            Propagatable.class.isAssignableFrom(clazzToAdapt) ||
            Copyable.class.isAssignableFrom(clazzToAdapt))
            canCreateAdaptor = true;
        
        if (canCreateAdaptor == false)
            return null;
        
        IClass metaClass = ObjectUtils.getMetaClass(object);
        int metaClassId = IClassUtils.getMetaClassId(metaClass);
        
        // A fresh walker, initialized over the source object, feeds both the factory lookup and
        // property-value creation.
        ObjectPropertyWalker propertyWalker = StandaloneCoreUtils.getPropertyWalker();
        propertyWalker.initialize(object);
        
        boolean classMatch = false;
        
        // With no factory given, a class-specific default is tried first except for Propagatable
        // and Copyable requests, then a generic one; classMatch records whether the factory found
        // was chosen for clazzToAdapt, and a caller-supplied factory leaves it false.
        if (factory == null)
        {
            // try create the factory object based on the requested adaption
            if (clazzToAdapt != Propagatable.class && clazzToAdapt != Copyable.class)
            {
                factory = AbstractObjectFactoryImpl.getDefaultObjectFactory(metaClassId, propertyWalker, clazzToAdapt);
                classMatch = true;
            }
            
            if (factory == null)
            {
                // try to create the factory object without any specific class requests
                factory = AbstractObjectFactoryImpl.getDefaultObjectFactory(metaClassId, propertyWalker, null);
                classMatch = false;
            }
        
            if (factory == null)
                return null;
        }
        
        CreationTypes creationType = CreationTypes.UNSUPPORTED;
        
        if (clazzToAdapt == Propagatable.class)
            creationType = factory.supportsPropagation(metaClassId);
        else if (clazzToAdapt == Copyable.class)
            creationType = factory.supportsCopy(metaClassId);
        else
        {
            // Ordinary requests accept either direct metaclass support or support through a
            // derived metaclass.
            creationType = factory.supportsMetaClass(metaClassId);
            if (creationType == CreationTypes.UNSUPPORTED)
                creationType = factory.supportsDerivedMetaClass(metaClassId);
        }
        
        Object returnObject = null;

        // USING_PROPERTY_VALUES passes the walker so the object is built from the source's
        // properties, STANDALONE passes null, and UNSUPPORTED or any other value returns null; the
        // requested class is forwarded only when classMatch is true.
        if (creationType == CreationTypes.USING_PROPERTY_VALUES)
        {
            returnObject = factory.createObject(metaClassId, propertyWalker, classMatch ? clazzToAdapt : null);
        }
        else if (creationType == CreationTypes.STANDALONE)
        {
            returnObject = factory.createObject(metaClassId, null, classMatch ? clazzToAdapt : null);
        }
        else
        {
            return null;
        }
        
        // Results that are not SemanticObject instances are returned without being initialized
        // with the source.
        if (returnObject instanceof SemanticObject)
        {
            ((SemanticObject)returnObject).initialize(object);
        }
        
        return returnObject;
    }

    /**
     * Returns a new walker on each call, so separate adaptations never share walker state.
     */
    private static ObjectPropertyWalker getPropertyWalker()
    {
        return new ObjectPropertyWalker(null);
    }
}
