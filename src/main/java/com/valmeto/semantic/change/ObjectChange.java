package com.valmeto.semantic.change;

import java.util.BitSet;

/**
 * {@link ObjectChange} represents object changes exposed to applications.
 */
public interface ObjectChange {

    /**
     * meta data changes corresponding to this object.
     */
    public static enum changeType {
        /**
         * meta data changes corresponding to create object change
         */
        OBJECT_CREATED,
        /**
         * meta data changes corresponding to edit of an object
         */
        OBJECT_EDITED,
        /**
         * meta data changes corresponding to deleted object
         */
        OBJECT_DELETED,
    }

    /**
     * Check whether this object is create object change.
     * 
     * @return true is this object is create object change.
     */
    public boolean isCreated();

    /**
     * Check whether this object is deleted object change.
     * 
     * @return true is this object is deleted object change.
     */
    public boolean isDeleted();

    /**
     * Check whether this object is edited object change.
     * 
     * @return true is this object is edited object change.
     */
    public boolean isEdited();

    /**
     * Gets the metadata of an object which have change.
     * 
     * @return the changes represented by bitset
     */
    public BitSet getEditChanges();

    /**
     * Gets the change ID of an object.
     * 
     * @return change Id
     */
    public int getChangeId();

    /**
     * Check if this incremental change is compatible with another change set.
     * 
     * @param otherChangeSetId
     *            id of other change set.
     * @return true if changesets are compatible otherwise returns false.
     */
    public boolean isCompatible(int otherChangeSetId);
    
    
    /**
    *Recycle the ObjectChange instance
    * 
    */
    public void recycle() ;


    /**
     * A nested interface is implicitly public and static, so implementers need no enclosing
     * ObjectChange instance.
     */
    interface ObjectChangeConverter<T extends ObjectChange> {

        /**
         * Tells whether the given change can be handled by this converter.
         */
        public boolean isEquivalent(ObjectChange semanticObjectChange);

        /**
         * Produces the T form of the given change.
         */
        public T convert(ObjectChange protoChangeObject);

    }
}
