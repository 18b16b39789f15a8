package com.galdalix.deskpdf.dnd.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The base implemenetion class is to provide an IList implementation behind 
 * transfer lists without the transfer manager have to know the exact type of
 * the list beneath the IList interface.
 */
public class ListImpl<T> implements IList<T> {

    /**
     * Creates a new instance of ListImpl.
     * 
     * @param itemsOther the list that backs this IList.
     * @param manager the transfer manager bound to this list.
     */
    public ListImpl(List<T> itemsOther, ITransferManager<T> manager) {
        // The given list is kept, not copied, so edits through this IList show in the caller's
        // list and the other way round. A null argument replaces the default ArrayList, and every
        // list method then throws NullPointerException.
        this.list = itemsOther;
        this.manager = manager;

    }


    /**
     * Returns the backing list itself, not a copy.
     */
    public final List<T> getList() {
        return list;
    }


    public final ITransferManager<T> getManager() {
        return manager;
    }


    public final int size() {
        return list.size();
    }


    public final T get(int index) {
        return list.get(index);
    }


    public final boolean isEmpty() {
        return list.isEmpty();
    }


    public final Iterator<T> iterator() {
        return list.iterator();
    }


    public final T[] toArray(T[] a) {
        return list.toArray(a);
    }


    public final boolean contains(T item) {
        return list.contains(item);
    }


    /** @returns Index of item in the list, -1 if not found. */
    public final int indexOf(T item) {
        return list.indexOf(item);
    }


    /** @returns Index of item in the list, -1 if not found. */
    public final int lastIndexOf(T item) {
        return list.lastIndexOf(item);
    }


    /**
     * None of the mutators here call the manager. Whoever drives the transfer must send the
     * ITransferManager callbacks itself.
     */
    public final void add(T item) {
        list.add(item);
    }


    /**
     * @param index if size(), same as add(T)
     * @throws  IndexOutOfBoundsException
     */
    public final void add(int index, T item) {
        list.add(index, item);
    }


    /** @throws  IndexOutOfBoundsException */
    public final void remove(int index) {
        list.remove(index);
    }


    /** @returns true (if this list changed as a result of the call), otherwise false. */
    public final boolean remove(T item) {
        return list.remove(item);
    }


    private List<T> list = new ArrayList<T>();
    private ITransferManager<T> manager;
}
