/*
 * Resolves slash-separated property paths on meta-modelled objects and reads the value at their
 * end as text. determinePropertyPath turns the string into an IProperty array by walking the meta
 * classes segment by segment, and getPropertyPathValue follows that array through the objects with
 * ObjectUtils.
 */
package com.valmeto.imf.semanticframework.core.util;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.icore.IType;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;

public class CoreUtils {

    private static final String METACLASS = "metaClass";
    /**
     * Compared by reference with path entries, where a metaClass segment is stored as null; it
     * matches them while it keeps its null initial value.
     */
    static IProperty metaClassProperty = null;

    public static String getPropertyPathValue(String propertyPath, Object object) {
        IProperty determinedPropertyPath[] = determinePropertyPath(propertyPath, ObjectUtils.getMetaClass(object));
        String ret = null;
        Object value = null;
        Object traverseObject = object;
        // The loop stops when a step yields null, so a missing intermediate object makes the
        // result null.
        for (int i = 0; i < determinedPropertyPath.length && traverseObject != null; i++, traverseObject = value) {
            // a null path entry stands for the metaClass pseudo property
            if (determinedPropertyPath[i] == metaClassProperty) {
                // metaClass counts only as the last segment: 'metaClass/name' gives [null, null],
                // entry 0 matches with i != 1 and null is returned, while 'owner/metaClass' reads
                // owner and then returns its meta class name.
                if (i != determinedPropertyPath.length - 1) {
                    ret = null;
                } else {
                    ret = ObjectUtils.getMetaClass(traverseObject).getQualifiedName();
                }
                return ret;
            }

            value = ObjectUtils.getPropertyValue(traverseObject, determinedPropertyPath[i]);
        }

        if (value != null) {
            ret = value.toString();
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Resolves a '/' separated property path against the given meta class.
     * A segment may be prefixed with "(MetaClassName)" to set the meta class
     * for the following segments.
     *
     * @param attribute
     * @param metaClass
     * @return
     */
    public static IProperty[] determinePropertyPath(String attribute, IClass metaClass) {
        // One slot per segment: n slashes give n + 1 segments, so 'a/b/c' needs 3.
        int occurences = 0;
        for (int i = 0; i < attribute.length(); i++) {
            if (attribute.charAt(i) == '/') {
                ++occurences;
            }
        }
        IProperty[] propertyPath = new IProperty[occurences + 1];
        IProperty propertyCheck = null;
        IClass lastMetaClass = metaClass;
        int index = 0;
        String metaClassName = null;
        while (true) {
            int slashIndex = attribute.indexOf('/');
            String propertyName;

            if (slashIndex >= 0) {
                propertyName = attribute.substring(0, slashIndex);
            } else {
                propertyName = attribute;
            }

            int closeBracket = propertyName.indexOf(')');
            metaClassName = null;
            if (closeBracket != -1) {
                // The prefix names the meta class for the following segments only; for
                // '(Derived)part/weight', part is looked up on the starting class and weight on
                // Derived.
                metaClassName = propertyName.substring(propertyName.indexOf('(') + 1, closeBracket);
                propertyName = propertyName.substring(closeBracket + 1);
            }
            // This is for support of metaClass.
            if (propertyName.equals(METACLASS)) {
                propertyCheck = null;
                propertyPath[index] = propertyCheck;
                break;
            }
            propertyCheck = IClassUtils.getProperty(lastMetaClass, propertyName);
            assert (propertyCheck != null);

            propertyPath[index] = propertyCheck;

            if (metaClassName == null) {
                // Without a prefix, the next segment is resolved on this property's type if it is
                // an IClass; any other type leaves lastMetaClass unchanged.
                IType type = propertyCheck.getType();
                assert (type.isPrimitive() == false);

                if (type instanceof IClass) {
                    lastMetaClass = (IClass) type;
                }
            } else {
                lastMetaClass = IClassUtils.getMetaClass(metaClassName);
            }

            if (slashIndex == -1) {
                break;
            }

            attribute = attribute.substring(slashIndex + 1);
            ++index;

        }

        return propertyPath;
    }
}
