package com.galdalix.deskpdf.dnd.model;

import java.util.Iterator;

/**
 * An IList mimics a List interface with some restrictions.
 * The main reason for this interface is to allow an easy way to
 * communicate list transfers by the view/controller objects of the drag and drop
 * API to the corresponding model up in the MVC universe. The reason
 * for this is that to remove an item that must be moved from the source list
 * to the target list may hard (impossible :-) for the model needs to know
 * about the drop action and about the view that managed the model, while
 * the controller/view may need to know how to tweak the model to remove
 * the item, add them to the target model and possible call some model
 * services like vetoPropertyChange. By delegating the list transfer to the
 * object behind this interface, i hope i have solved this problem.
 */
public interface IList<T> {


    /**
     * Get the transfer manager bound to this list.
     */
    public ITransferManager<T> getManager();

    /**
     * The size is the highest index add(int, T) accepts. get and remove(int) accept only 0 to
     * size()-1.
     */
    int size();

    /** @throws IndexOutOfBoundsException */
    T get(int index);

    boolean isEmpty();

    Iterator<T> iterator();

    /** Warning  @see: List:toArray */
    T[] toArray(T[] a);

    /**
     * Lookups take T rather than Object, so the compiler checks the argument type.
     */
    boolean contains(T item);

    /** @returns Index of item in the list, -1 if not found. */
    int indexOf(T item);

    /** @returns Index of item in the list, -1 if not found. */
    int lastIndexOf(T item);

    /**
     * Appends at the end. Unlike List.add, it returns nothing, so callers cannot learn whether the
     * list changed.
     */
    void add(T item);

    /**
     * @param index if size(), same as add(T)
     * @throws  IndexOutOfBoundsException
     */
    void add(int index, T item);

    /** @throws  IndexOutOfBoundsException */
    void remove(int index);

    /** @returns true (if this list changed as a result of the call), otherwise false. */
    boolean remove(T item);
}
