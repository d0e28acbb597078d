/*
 * Pools reusable objects: the constructor pre-fills size instances from the factory, getNewObject
 * hands out a pooled one or a fresh one when the pool is empty, and recycleObject clears an object
 * before putting it back.
 */
package com.valmeto.imf.semanticframework.utils.recycler;

import java.util.ArrayList;
import java.util.List;

public final class Recycler<T extends Recyclable>
{
    private List<T> recycleBin            	=   null;
    private RecycleFactory<T> factory     	=   null;
    private int size                		=   0;
    private final static int DEFAULT_SIZE 	= 	128;

    public Recycler(RecycleFactory<T> factory)
    {
        this(DEFAULT_SIZE, factory);
    }

    public Recycler(int size, RecycleFactory<T> factory)
    {
        this.size       =	size;
        this.factory    =	factory;
        recycleBin      =	new ArrayList<T>(size);
        for (int i = 0; i < size; i++)
            recycleBin.add(factory.newInstance());
    }

    public T getNewObject()
    {
        if ( recycleBin.size() == 0 )
            return factory.newInstance();
        else {
        	// Taking from the end means the ArrayList removal shifts no elements.
        	return recycleBin.remove(recycleBin.size() - 1);
        }
    }

    public void recycleObject(T object)
    {
        object.clear();
        // Once the pool holds size objects, further returned objects are cleared and then
        // discarded.
        if ( recycleBin.size() < size )
            recycleBin.add(object);
    }

    public void dispose()
    {
        recycleBin.clear();
        recycleBin  =   null;
        factory     =   null; 
    }
}
