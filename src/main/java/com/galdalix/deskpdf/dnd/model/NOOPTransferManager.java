package com.galdalix.deskpdf.dnd.model;

import com.galdalix.deskpdf.dnd.DelegateListModel;

import java.util.List;

/**
 * Implementation of an ITransferManager interface that implements no-ops to a 
 * default model never handles a transfer. 
 * This implementes the Null Object Pattern.
 *
 */
public final class NOOPTransferManager<X> implements ITransferManager<X> {
    

    /**
     * Every callback is empty, so a list bound to this manager transfers without notifying anyone.
     * The class is final, so the no-ops cannot be overridden.
     */
    public final void onStartTransfer(DelegateListModel<X> transferModel) {
    }


    public final void onEndTransfer() {
    }


    public final void onBeforeRemove(List<X> transferItems) {
    }


    public final void onAfterRemove(List<X> transferItems) {
    }


    public final void onBeforeAdd(List<X> transferItems, boolean copy) {
    }


    public final void onAfterAdd(List<X> items) {
    }


    public final void onAfterUndo() {
    }

}
