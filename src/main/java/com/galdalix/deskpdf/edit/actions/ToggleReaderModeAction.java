/*
 * Toggles the application-wide reader mode kept by ModuleLifecycle, and exposes that one action
 * both as a check-box menu item and as a toolbar toggle button. Either control calls
 * actionPerformed, which flips the mode and then calls updateControls. updateControls sets the
 * selection and icons of both controls from the mode now stored, so the two stay in step.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.ModuleLifecycle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

import org.openide.util.actions.Presenter;

public class ToggleReaderModeAction implements ActionListener, Presenter.Toolbar, Presenter.Menu {   
    /**
     * The fields declared below are initialised before this body runs, so menuItem and
     * toggleButton already exist here.
     */
    public ToggleReaderModeAction() {
        menuItem.setText("Reader Mode");
        
        toggleButton.setIcon(new ImageIcon(getClass().getResource("/resources/readerMode24.png")));
        menuItem.setIcon(new ImageIcon(getClass().getResource("/resources/readerMode.png")));
        menuItem.addActionListener(this);
        toggleButton.addActionListener(this);
        toggleButton.setToolTipText("Reader Mode");
        // Replaces the icons set above with ones matching the mode current when the action is
        // created.
        updateControls();        
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        final ModuleLifecycle.ReaderMode current = ModuleLifecycle.getReaderMode();
        final ModuleLifecycle.ReaderMode proposed;
        // Only Temporary switches off; any other mode, including No, becomes Temporary.
        if(current == ModuleLifecycle.ReaderMode.Temporary) {
            proposed = ModuleLifecycle.ReaderMode.No;
        } else {
            proposed = ModuleLifecycle.ReaderMode.Temporary;
        }
        
        ModuleLifecycle.setReaderMode(proposed);
        
        updateControls();
    }

    @Override
    public JMenuItem getMenuPresenter() {
        return menuItem;
    }

    @Override
    public Component getToolbarPresenter() {
        return toggleButton;
    }
    
    private JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
    private JToggleButton toggleButton = new JToggleButton();
    
    private void updateControls() {
        final boolean inReaderMode;
        inReaderMode = ModuleLifecycle.getReaderMode() == ModuleLifecycle.ReaderMode.Temporary;
        menuItem.setSelected(inReaderMode);
        toggleButton.setSelected(inReaderMode);
        // While in reader mode the icons show editor mode, which is the mode a click would return
        // to.
        if(inReaderMode) {            
            toggleButton.setIcon(new ImageIcon(getClass().getResource("/resources/editorMode24.png")));
            menuItem.setIcon(new ImageIcon(getClass().getResource("/resources/editorMode.png")));
        } else {
            toggleButton.setIcon(new ImageIcon(getClass().getResource("/resources/readerMode24.png")));
            menuItem.setIcon(new ImageIcon(getClass().getResource("/resources/readerMode.png")));
        }        
    }
}
