package com.valmeto.imf.semanticframework.metadata.utils;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IDelegatedObject;
import com.valmeto.imf.icore.IIdentity;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.IObjectInfo;
import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.semanticframework.metadata.core.IClassLoader;

/**
 * ObjectUtils provides functions for creating and manipulating first class
 * objects.
 */
public final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * Status flags of an object, stored as bit flags offset by FLAG_ORDINAL
	 */
	private enum ObjectFlags
	{
		/**
		 * The bit number of each flag is FLAG_ORDINAL plus its ordinal, so DIRTY is bit 20,
		 * DELETED 21, NEW 22, PENDING_UPDATE 23, ZOMBIE 24, PROPAGATED 25 and SYNCHRONIZED 26.
		 * Reordering or inserting constants moves these bits and changes how flags already set on
		 * objects are read back.
		 */
		DIRTY, DELETED, NEW, PENDING_UPDATE, ZOMBIE, PROPAGATED, SYNCHRONIZED
	}

	/**
	 * Object extension holding the aggregate parent reference of an object.
	 */
	private static class AggregateIndicator
	{
		/**
		 * Mutable so an existing extension can be repointed without replacing it.
		 */
		Object aggregateParent;

		AggregateIndicator(Object aggregateParent)
		{
			this.aggregateParent = aggregateParent;
		}
	}

	/**
	 * Base bit for the status flags; the seven flags take bits 20 to 26. Changing it shifts every
	 * flag.
	 */
	static private int FLAG_ORDINAL = 20;
	static private ObjectStatusChangeListener objectStatusListener = null;
	static private ObjectDelegateResolver objectDelegate = null;

	/**
	 * Get the meta class of the object
	 * 
	 * @param object
	 *            object whose meta class has to be retrieved
	 * 
	 * @return the meta class of the object
	 */
	public static IClass getMetaClass(Object object)
	{
		return IMFRuntime.getInstance().getIClass(
				getDelegateObject(object));
	}

	/**
	 * Get the Id of the meta class for the object
	 * 
	 * @param object
	 *            object for which the meta class Id is required
	 * 
	 * @return the Id of the meta class
	 */
	public static int getMetaClassId(Object object)
	{
		return IClassUtils.getMetaClassId(getMetaClass(object));
	}

	/**
	 * Retrieves an object info that can access all persistent property values
	 * of the object
	 * 
	 * @param object
	 *            first class object instance
	 * 
	 * @return the object info that can access persistent property values
	 */
	private static IObjectInfo getObjectInfo(Object object)
	{
		return IMFRuntime.getInstance().getIObjectInfo(
				getDelegateObject(object));

	}

	/**
	 * Returns the persistent value of the given property for the supplied
	 * object
	 * 
	 * @param object
	 *            first class object
	 * @param metaProperty
	 *            meta property whose value has to be returned
	 * 
	 * @return the value of the requested property for the object
	 */
	public static Object getPropertyValue(Object object,
			IProperty metaProperty)
	{
		return getObjectInfo(getDelegateObject(object)).get(metaProperty);
	}

	/**
	 * Detects if collection/reference child objects are present for the given
	 * collection/reference property.
	 * 
	 * @param object
	 *            first class object
	 * @param metaProperty
	 *            meta reference/collection property
	 * 
	 * @return true if the given property has child objects
	 */
	public static boolean hasItems(Object object, IProperty metaProperty)
	{
		return getObjectInfo(getDelegateObject(object))
				.hasItems(metaProperty);
	}

	/**
	 * Sets the value of a persistent property on an object
	 * 
	 * @param object
	 *            first class object
	 * @param metaProperty
	 *            meta property of the object's class
	 * @param propertyValue
	 *            new value assigned to the property
	 */
	public static void setPropertyValue(Object object,
			IProperty metaProperty, Object propertyValue)
	{
		getObjectInfo(getDelegateObject(object)).set(metaProperty,
				propertyValue);
	}

	/**
	 * Wrapper to retrieve the value of the property 'name'
	 * 
	 * @param object
	 *            first class object
	 * 
	 * @return the name property as string if present. Otherwise null
	 */
	public static String getName(Object object)
	{
		// The property is looked up again on this object's own class each call. A class without a
		// "name" property returns null.
		IProperty nameMetaProperty = getObjectInfo(getDelegateObject(object))
				.getIClass().getProperty(IClassUtils.NAME);

		if (nameMetaProperty == null) {
			return null;
		}
		return (String)getPropertyValue(object, nameMetaProperty);
	}
 
	/**
	 * Pass the object status listener
	 * @param otherStatusListener the object status listener
	 */
	public static void setObjectStatusChangeListener(
			ObjectStatusChangeListener otherStatusListener)
	{
		// There is a single listener shared by all objects. Passing null stops notifications.
		objectStatusListener = otherStatusListener;
	}

	/**
	 * accept the delegate for the first class object
	 * 
	 * @param delegate the object delegate resolver
	 * @return true, if set
	 */
	public static boolean setObjectDelegate(ObjectDelegateResolver delegate)
	{
		// The resolver replaces any earlier one. The method returns true in every case.
		objectDelegate = delegate;
		return true;
	}

	/**
	 * Return the delegate object, rather than the first class object itself,
	 * if a delegate resolver is set.
	 * 
	 * @param object - the first class object, or its ruse
	 * @return the delegate object
	 */
	public static Object getDelegateObject(Object object)
	{
		// With no resolver set, the object is used as is. Every flag, id and property access below
		// resolves through this method.
		return (objectDelegate != null) ? objectDelegate
				.getDelegateObject(object) : object;
	}

	/**
	 * Determines if an object is new
	 * 
	 * @param object
	 *            object whose new status has to be returned
	 * 
	 * @return true if the object is new
	 */
	public static boolean isNew(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getBitFlag(
				FLAG_ORDINAL + ObjectFlags.NEW.ordinal());
	}

	/**
	 * Determines if an object needs to be updated
	 * 
	 * @param object
	 *            object whose dirty status has to be returned
	 * 
	 * @return true if the object is flagged as dirty
	 */
	public static boolean isDirty(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getBitFlag(
				FLAG_ORDINAL + ObjectFlags.DIRTY.ordinal());
	}

	/**
	 * Determines if an object has been deleted
	 * 
	 * @param object
	 *            object whose delete status has to be returned
	 * 
	 * @return true if the object is flagged for deletion
	 */
	public static boolean isDeleted(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getBitFlag(
				FLAG_ORDINAL + ObjectFlags.DELETED.ordinal());
	}

	/**
	 * Determines if an object is flagged as pending update.
	 * 
	 * @param object
	 *            object whose pending update status has to be returned
	 * 
	 * @return true if the object's status is PENDING_UPDATE
	 */
	public static boolean isPendingUpdate(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getBitFlag(
				FLAG_ORDINAL + ObjectFlags.PENDING_UPDATE.ordinal());
	}

	/**
	 * Determines if an object is flagged as zombie
	 * 
	 * @param object
	 *            object whose zombie status has to be returned
	 * 
	 * @return true if the object was flagged as ZOMBIE
	 */
	public static boolean isZombie(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getBitFlag(
				FLAG_ORDINAL + ObjectFlags.ZOMBIE.ordinal());
	}

	/**
	 * Determines if an object is synchronized
	 * 
	 * @param object
	 *            object whose synchronized status has to be returned
	 * 
	 * @return true if the object is flagged as synchronized
	 */
	public static boolean isSynchronized(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getBitFlag(
				FLAG_ORDINAL + ObjectFlags.SYNCHRONIZED.ordinal());
	}

	/**
	 * Determines if an object is propagated
	 * 
	 * @param object
	 *            object whose propagated status has to be returned
	 * 
	 * @return true if the object is flagged as propagated
	 */
	public static boolean isPropagated(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getBitFlag(
				FLAG_ORDINAL + ObjectFlags.PROPAGATED.ordinal());
	}

	/**
	 * Marks an object's status as new/not-new
	 * 
	 * @param object
	 *            object whose new status has to be set
	 * @param isNew
	 *            new status of the object
	 */
	public static void setNew(Object object, boolean isNew)
	{
		// The flag is written and the listener is told only on a real transition. The old value
		// passed is therefore always the opposite of the new one.
		if (isNew(object) == isNew) {
			return;
		}

		getObjectInfo(getDelegateObject(object)).setBitFlag(
				FLAG_ORDINAL + ObjectFlags.NEW.ordinal(), isNew);
		
		if (objectStatusListener != null) {
			objectStatusListener.onNewStatusChange(
					getDelegateObject(object), !isNew, isNew);
		}
	}

	/**
	 * Marks an object as needing/not-needing an update
	 * 
	 * @param object
	 *            object whose dirty status has to be set
	 * @param isDirty
	 *            dirty status of the object
	 */
	public static void setDirty(Object object, boolean isDirty)
	{
		if (isDirty(object) == isDirty) {
			return;
		}

		getObjectInfo(getDelegateObject(object)).setBitFlag(
				FLAG_ORDINAL + ObjectFlags.DIRTY.ordinal(), isDirty);
		
		if (objectStatusListener != null) {
			objectStatusListener.onDirtyStatusChange(
					getDelegateObject(object), !isDirty, isDirty);
		}
	}

	/**
	 * Marks an object and all its ancestors as dirty
	 * 
	 * @param object
	 *            object being marked as dirty
	 * @param isDirty
	 *            dirty status of the object
	 */
	public static void setDirtyCascade(Object object, boolean isDirty)
	{
		setDirty(object, isDirty);
		if (isDirty) {
			// Only setting the flag cascades. Clearing it touches this object alone. The walk
			// stops at the first aggregate ancestor, which is not marked. Each parent fires the
			// listener only if its flag actually changes.
			for (Object parentObject = getParentObject(object); 
				parentObject != null && ! IClassUtils
					.isAggregate(IClassUtils.getMetaClassId(getMetaClass( 
						parentObject))); parentObject = getParentObject(parentObject)) {
				setDirty(parentObject, true);
			}
		}

	}

	/**
	 * Marks an object and all its ancestors as propagated
	 * 
	 * @param object
	 *            object being marked as propagated
	 * @param isPropagated
	 *            propagated status of the object
	 */
	public static void setPropagatedCascade(Object object, boolean isPropagated)
	{
		setPropagated(object, isPropagated);
		if (isPropagated) {
			// Same rule as setDirtyCascade: it cascades only when setting, and it stops below the
			// first aggregate ancestor.
			for (Object parentObject = getParentObject(object); 
				parentObject != null && ! IClassUtils
					.isAggregate(IClassUtils.getMetaClassId(getMetaClass( 
						parentObject))); parentObject = getParentObject(parentObject)) {
				setPropagated(parentObject, true);
			}
		}

	}
	
	/**
	 * Marks an object and all its ancestors as synchronized
	 * 
	 * @param object
	 *            object being marked as synchronized
	 * @param isSynchronized
	 *            synchronized status of the object
	 */
	public static void setSynchronizedCascade(Object object, boolean isSynchronized)
	{
		setSynchronized(object, isSynchronized);
		if (isSynchronized) {
			// Same rule as setDirtyCascade: it cascades only when setting, and it stops below the
			// first aggregate ancestor.
			for (Object parentObject = getParentObject(object); 
				parentObject != null && ! IClassUtils
					.isAggregate(IClassUtils.getMetaClassId(getMetaClass(parentObject))); 
						parentObject = getParentObject(parentObject))
			{
				setSynchronized(parentObject, true);
			}
		}

	}

	/**
	 * Return the top level object from the supplied object. This is the
	 * topmost ancestor below any aggregate, or the object itself.
	 * 
	 * @param object
	 *            the supplied object
	 * @return the top level object
	 */
	public static Object getTopLevelObject(Object object)
	{
		Object topLevelParentObject = object;
		
		// Keeps the last non-aggregate ancestor seen. With no parent, or with an aggregate as the
		// direct parent, the object itself is returned.
		for (Object parentObject = getParentObject(object); 
				parentObject != null && !IClassUtils
					.isAggregate(IClassUtils.getMetaClassId(getMetaClass( 
						parentObject))); parentObject = getParentObject(parentObject))
		{
			topLevelParentObject = parentObject;
		}
		
		return topLevelParentObject;

	}

	/**
	 * Return the aggregate object from the supplied object. Return null if not
	 * contained.
	 * 
	 * @param object
	 *            the supplied object
	 * @return the aggregate ancestor, or null
	 */
	public static Object getAggregateAncestor(Object object)
	{
		Object parentObject = getParentObject(object);
		
		// Skips every non-aggregate ancestor. The result is the first aggregate on the chain, or
		// null when there is none.
		for (; parentObject != null && !IClassUtils
				.isAggregate(IClassUtils.getMetaClassId(getMetaClass(parentObject))); 
				parentObject = getParentObject(parentObject))
		{
		}
		return parentObject;
	}

	/**
	 * Is this object a top-level object ? This is the case if the object has
	 * no parent, or if the parent is an aggregate.
	 * 
	 * @param object
	 *            the supplied object
	 * @return true, if is
	 */
	public static boolean isTopLevelObject(Object object)
	{
		Object parentObject = getParentObject(object);
		// Matches getTopLevelObject: true exactly when that method would return the object itself.
		return parentObject == null
				|| IClassUtils.isAggregate(getMetaClassId(parentObject));
	}
	
	/**
	 * Marks an object as deleted/not-deleted
	 * 
	 * @param object
	 *            object whose delete status has to be set
	 * @param isDeleted
	 *            delete status of the object
	 */
	public static void setDeleted(Object object, boolean isDeleted)
	{
		if (isDeleted(object) == isDeleted) {
			return;
		}

		getObjectInfo(getDelegateObject(object)).setBitFlag(
				FLAG_ORDINAL + ObjectFlags.DELETED.ordinal(), isDeleted);
		
		if (objectStatusListener != null) {
			objectStatusListener.onDeleteStatusChange(
					getDelegateObject(object), !isDeleted, isDeleted);
		}
	}

	/**
	 * Tests whether the supplied object is a primitive
	 * @param object primitive or modeled object
	 * @return  true if primitive
	 * 
	 */
	 public static boolean isPrimitiveObject(Object object)
	 {
			Package pack = object.getClass().getPackage();
			// This tests the package name prefix only, so it depends on the object's runtime
			// class. A null object throws.
			return pack.getName().startsWith("java.lang");
	 }
	 
	 /**
		 * Tests whether the supplied object is a (generated) modeled object
		 * @param object primitive or modeled object
		 * @return  true if modeled
		 * 
		 */
		 public static boolean isModelledObject(Object object)
		 {
			return IMFRuntime.getInstance().isModeledObject(object);
		 }

	/**
	 * Marks an object as zombie/not-zombie
	 * 
	 * @param object
	 *            object whose zombie status has to be set
	 * @param isZombie
	 *            zombie status of the object
	 */
	public static void setZombie(Object object, boolean isZombie)
	{
		if (isZombie(object) == isZombie) {
			return;
		}

		getObjectInfo(getDelegateObject(object)).setBitFlag(
				FLAG_ORDINAL + ObjectFlags.ZOMBIE.ordinal(), isZombie);
		
		if (objectStatusListener != null) {
			objectStatusListener.onZombieStatusChange(
					getDelegateObject(object), !isZombie, isZombie);
		}
	}

	/**
	 * Marks an object as pendingUpdated/not-pendingUpdated
	 * 
	 * @param object
	 *            object whose pendingUpdate status has to be set
	 * @param isPendingUpdate
	 *            pendingUpdate status of the object
	 */
	public static void setPendingUpdate(Object object,
			boolean isPendingUpdate)
	{
		if (isPendingUpdate(object) == isPendingUpdate) {
			return;
		}

		getObjectInfo(getDelegateObject(object)).setBitFlag(
				FLAG_ORDINAL + ObjectFlags.PENDING_UPDATE.ordinal(),
				isPendingUpdate);
		
		if (objectStatusListener != null) {
			objectStatusListener.onPendingUpdateStatusChange(
					getDelegateObject(object), !isPendingUpdate, isPendingUpdate);
		}
	}

	/**
	 * Marks an object as synchronized/not-synchronized
	 * 
	 * @param object
	 *            object whose synchronized status has to be set
	 * @param isSynchronized
	 *            synchronized status of the object
	 */
	public static void setSynchronized(Object object,
			boolean isSynchronized)
	{
		if (isSynchronized(object) == isSynchronized) {
			return;
		}

		getObjectInfo(getDelegateObject(object)).setBitFlag(
				FLAG_ORDINAL + ObjectFlags.SYNCHRONIZED.ordinal(),
				isSynchronized);
		
		if (objectStatusListener != null) {
			objectStatusListener.onSynchronizedStatusChange(
					getDelegateObject(object), !isSynchronized, isSynchronized);
		}
	}

	/**
	 * Marks an object as propagated/not-propagated
	 * 
	 * @param object
	 *            object whose propagated status has to be set
	 * @param isPropagated
	 *            propagated status of the object
	 */
	public static void setPropagated(Object object, boolean isPropagated)
	{
		if (isPropagated(object) == isPropagated) {
			return;
		}

		getObjectInfo(getDelegateObject(object)).setBitFlag(
				FLAG_ORDINAL + ObjectFlags.PROPAGATED.ordinal(),
				isPropagated);
		
		if (objectStatusListener != null) {
			objectStatusListener.onPropagatedStatusChange(
					getDelegateObject(object), !isPropagated, isPropagated);
		}
	}
	

	/**
	 * Wrapper to set the value of the property 'name'
	 * 
	 * @param object
	 *            first class object
	 * @param name
	 *            name property
	 * 
	 */
	public static void setName(Object object, String name)
	{
		// The property is looked up again on this object's own class each call, as in getName.
		// Nothing is set when no "name" property exists.
		IProperty nameMetaProperty = getObjectInfo(getDelegateObject(object))
			.getIClass().getProperty(IClassUtils.NAME);
		if (nameMetaProperty != null) {
			setPropertyValue(object, nameMetaProperty, name);
		}
	}

	/**
	 * Check if two objects have the same object id.
	 * 
	 * @param fromObject
	 *            the from object to be checked
	 * @param toObject
	 *            the to object to be checked
	 * 
	 * @return true if both objects are the same or have the same object id,
	 *         false otherwise
	 */
	public static boolean haveSameObjectId(Object fromObject, Object toObject)
	{
		// Both null gives true through the reference test, and exactly one null gives false.
		// Otherwise the transient ids are compared, so two objects both holding id 0 count as the
		// same.
		return (fromObject == toObject || ((fromObject != null) && (toObject != null) && getObjectId(fromObject)
				== getObjectId(toObject)));
	}

	/**
	 * Checks if the given object is not marked new, deleted or dirty
	 * 
	 * @param object
	 *            object whose status has to be checked
	 * 
	 * @return true if the object is unmodified
	 */
	public static boolean isUnmodifiedObject(Object object)
	{
		// Zombie, synchronized, propagated and pending-update flags do not affect this result.
		return !(isNew(object) || isDeleted(object) || isDirty(object));
	}

	/**
	 * Recursive helper method for isNonExistentObject()
	 * 
	 * @param object
	 *            object whose status has to be checked
	 * 
	 * @return true if the object non-existent
	 */
	private static boolean isNonExistentParentObject(Object object)
	{
		// The immediate container is followed here, whether or not it is first class. The
		// aggregate parent is only used when there is no container. The recursion ends at an
		// object with neither, and the chain's length sets its depth.
		Object parentObject = getContainer(object);
		if (parentObject == null) {
			parentObject = getAggregateParentObject(object);
		}

		return (parentObject != null)
				&& (isDeleted(parentObject) || 
						isNonExistentParentObject(parentObject));
	}

	/**
	 * Checks if the given object is marked zombie or deleted, or is a child of
	 * a parent object marked as deleted
	 * 
	 * @param object
	 *            object whose status has to be checked
	 * 
	 * @return true if the object marked as zombie or deleted, or if its parent
	 *         is marked deleted
	 */
	public static boolean isNonExistentObject(Object object)
	{
		// Checked in order of cost: the object's own flags first, then a walk up its containers.
		return isZombie(object) || isDeleted(object)
				|| isNonExistentParentObject(object);
	}

	/**
	 * Checks if the given object is "Untouched"
	 * 
	 * @param object
	 *            object whose status has to be checked
	 * 
	 * @return true if the object is neither new, deleted, dirty, synchronized,
	 *         propagated nor zombie.
	 */
	public static boolean isUntouchedObject(Object object)
	{
		// Pending update is not among the flags tested, so an object carrying only that flag still
		// counts as untouched.
		return !(isNew(object) || isDeleted(object) || isDirty(object)
				|| isZombie(object) || isSynchronized(object) || isPropagated(object));
	}

	/**
	 * Checks if the given object is neither New, Deleted, Dirty nor Zombie
	 * 
	 * @param object
	 *            object whose status has to be checked
	 * 
	 * @return true if the object is neither new, deleted, dirty nor zombie.
	 */
	public static boolean isUserUntouchedObject(Object object)
	{
		// Unlike isUntouchedObject, the synchronized, propagated and pending-update flags are
		// ignored here.
		return !(isNew(object) || isDeleted(object) || isDirty(object))
				&& !isZombie(object);
	}

	/**
	 * Return the structural object underlying the first class object
	 * 
	 * @param firstClassObject the first class object
	 * @return the underlying structural object
	 */
	public static Object getStructuralObject(Object firstClassObject)
	{
		// Unwraps one level of IDelegatedObject. Any other object is returned unchanged.
		return (firstClassObject instanceof IDelegatedObject) ? ((IDelegatedObject) firstClassObject)
				.getDelegatee()
				: firstClassObject;
	}

	/**
	 * Assigns a unique object ID to an object
	 * 
	 * @param object
	 *            object to be assigned an ID
	 * 
	 * @return object ID
	 */
	public static long assignObjectId(Object object)
	{
		return IClassLoader.assignObjectId(getDelegateObject(object));
	}

	/**
	 * Reassigns a new unique object ID for an object
	 * 
	 * @param object
	 *            object to be assigned an ID
	 * 
	 * @return object ID
	 */
	public static long reassignObjectId(Object object)
	{
		// The transient id is reset to 0 and the identity to null before a new id is requested.
		// The object carries neither old value when assignObjectId runs.
		setObjectId(object, 0);
		getObjectInfo(getDelegateObject(object)).setIdentity(null);
		return assignObjectId(object);
	}

	/**
	 * Init the object id for the object
	 * 
	 * @param object object whose object id is to be set
	 * @param objectId the object id
	 */
	private static void setObjectId(Object object, long objectId)
	{
		getObjectInfo(getDelegateObject(object)).setTransientId(objectId);
	}

	/**
	 * Copy the object id from a source to target object
	 * 
	 * @param sourceObject
	 *            the object whose id is to be copied
	 * @param targetObject
	 *            the object to which the id is copied
	 */
	public static void copyObjectId(Object sourceObject, Object targetObject)
	{
		// The transient id is always copied. The identity is copied only when the source has one,
		// otherwise the target keeps its own.
		setObjectId(targetObject, getObjectId(sourceObject));
		if (getIIdentity(sourceObject) != null) {
			ObjectUtils.setIIdentity(targetObject, getIIdentity(sourceObject));
		}
	}

	/**
	 * Retrieves the object ID of an object
	 * 
	 * @param object
	 *            object whose ID needs to be retrieved
	 * 
	 * @return object ID
	 */
	public static long getObjectId(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getTransientId();
	}

	/**
	 * Retrieves a persisted object identity
	 * 
	 * @param object
	 *            object whose identity needs to be retrieved
	 * 
	 * @return object identity string
	 */
	public static String getIdentity(Object object)
	{
		IIdentity identity = getObjectInfo(getDelegateObject(object))
				.getIdentity();
		return (identity != null) ? IMFRuntime.getInstance()
				.identityToString(identity) : null;
	}

	/**
	 * Retrieves a persisted object identity. If no identity is assigned, a new
	 * identity is assigned and returned if forced.
	 * 
	 * @param object
	 *            object whose identity needs to be retrieved
	 * @param force
	 *            force assignment if absent
	 * @return object identity string
	 */
	public static String getIdentity(Object object, boolean force)
	{
		IIdentity identity = getObjectInfo(getDelegateObject(object))
				.getIdentity();
		// When force is false and there is no identity, the result is null. When force is true, a
		// UUID identity is assigned first.
		if (force && identity == null) {
			identity = IMFRuntime.getInstance().assignUUID(getDelegateObject(object));
		}

		return (identity != null) ? IMFRuntime.getInstance()
				.identityToString(identity) : null;
	}

	/**
	 * Retrieves the IIdentity of the object
	 * 
	 * @param object
	 *            object for which the identity is needed
	 * 
	 * @return object identity
	 */
	private static IIdentity getIIdentity(Object object)
	{
		return getObjectInfo(getDelegateObject(object)).getIdentity();
	}

	/**
	 * Set IIdentity on an object
	 * 
	 * @param object
	 *            object on which the identity will be set
	 * @param identity
	 *            identity to set
	 */
	private static void setIIdentity(Object object, IIdentity identity)
	{
		getObjectInfo(getDelegateObject(object)).setIdentity(identity);
	}

	/**
	 * Retrieves the Object Id of a parent object. We first look at the
	 * first class containers. If none, we look at the aggregate container
	 * here.
	 * 
	 * @param object
	 *            object whose parent needs to be retrieved
	 * 
	 * @return the object Id of the parent object
	 */
	public static long getParentObjectId(Object object)
	{
		Object parentObject = getParentObjectInternal(object);
		// Falls back to the aggregate parent's id, which gives 0 when the object has no parent at
		// all.
		return (parentObject == null) ? getAggregateParentObjectId(object)
				: getObjectId(parentObject);
	}

	/**
	 * Retrieves the Object Id of the aggregate parent object.
	 * 
	 * @param object
	 *            object whose parent needs to be retrieved
	 * 
	 * @return the object Id of the aggregate parent object, or 0 if none
	 */
	public static long getAggregateParentObjectId(Object object)
	{
		Object parentObject = getAggregateParentObject(object);
		// 0 stands for "no aggregate parent".
		return (parentObject == null) ? 0 : getObjectId(parentObject);
	}

	/**
	 * Get the first class object that contains the supplied object.
	 * @param object the supplied object
	 * @return the container, which could be the object itself. null is returned
	 * if no parent.
	 */
	public static Object getImmediateFirstClassObject(Object object)
	{
		// A first class object is its own answer. Otherwise the nearest first class container is
		// returned, with no aggregate fallback.
		if (IClassUtils.isFirstClass(ObjectUtils.getMetaClass(object))) {
			return object;
		}
		return ObjectUtils.getParentObjectInternal(object);
	}
	
	
	
	/**
	 * Retrieves the parent object of an object. We first look at the first
	 * class containers. If none, we look at the aggregate container
	 * here. Internally called getParentObjectInternal( object ) crawls up the
	 * chain.
	 * 
	 * @param object
	 *            object whose parent needs to be retrieved
	 * 
	 * @return the parent object
	 */
	public static Object getParentObject(Object object)
	{
		// Container lookup skips non-first-class containers. The aggregate parent is a fallback
		// used only when no first class container exists, so an object with both reports the
		// container.
		Object parentObject = getParentObjectInternal(object);
		return (parentObject == null) ? getAggregateParentObject(object)
				: parentObject;
	}

	/**
	 * As getParentObject(), but without use of aggregate indicator fallback.
	 * @param object the target object
	 * @return the container or null
	 */
	public static Object getModelledParentObject(Object object)
	{
		// The aggregate parent is never consulted, so objects attached only to an aggregate give
		// null.
		return getParentObjectInternal(object);
	}
	/**
	 * Retrieves the aggregate parent object of an object, as held by its
	 * AggregateIndicator extension.
	 * 
	 * @param object
	 *            object itself
	 * @return the aggregate parent, or null if absent or not an aggregate
	 */
	public static Object getAggregateParentObject(Object object)
	{
		IObjectInfo objectInfo = IMFRuntime.getInstance().getIObjectInfo(
				getDelegateObject(object));
		AggregateIndicator aggregateIndicator = (AggregateIndicator) objectInfo
				.getObjectExtension(AggregateIndicator.class);

		Object aggregateParent = (aggregateIndicator != null) ? aggregateIndicator.aggregateParent
				: null;
		// The aggregate check is repeated on every read. A stored parent whose class is not an
		// aggregate yields null rather than the stored value.
		return (((aggregateParent != null) && IClassUtils
				.isAggregate(getMetaClass(aggregateParent))) ? aggregateParent
				: null);
	}

	/**
	 * Sets the aggregate parent of an object, kept in an AggregateIndicator
	 * extension. A null parent removes the extension.
	 * 
	 * @param object
	 *            the object itself
	 * @param aggregateParent
	 *            the aggregate parent
	 * @return true if set, false if the parent is not an aggregate
	 */
	public static boolean setAggregateParentObject(Object object,
			Object aggregateParent)
	{
		// A non-aggregate parent is rejected with false and nothing is changed. A null parent is
		// accepted and clears any stored parent.
		if ((aggregateParent != null)
				&& !IClassUtils.isAggregate(getMetaClass(aggregateParent))) {
			return false;
		}

		IObjectInfo objectInfo = IMFRuntime.getInstance().getIObjectInfo(
				getDelegateObject(object));
		AggregateIndicator aggregateIndicator = (AggregateIndicator) objectInfo
				.getObjectExtension(AggregateIndicator.class);
		if (aggregateParent == null) {
			if (aggregateIndicator != null) {
				objectInfo.removeObjectExtension(aggregateIndicator);
			}
		} else {
			// At most one AggregateIndicator is kept per object. An existing one is updated in
			// place rather than adding a second.
			if (aggregateIndicator == null) {
				objectInfo.addObjectExtension(new AggregateIndicator(aggregateParent));
			} else {
				aggregateIndicator.aggregateParent = aggregateParent;
			}
		}

		return true;
	}

	/**
	 * Return the container of this object, as held by its object info.
	 * 
	 * @param object
	 *            the object being tested
	 * @return any container, or null
	 */
	public static <T> T getContainer(Object object)
	{
		// The unchecked cast is resolved at the call site. A wrong target type fails there, not
		// here.
		return (T) getObjectInfo(getDelegateObject(object)).getContainer();
	}

	//
	// Will not return aggregate parent
	// Internal use only
	//
	private static Object getParentObjectInternal(Object object)
	{
		Object parentObject;
		// Climbs past containers whose class is not first class. The result is the nearest first
		// class container, or null when the chain runs out.
		for (parentObject = getContainer(object); parentObject != null
				&& !IClassUtils.isFirstClass(getMetaClass(parentObject)); 
				parentObject = getContainer(parentObject))
		{
		}
		return parentObject;
	}
	
	/**
	 * Retrieves the meta-class of the parent object
	 * 
	 * @param object
	 *            object itself
	 * 
	 * @return the meta-class of the parent object
	 */
	public static IClass getParentMetaClass(Object object)
	{
		Object parentObject = getParentObjectInternal(object);
		// It resolves the same way as getParentObject. The result is null when there is neither a
		// first class container nor an aggregate parent.
		return (parentObject != null) ? getMetaClass(parentObject)
				: getAggregateParentMetaClass(object);
	}

	/**
	 * Retrieves the meta-class of the aggregate parent object.
	 * 
	 * @param object
	 *            object itself
	 * 
	 * @return the meta-class of the aggregate parent object
	 */
	public static IClass getAggregateParentMetaClass(Object object)
	{
		Object parentObject = getAggregateParentObject(object);
		return (parentObject != null) ? getMetaClass(parentObject) : null;
	}

	/**
	 * Retrieves the Id of the meta-class of the parent object
	 * 
	 * @param object
	 *            object itself
	 * 
	 * @return the Id of the meta-class of the parent object
	 */
	public static int getParentMetaClassId(Object object)
	{
		Object parentObject = getParentObjectInternal(object);
		return (parentObject == null) ? getAggregateParentMetaClassId(object)
				: getMetaClassId(parentObject);
	}

	/**
	 * Retrieves the Id of the meta-class of the aggregate parent object.
	 * 
	 * @param object
	 *            object itself
	 * 
	 * @return the Id of the meta-class of the aggregate parent object, or 0
	 *         if none
	 */
	public static int getAggregateParentMetaClassId(Object object)
	{
		Object parentObject = getAggregateParentObject(object);
		// 0 stands for "no aggregate parent".
		return (parentObject == null) ? 0 : getMetaClassId(parentObject);
	}

	/**
	 * check if an object is an ansestor of another object
	 * 
	 * @param ansestorObject
	 *            the object that is the ansestor
	 * @param object
	 *            the object to check anscestors of
	 * @return true, if is
	 */
	public static boolean isAncestorObject(Object ansestorObject,
			Object object)
	{
		Object parentObject;
		// Compares by reference and walks the same chain as getParentObject, aggregate fallback
		// included. The object itself never counts as its own ancestor. If ansestorObject is null,
		// the loop runs to the end of the chain and returns true.
		for (parentObject = getParentObject(object); parentObject != null
				&& parentObject != ansestorObject; 
				parentObject = getParentObject(parentObject)) {
		}
		return (parentObject == ansestorObject);
	}

	/**
	 * check if an object is an ansestor of another object, or that object
	 * 
	 * @param ansestorObject
	 *            the object that is the ansestor/self
	 * @param object
	 *            the object to check self/anscestors of
	 * @return true, if is
	 */
	public static boolean isSelfOrAncestorObject(Object ansestorObject,
			Object object)
	{
		return ((ansestorObject == object) || isAncestorObject(
				ansestorObject, object));
	}

	/**
	 * check if an object is a direct parent (not necessarily a first class
	 * object) of another object
	 * 
	 * @param ansestorObject
	 *            the object that is the parent
	 * @param object
	 *            the child object
	 * @return true, if is
	 */
	public static boolean isDirectAncestorObject(Object ansestorObject,
			Object object)
	{
		Object parentObject;
		// Walks every container up the chain, first class or not. Unlike isAncestorObject, it
		// never falls back to the aggregate parent.
		for (parentObject = getContainer(object); parentObject != null
				&& parentObject != ansestorObject; 
				parentObject = getContainer(parentObject)) {
		}
		return (parentObject == ansestorObject);
	}

	/**
	 * check if an object is a direct parent (not necessarily a first class
	 * object) of another object, or that object
	 * 
	 * @param ansestorObject
	 *            the object that is the parent/self
	 * @param object
	 *            the child object
	 * @return true, if is
	 */
	public static boolean isSelfOrDirectAncestorObject(Object ansestorObject,
			Object object)
	{
		return ((ansestorObject == object) || isDirectAncestorObject(
				ansestorObject, object));
	}

	/**
	 * Generic function to create an object, given its meta-class. Also sets
	 * the new bit.
	 * 
	 * @param metaClass
	 *            meta-class of the object
	 * @return newly created object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createObject(IClass metaClass)
	{
		// The assertion only runs when assertions are enabled. Without it, a null metaClass fails
		// on the next line instead.
		assert (metaClass != null);

		Object object = metaClass.getPackage().getFactory().create(
				metaClass);
		// A freshly created object gets the NEW bit here, which fires onNewStatusChange if a
		// listener is set. createRawObject skips this step.
		setNew(object, true);
		return (T) object;
	}

	/**
	 * Generic function to create an object, given its meta-class. This does
	 * not set the new bit.
	 * 
	 * @param metaClass
	 *            meta-class of the object
	 * @return newly created object
	 */
	public static Object createRawObject(IClass metaClass)
	{
		return metaClass.getPackage().getFactory().create(metaClass);
	}

	/**
	 * tests if the object or one of its containers is seeded
	 * 
	 * @param object
	 *            object to be checked
	 * @return true if the object or some container is seeded
	 */
	public static boolean isSeededObject(Object object)
	{
		// Starts with the object itself, then follows raw containers. It is true as soon as any
		// class on the chain is seeded, and false for a null object.
		while (object != null) {
			if (getMetaClass(object).isSeeded()) {
				return true;
			}
			object = ObjectUtils.getContainer(object);
		}

		return false;
	}
	
	/**
	 * delegate resolver : allows overriding the object used for object info
	 * resolution
	 */
	public interface ObjectDelegateResolver
	{
		/**
		 * Return the delegate object, rather than the first class object
		 * itself.
		 * 
		 * @param object
		 *            - the first class object, or its ruse
		 * @return the delegate object
		 */
		public Object getDelegateObject(Object object);
	}
	
	/**
	 * Adapter for listening the object status change
	 */
	public interface ObjectStatusChangeListener 
	{
		public void onNewStatusChange(Object object, boolean oldValue, boolean newValue);
		public void onDirtyStatusChange(Object object, boolean oldValue, boolean newValue);
		public void onDeleteStatusChange(Object object, boolean oldValue, boolean newValue);
		public void onPendingUpdateStatusChange(Object object, boolean oldValue, boolean newValue);
		public void onZombieStatusChange(Object object, boolean oldValue, boolean newValue);
		public void onPropagatedStatusChange(Object object, boolean oldValue, boolean newValue);
		public void onSynchronizedStatusChange(Object object, boolean oldValue, boolean newValue);
	}

}
