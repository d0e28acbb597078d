package com.valmeto.imf.semanticframework.core.util;

import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.imf.semanticframework.utils.collections.ObjectToIntHashMap;

import java.util.List;

/**
 * This class provides static methods for objects, which play the roles of
 * Namespace and NamespacedObject.
 */
public final class NamespaceUtils {

    private NamespaceUtils() {
        // no instance can be created.
    }

    /**
     * Checks whether no other object in the collection property of the parent
     * has the given name.
     * 
     * @param name
     * @param parentObject
     * @param object
     * @param property
     * @return
     */
    public static boolean isUniqueName(String name,
            Object parentObject,
            Object object,
            IProperty property) {

        // The property must hold a List. The object itself is skipped, so keeping its current name
        // counts as unique.
        List<Object> secondClassObjects = (List<Object>) ObjectUtils.getPropertyValue(parentObject, property);

        Object namespacedObject;
        for (int i = 0; i < secondClassObjects.size(); i++) {
            namespacedObject = secondClassObjects.get(i);
            if (namespacedObject != object) {
                String otherName = ObjectUtils.getName(namespacedObject);
                if (name.equals(otherName)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This method is used to get the new unique name in collection under
     * consideration. The name provided as argument is checked for uniqueness,
     * if duplicate names are found in the collection, then a unique name is
     * allocated by adding 1 to the maximum number which is ending name.
     * 
     * @param name
     * @param parentObject
     * @param property
     * @return
     */
    public static String getUniqueName(String name,
            Object parentObject,
            IProperty property) {

        if (!IClassUtils.isCollection(property)) {
            return name;
        }

        List<Object> secondClassObjects = (List<Object>) ObjectUtils.getPropertyValue(parentObject, property);

        Object namespacedObject;
        String otherName;
        boolean duplicateName = false;

        // Looks only for an exact match, so scan order does not affect the result.
        for (int i = secondClassObjects.size(); i > 0; i--) {
            namespacedObject = secondClassObjects.get(i - 1);
            otherName = ObjectUtils.getName(namespacedObject);
            if (name.equals(otherName)) {
                duplicateName = true;
                break;
            }
        }

        if (!duplicateName) {
            // name is already unique.
            return name;
        }

        ObjectToIntHashMap<String> nameToIndexMap = new ObjectToIntHashMap<String>(32);
        int j;

        for (int i = 0; i < secondClassObjects.size(); i++) {
            namespacedObject = secondClassObjects.get(i);
            otherName = ObjectUtils.getName(namespacedObject);

            // Moves j back over trailing digits, so 'Port12' leaves j at 4.
            for (j = otherName.length(); j > 0 && Character.isDigit(otherName.charAt(j - 1)); j--) {
                ; // do nothing here.
            }

            int value = -1;
            String strippedName;
            // A name with a digit suffix yields a number; an all-digit name has the empty stem.
            // Names with no digits are kept whole with -1.
            if (j < otherName.length()) {
                // Integer.parseInt throws on a suffix too large for an int.
                value = Integer.parseInt(otherName.substring(j));
                strippedName = otherName.substring(0, j);
            } else {
                strippedName = otherName;
            }


            // Keeps the highest suffix per stem, so 'Port', 'Port1' and 'Port3' leave the map with
            // Port -> 3.
            if (nameToIndexMap.containsKey(strippedName)) {
                int index = nameToIndexMap.get(strippedName);
                if (value > index) {
                    nameToIndexMap.put(strippedName, value);
                }
            } else {
                nameToIndexMap.put(strippedName, value);
            }
        }

        String strippedName;
        for (j = name.length(); j > 0 && Character.isDigit(name.charAt(j - 1)); j--) {
            ; // do nothing here.
        }


        // A requested name with a suffix reuses its stem, so 'Port1' with the map above gives
        // 'Port4'.
        if (j < name.length()) {
            strippedName = name.substring(0, j);
            int index = nameToIndexMap.get(strippedName);
            return strippedName + Integer.toString((index == -1 ? 1 : index + 1));
        }

        // Without a suffix the whole name is the stem, so 'Port' gives 'Port4', or 'Port1' if only
        // 'Port' existed.
        int index = nameToIndexMap.get(name);

        return name + Integer.toString((index == -1 ? 1 : index + 1));
    }

}
