/*
 * Defines what an annotation widget offers: its node, editability and selection switches, hooks
 * that run after a move or resize, and adding or removing a popup.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

public interface AnnotationInterface {
    BaseAnnotationNode getNode();
    
    boolean isEditable();
    
    void setInteractive();
    
    void setEditable();
    
    void setSelected();
    
    void setUnSelected();
    
    void movementStartedPostProcess();
    
    void movementFinishedPostProcess();
    
    void resizingFinishedPostProcess();
    
    PopupAnnot addPopup();
    
    void removePopup();
}
