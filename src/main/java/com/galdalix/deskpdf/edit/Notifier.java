/*
 * Provides two notification channels: per-instance listeners that receive action events only on
 * the Swing event thread, and an application-wide busy flag. The busy flag is reference counted
 * across nested callers. While busy, the main window's glass pane shows a wait cursor, and each
 * busy or idle transition is announced as a property change on the main window, which busy
 * listeners subscribe to.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.openide.windows.WindowManager;

public final class Notifier {

    public static interface Listener {

        public void actionPerformed(ActionEvent e);
    }

    /**
     * A listener already present (by equals) is not added again, so each one is called once per
     * event.
     */
    public final synchronized void addListener(Listener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public final synchronized void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    /**
     * May be called from any thread. Calls thru to listeners are
     * performed on AWT thread.
     *
     * @param e
     */
    public final void actionPerformed(final ActionEvent e) {
        // Listeners are called from a copy taken under the lock. A listener may therefore add or
        // remove listeners during dispatch, and no lock is held while listener code runs.
        if (SwingUtilities.isEventDispatchThread()) {
            List<Listener> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<Listener>(this.listeners);
            }
            for (Listener l : snapshot) {
                l.actionPerformed(e);
            }
        } else {
            try {
                // Off the event thread, the caller blocks until this same method has run on the
                // event thread.
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public final void run() {
                        Notifier.this.actionPerformed(e);
                    }
                });
            } catch (InterruptedException ex) {
                // If interrupted while waiting, the interrupt flag is restored and the method
                // returns; the queued dispatch may still run later.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                // A listener exception raised on the event thread reaches the caller as a
                // RuntimeException wrapping the original cause.
                throw new RuntimeException(ex.getCause());
            }
        }
    }

    public final synchronized void clear() {
        this.listeners.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // appBusy handling
    public static boolean isAppBusy() {
        return Notifier.isAppBusy;
    }

    public static void setIsAppBusy(boolean newValue) {
        synchronized (Notifier.class) {
            // Each true increments the counter and each false decrements it, never below zero. For
            // example, true, true, false leaves 1, so the app stays busy; only a second false
            // reaches 0 and clears it.
            appBusyCounter = newValue ? appBusyCounter + 1 : 0 < appBusyCounter ? appBusyCounter - 1 : 0;
            newValue = 0 < appBusyCounter;
            // Cursor changes and events happen only when the derived flag flips, so nested calls
            // produce one event per transition.
            if (newValue != Notifier.isAppBusy) {
                boolean oldValue = Notifier.isAppBusy;
                if (newValue) {
                    if (Notifier.appGlassPane == null) {
                        // The glass pane is fetched at the start of each busy period and dropped
                        // at its end.
                        Notifier.appGlassPane = ((JFrame)WindowManager.getDefault().getMainWindow()).getGlassPane();
                    }
                    Notifier.appGlassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                } else if (Notifier.appGlassPane != null) {
                    Notifier.appGlassPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    Notifier.appGlassPane = null;
                }
                Notifier.isAppBusy = newValue ? Boolean.TRUE : Boolean.FALSE;
                // Old and new values are sent as longs 0 or 1, and they always differ here, so the
                // event is delivered.
                WindowManager.getDefault().getMainWindow().firePropertyChange("galdalixAppBusy", oldValue ? 1L : 0L, newValue ? 1L : 0L);
            }
        }
    }

    public static void addAppBusyListener(PropertyChangeListener listener) {
        // Registers on the main window under the same property name that setIsAppBusy fires.
        WindowManager.getDefault().getMainWindow().addPropertyChangeListener("galdalixAppBusy", listener);
    }

    public static void removeAppBusyListener(PropertyChangeListener listener) {
        WindowManager.getDefault().getMainWindow().removePropertyChangeListener("galdalixAppBusy", listener);
    }

    /**
     * These three are written only inside setIsAppBusy under the class lock; isAppBusy() reads the
     * flag without taking that lock.
     */
    private static Boolean isAppBusy = Boolean.FALSE;
    private static int appBusyCounter = 0;
    private static Component appGlassPane = null;

    private List<Listener> listeners = new ArrayList<Listener>();
}
