/*
 * Static, non-instantiable helper that holds licensing state and decides when activation and
 * promotion dialogs appear. A static initializer builds the product descriptor and machine id, and
 * each license check passes these to Activation.getLicenseStatus with the shared AppPreferences
 * store. checkLicense is the entry point. In Reader mode it reports 1 without checking, on corrupt
 * data it shows an error and exits, and for statuses 4 or 6 it can hand off to
 * tryShowActivationDialog. That method rate-limits the activation dialog and otherwise offers a
 * promotion. Trial progress is counted in days from a stored start time or in saves, depending on
 * the updater's trial behavior.
 */
package com.galdalix.deskpdf.license;

import com.galdalix.activation.ActivationDialog;
import com.galdalix.activation.PromoDialog;
import com.galdalix.activation.model.Activation;
import com.galdalix.activation.model.MID;
import com.galdalix.activation.model.ProductDescriptor;
import com.galdalix.activation.model.Promotion;
import com.galdalix.activation.model.Promotions;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.preferences.Preferences;
import com.galdalix.update.Updater;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.LifecycleManager;
import org.openide.windows.WindowManager;

// Assorted constants and methods to deal with licensing, activation, and updates.
public class LicenseManager {

    public static String getPartnerId() {
        return PARTNER_ID;
    }

    /**
     * Reads the code from the shared preferences store on every call; it is not cached here.
     */
    public static String getActivationCode() {
        return Activation.getActivationCode(preferences);
    }

    public static ProductDescriptor getProductDescriptor() {
        return EDITOR;
    }

    public static MID getMID() {
        return MACHINE_ID;
    }

    public static AppPreferences getPreferences() {
        return preferences;
    }

    public static Preferences getEditorPreferences() {
        return editorPreferences;
    }

    /**
     * Return true if we are beyond the trial period and the license status is neither 1 nor 2.
     */
    public static boolean isExpired() {
        // Passing false means no activation dialog can open from here, though corrupt data still
        // triggers an exit; getTrialDaysRemaining, which also writes the trial start, runs only
        // when status is not 2.
        int status = checkLicense(false);
        return (status != 2
        && getTrialDaysRemaining() <= 0 && status != 1);
    }

    // Check current license and return the status from Activation.getLicenseStatus
    // (1 in Reader mode).

