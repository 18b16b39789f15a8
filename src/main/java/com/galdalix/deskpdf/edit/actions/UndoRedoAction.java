/*
 * Wraps the platform's org.openide.actions.UndoRedoAction, obtained by reflection through its
 * static create(Map), and forwards almost every Action, listener and context method to it. Only
 * the NAME value is computed here. getName reads the current undo or redo presentation name from
 * the delegate's UndoRedo, strips Swing's default undo or redo prefix, and formats the rest with
 * the delegate's bundle messages. run pushes that name back into the delegate with putValue.
 * getName asserts it is on the event dispatch thread, so NAME must be read and run called there.
 */
package com.galdalix.deskpdf.edit.actions;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.awt.UndoRedo;
import org.openide.util.ContextAwareAction;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;

/**
 * Action which offer Undo and Redo functions and depends on underlying editor
 * component. It offer also "Name" properties changes depends on undoable or
 * redoable actions states and also specific text depends on the last change
 * (ex.: "Undo Add vertext").
 */
public class UndoRedoAction implements ContextAwareAction, PropertyChangeListener, ChangeListener, LookupListener, Runnable, HelpCtx.Provider {

    /**
     * Redo is checked first, so a map with both flags set yields Redo; a value counts only if it
     * equals Boolean.TRUE, and a map with neither throws IllegalStateException.
     */
    public static Action create(Map<?, ?> map) {
        if (Boolean.TRUE.equals(map.get("redo"))) {
            return new UndoRedoAction(Type.Redo);
        }
        if (Boolean.TRUE.equals(map.get("undo"))) {
            return new UndoRedoAction(Type.Undo);
        }
        throw new IllegalStateException();
    }

    public static enum Type {

        Undo,
        Redo
    }
    private static final Logger LOG = Logger.getLogger(UndoRedoAction.class.getName());
    private Type type;
    /**
     * The platform action every call is forwarded to; it stays null when the reflective lookup
     * fails.
     */
    private AbstractAction delegate;

    /**
     * Creates new instance delegating to the platform's undo or redo action.
     */
    public UndoRedoAction(Type type) {
        this.type = type;

        // Delegate to org.openide.actions.UndoRedoAction through reflection
        try {
            Class actionClass = Class.forName("org.openide.actions.UndoRedoAction");
            Method m = actionClass.getMethod("create", Map.class);
            Map<String, Boolean> map = new HashMap<String, Boolean>();
            // Exactly one flag is true, in the same shape of map that this class's own create
            // accepts.
            map.put("undo", type == Type.Undo);
            map.put("redo", type == Type.Redo);
            m.setAccessible(true);
            Object result = m.invoke(null, map);
            delegate = (AbstractAction) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object getValue(String key) {
        // NAME is recomputed on every read rather than taken from the delegate, so it follows the
        // latest edit.
        if (key.equals(Action.NAME)) {
            return getName();
        } else {
            return delegate.getValue(key);
        }
    }

    public void putValue(String key, Object newValue) {
        delegate.putValue(key, newValue);
    }

    public void setEnabled(boolean b) {
        delegate.setEnabled(b);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        delegate.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        delegate.removePropertyChangeListener(listener);
    }

    public String toString() {
        return delegate.toString();
    }

    /**
     * Gets if the action is currently enabled.
     *
     * @return <code>true</code> if the action is enabled, <code>false</code> if
     * not
     */
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    public void run() {
        // putValue forwards to the delegate, so this stores the freshly computed name there, and
        // the delegate's listeners are told when the name differs.
        putValue(NAME, getName());
    }
//----- delegating --------------------------------------------------------

    public HelpCtx getHelpCtx() {
        // These casts require the delegate to implement each interface; otherwise they throw
        // ClassCastException.
        return ((HelpCtx.Provider) delegate).getHelpCtx();
    }

    public void actionPerformed(ActionEvent e) {
        delegate.actionPerformed(e);
    }

    public void propertyChange(final PropertyChangeEvent event) {
        ((PropertyChangeListener) delegate).propertyChange(event);
    }

    public void stateChanged(final ChangeEvent event) {
        ((ChangeListener) delegate).stateChanged(event);
    }

    public void resultChanged(final LookupEvent event) {
        ((LookupListener) delegate).resultChanged(event);
    }
//----- end of delegating -------------------------------------------------

    public Action createContextAwareInstance(final Lookup actionContext) {
        return ((ContextAwareAction) delegate).createContextAwareInstance(actionContext);
    }

    private String getName() {
        assert java.awt.EventQueue.isDispatchThread();
        String undo = null;
        undo = this.type == Type.Undo
                ? this.getUndoRedo().getUndoPresentationName() : this.getUndoRedo().getRedoPresentationName();
        LOG.log(Level.FINE, "getUndoRedo().getUndoPresentationName() returns {0}", undo);
        if (undo != null) {
            String utextDefSwing = this.getDefaultSwingText();
            if (utextDefSwing != null && undo.startsWith(utextDefSwing)) {
                // For example, with a Swing undo text of "Undo", the name "Undo Add vertex"
                // becomes "Add vertex".
                undo = undo.substring(utextDefSwing.length()).trim();
            }
        }
        LOG.log(Level.FINE, "Name adapted by SWING_DEFAULT_LABEL is {0}", undo);
        String presentationName;
        if (undo == null || undo.trim().length() == 0) {
            // Messages come from the bundle of the delegate's class; an empty or missing edit name
            // gives the plain UndoSimple or RedoSimple text, and otherwise the edit name is passed
            // as the message's parameter.
            presentationName = NbBundle.getMessage(delegate.getClass(), this.type == Type.Undo ? "UndoSimple" : "RedoSimple");
        } else {
            presentationName = NbBundle.getMessage(delegate.getClass(), this.type == Type.Undo ? "UndoWithParameter" : "RedoWithParameter", undo);
        }
        LOG.log(Level.FINE, "Result name is {0}", presentationName);
        return presentationName;
    }

    private String getDefaultSwingText() {
        return this.type == Type.Undo
                ? UIManager.getString("AbstractUndoableEdit.undoText") : UIManager.getString("AbstractUndoableEdit.redoText");
    }

    private UndoRedo getUndoRedo() {
        try {
            // getDeclaredMethod finds only a method declared on the delegate's exact class, not an
            // inherited one; any failure prints the trace and returns null.
            Method m = delegate.getClass().getDeclaredMethod("getUndoRedo");
            m.setAccessible(true);
            Object result = m.invoke(delegate);
            return (UndoRedo) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
