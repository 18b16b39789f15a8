package com.galdalix.deskpdf.dnd.model;

import com.galdalix.deskpdf.dnd.DelegateListModel;

import java.util.List;

/**
 * The ITransferManager implementation manages the transfer of ListModel items
 * from e.g an DelegateListModel to another DelegateListModel, with the same list 
 * item type.
 * 
 * The interaction between a transfer manager and its client lists 
 * flows according to the following sequence:
 * <ol>
 * <li>controller (view) requests a list transfer. For this it uses the ITransfer
 * interface provided by the model.</li>
 * <li> The model delegates the transfer request to its list</li>
 * <li> The list delegates to its manager. The newly created transfer manager
 * then informs the source model by calling beforeTransferFrom and then
 * sets up the list-transfer delegate. This delegate interface handles the
 * transfer on a later invocation of the actual list-transfer.</li>
 * <li> The model delegates, its grand-slave bean to a its newly created list-transfer de
 * {@link TransferModelDelegate}. </li>
 * <li> The controller delegates the transfer request of selected indices to its model
 * that it has bound to the view that originates the transfer request</li>
 * <li> The model provides itself to the list-transfer delegate as target model</li>
 *
 * <li> The transfer is passed to the list that holds the items to be transfered.</li>
 * 
 * <li> The source list signals the transfer manager about its intent to remove
 * items.</li>
 * 
 * <li> The manager informs the source bean AND its model down the hierachy
 * that the source beans' items will (maybe) be removed, except when the transfer type 
 * is a DnD copy only transfer action.
 * which is passed to the manager. The manager propagates the transfer object to
 * its client models, starting with the same client model. It allows an client model 
 * to show some influence on the transfer by allowing the client model
 * to add new elements to the list of elements that will be removed. 
 * 
 * Thereafter, the source model informs it list to remove the transfer items.</li>
 * We do this by first removing the items fromt the FROM-DefaultLIstModel and then
 * informing the appropriate delegate space, give the item list.
 * 
 * <li> The source list removes the items. The removal is reported back to the transferManager</li>
 * <li> The transfer manager inform its model delegate about the deletion to update the view.</li>
 * 
 * <li> The target list signals the transferManager that it is ready
 * to receive the list transfer. The transfer manager passes this message
 * to the transfer model delegates.</li>
 * <li> The target model adds the items to the target DefaultListModel.</li>
 * <li> The transfer manager reports completion of the transfer to the source model delegate,
 * which is transfered to the outside world as a completen notification.</li>
 * <li> The controller propages this 'transfer completion' to its associated view</li>
 * </ol>
 * 
 */
public interface ITransferManager<X> {


    /**
     * Signal the beginning of a transfer, usually a list transfer indication by
     * informing any registered listeners.
     *
     * @param transferModel 
     */
    public void onStartTransfer(DelegateListModel<X> transferModel);


    /**
     * Signal the end of a transfer by informing any registered listeners and
     * clearing the internal transfer model.
     */
    public void onEndTransfer();


    /**
     * Inform its client delegates {@link IListener} of the imminent removal of 
     * the transfer items.
     * @param transferItems
     */
    void onBeforeRemove(List<X> transferItems);


    /**
     * Inform the transfer model for it to remove the transfer items from its internal view.
     * This model delegate, that houses the source List must have removed its items already
     * if it has followed the contract for this decision.
     */
    void onAfterRemove(List<X> transferItems);


    /**
     * Signal the imminent addiiton of items to the target list.
     * The client delegates get called before the modifications are made to the underlying list. This
     * gives the delegate an opportunity to veto a transfer change or add additional items 
     * @param transferItems
     * @param copy When true, the transferItems are treated as copies of elements.
     */
    void onBeforeAdd(List<X> transferItems, boolean copy);


    /**
     * Signal the end of the transfer to the client model delegates to allow then to do model-view updates.
     * @param items
     */
    void onAfterAdd(List<X> items);


    /**
     * Signal the end of an undo to the client model delegates to allow then to do model-view updates.
     */
    void onAfterUndo();

    
    /**
     * MOVE and COPY match the copy flag given to onBeforeAdd and ITransferDelegate.transfer. Per
     * the sequence above, a transfer runs onStartTransfer, onBeforeRemove, onAfterRemove,
     * onBeforeAdd, onAfterAdd and then onEndTransfer, and onAfterUndo follows an undo. For COPY
     * the source keeps its items, so the remove steps do not apply. Client delegates may add items
     * to the removal list in onBeforeRemove, or veto or extend the transfer in onBeforeAdd, so the
     * lists passed in can grow between calls.
     */
    enum ETransferType { MOVE, COPY };
}