    public static int checkLicense(boolean allowLaunchActivationMustActivate) {

        // Reader mode skips Activation entirely, so no preferences are read or written and no
        // dialog appears.
        if (ModuleLifecycle.getCurrentMode() == ModuleLifecycle.Mode.Reader) {
            return 1;
        }
        boolean mustExitOnFinish = false;

        int rez = Activation.getLicenseStatus(MACHINE_ID, getProductDescriptor(), preferences, null);

        // 5: license data is corrupt
        if (rez == 5) {
            // The error is queued on the Swing event thread rather than shown here, so this method
            // does not wait for it before requesting exit below.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public final void run() {
                    JFrame main = (JFrame) WindowManager.getDefault().getMainWindow();
                    JOptionPane.showMessageDialog(main,
                            "Your license data is corrupt. Please contact Northwind Technical Support.\ndeskPDF will now exit.",
                            "License Data Corrupt", JOptionPane.ERROR_MESSAGE);
                }
            });
            mustExitOnFinish = true;
        } else if ((rez == 4 || rez == 6)
                && allowLaunchActivationMustActivate) {
            // Only when the caller allows it; rez changes only if the dialog was actually shown,
            // because tryShowActivationDialog otherwise returns the status it received.
            rez = tryShowActivationDialog(rez);
        }

        if (mustExitOnFinish) {
            LifecycleManager.getDefault().exit();
        }

        return rez;
    }

    /**
     * Shows the activation dialog with the current remaining days or saves, then returns a fresh
     * checkLicense(false) status.
     */
    public static int showActivationDialog(boolean showPromo) {
        JFrame main = (JFrame) WindowManager.getDefault().getMainWindow();
        // Computed once and captured by the listener, so the promotion decision uses the count
        // from when the dialog opened.
        int remainingCount = getRemainingCount();

        final ActivationDialog dlg = new ActivationDialog(main,
                LicenseManager.class.getResource("/resources/deskpdf-editor-activate-splash.png"),
                EDITOR, MACHINE_ID, LicenseManager.preferences, PARTNER_ID, remainingCount);

        if (showPromo) {

            dlg.addWindowListener(new WindowAdapter() {

                // Guards bye so that a close, which can fire both windowClosing and windowClosed,
                // queues at most one promotion.
                private boolean called;

                @Override
                public final void windowClosing(WindowEvent we) {
                    bye();
                }

                @Override
                public final void windowClosed(WindowEvent we) {
                    bye();
                }

                private void bye() {
                    // When isMaybeEnterprise is true nothing is queued and called stays false, so
                    // later close events check again.
                    if (!called && !Activation.isMaybeEnterprise()) {
                        called = true;
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public final void run() {
                                // A count of 0 or less means the trial has ended: 0 remaining
                                // gives true, 3 gives false.
                                tryShowPromo(remainingCount <= 0);
                            }
                        });
                    }
                }
            });
        }

        dlg.setVisible(true);

        // Uses false so this check cannot reopen the dialog and recurse through
        // tryShowActivationDialog.
        return checkLicense(false);
    }

    //--------------------------------
    // Private members
    //--------------------------------
    private LicenseManager() {
    }

    /**
     * Declared above the static block so it is already set when MID.create reads it; static fields
     * initialize in textual order, and moving it below would pass null.
     */
    private static final String PARTNER_ID = Updater.getAppConfProperty("PARTNER_ID");

    private static final ProductDescriptor EDITOR;
    private static final MID MACHINE_ID;
    /**
     * Must stay above editorPreferences, which loads from this store during class initialization.
     */
    private static final AppPreferences preferences = new AppPreferences(
            "com.galdalix.deskpdf.editor",
            "f41006e0-88fd-11e1-b0c4-0800200c9a66",
            "deskPDF Editor",
            false);

    private static final Preferences editorPreferences = Preferences.load(preferences);

    public static final boolean FREEMIUM = false;

    /** Keys for the preferences above. */
    private static final String SAVE_COUNT_KEY = "XSC";
    /**
     * Saves allowed under save-counting trial behavior; getRemainingCount subtracts the stored
     * count from it, and tryShowActivationDialog treats equality with it as the first run.
     */
    private static final int MAX_NON_WATERMARK_SAVE_COUNT = 5;
    /**
     * Plain trial start in milliseconds, read by getTrialDaysRemaining only when Activation
     * reports no start.
     */
    private static final String START_TRIAL_KEY = "TS";
    private static final String START_TRIAL_KEY_ENCRYPTED = "TSE";
    /**
     * Together with the next key, remembers the remaining count at the last check and how often
     * the dialog was shown for that count.
     */
    private static final String LAST_SHOWN_REMAINING_COUNT = "LSDR";
    private static final String NUMBER_OF_TIMES_SHOWN_TODAY = "NTST";

    /**
     * Read only for the nn field of the purchase URL parameters.
     */
    private static final String SHOWN_NAG_COUNT_KEY = "SNC";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, held as long so elapsed-time division stays in long
     * arithmetic.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    static {

        // Base id 3 gets bit 0x80 on macOS, giving 131; its decimal string is passed as both id
        // arguments of the descriptor.
        int productId = 3;
        if (MID.getOS() == MID.OS.OSX) {
            productId |= 0x80;
        }
        String spid = Integer.toString(productId);

        EDITOR = new ProductDescriptor(
                ModuleLifecycle.getAppName() + (MID.getOS() == MID.OS.OSX ? " for Mac" : ""),
                spid, spid, 4, 0,
                "http://www.vendor.example/pdf-software/pdf-editor/buy-now");

        // Built after EDITOR because the machine id is derived from the descriptor.
        MACHINE_ID = MID.create(LicenseManager.EDITOR, PARTNER_ID);
    }

    /** Get the number remaining before activation should be asked again. */
    private static int getRemainingCount() {
        int remainingCount = 0;

        // Under Normal behavior the count is days left; otherwise it is saves left, e.g. 3 saves
        // recorded gives 5 - 3 = 2, and 7 saves clamp to 0.
        if (Updater.getTrialBehavior() == Updater.ETrialBehavior.Normal) {
            remainingCount = getTrialDaysRemaining();
        } else {
            // Default 0, so a missing entry means no saves used.
            int currentSaveCount = Activation.getInt(preferences, SAVE_COUNT_KEY, 0, false);

            // Integer.MAX_VALUE counts as no saves used.
            if (currentSaveCount == Integer.MAX_VALUE) {
                currentSaveCount = 0;
            }
            remainingCount = Math.max(MAX_NON_WATERMARK_SAVE_COUNT - currentSaveCount, 0);
        }
        return remainingCount;
    }

    /**
     * Looks for the start in Activation, then in the plain START_TRIAL_KEY entry, and finally uses
     * the current time. For example, with 30 trial days and a start 45 hours ago, 45 / 24
     * truncates to 1 and 29 is returned; the result goes negative once the trial is over.
     */
    private static int getTrialDaysRemaining() {
        long lStartTrial = Activation.getTrialStart(preferences);
        if (lStartTrial == 0L) {
            String startTrial = preferences.get(START_TRIAL_KEY);
            if (startTrial != null) {
                try {
                    lStartTrial = Long.parseLong(startTrial);
                } catch (NumberFormatException e) {
                    // An unparsable stored start counts as an ended trial, returning 0 without
                    // writing any start.
                    return 0;
                }
            }
            if (lStartTrial == 0L) {
                lStartTrial = Activation.currentTimeMillis();
            }
        }
        // Written on every call, even when unchanged, which also fixes the start at the current
        // time on the first call.
        Activation.setTrialStart(preferences, lStartTrial);
        int daysRemaining = Activation.getTrialDays(preferences)
                - (int) ((Activation.currentTimeMillis() - lStartTrial) / MILLIS_PER_DAY);
        return daysRemaining;
    }

    /**
     * Shows the dialog only when nothing has been used yet or nothing remains, and at most once
     * per remaining-count value; otherwise it offers a promotion instead.
     */
    private static int tryShowActivationDialog(int result) {
        int remainingCount = getRemainingCount();

        int lastShownRemainingCount = preferences.getInt(LAST_SHOWN_REMAINING_COUNT);
        int nbTimesShownToday = preferences.getInt(NUMBER_OF_TIMES_SHOWN_TODAY);
        // A stored -1, or a remaining count that differs from the last one, resets the counter, so
        // each new day or save value allows one more showing.
        if (lastShownRemainingCount == -1 || lastShownRemainingCount != remainingCount
                || nbTimesShownToday == -1) {
            nbTimesShownToday = 0;
        }

        boolean firstRun = false;

        if (Updater.getTrialBehavior() == Updater.ETrialBehavior.Normal) {
            // First run means nothing is used up yet, e.g. 30 trial days configured and 30
            // remaining.
            firstRun = Activation.getTrialDays(preferences) == remainingCount;
        } else {
            firstRun = MAX_NON_WATERMARK_SAVE_COUNT == remainingCount;
        }
        lastShownRemainingCount = remainingCount;
        int dayNumber = Activation.getTrialDays(preferences) - remainingCount + 1;

        // Example: on the first day with no earlier showing the dialog opens; a second check with
        // the same count finds the counter at 1 and offers a promotion instead. Mid-trial counts
        // never show it.
        boolean show = (firstRun || remainingCount == 0) && nbTimesShownToday < 1;
        if (show) {
            // showPromo true lets a promotion follow when this dialog closes.
            result = showActivationDialog(true);
            nbTimesShownToday++;
        } else {
            tryShowPromo(remainingCount <= 0);
        }

        // Saved even when nothing was shown, so the counter stays tied to the current remaining
        // count.
        preferences.set(LAST_SHOWN_REMAINING_COUNT, lastShownRemainingCount);
        preferences.set(NUMBER_OF_TIMES_SHOWN_TODAY, nbTimesShownToday);

        return result;
    }

    /**
     * Offers nothing under SaveWatermarkSoon. Otherwise it asks the updater's promotions for the
     * next one, given whether the trial ended; a null promotions object or no next promotion shows
     * nothing.
     */
    private static void tryShowPromo(boolean trialHasEnded) {

        if (Updater.getTrialBehavior() == Updater.ETrialBehavior.SaveWatermarkSoon) {
            return;
        }

        JFrame main = (JFrame) WindowManager.getDefault().getMainWindow();
        Promotions promotions = Updater.getUpdater(preferences).getPromotions();

        if (promotions != null) {
            Promotion promotion = promotions.getNextPromotion(preferences, trialHasEnded);
            if (promotion != null) {
                PromoDialog dlg = new PromoDialog(main, preferences, promotions, promotion,
                        Updater.getAppConfProperty("PARTNER_ID"));

                dlg.setVisible(true);
            }
        }
    }

    /**
     * Query string of partner id, product id, current version, a fixed td of 7, the nag count, the
     * configured trial behavior and the trial days, in that order.
     */
    public static String getPurchaseURLParameters() {
        return String.format("pid=%s&prod=%s&av=%s&td=%d&nn=%d&tt=%s&ndl=%d",
                PARTNER_ID, getProductDescriptor().getId(),
                Updater.getCurrentVersion(),
                7,
                preferences.getInt(SHOWN_NAG_COUNT_KEY),
                Updater.getAppConfProperty("TRIAL_BEHAVIOR"),
                Activation.getTrialDays(LicenseManager.preferences));
    }
}
