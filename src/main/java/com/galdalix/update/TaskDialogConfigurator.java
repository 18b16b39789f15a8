/*
 * Builds a Yes/No question dialog with a collapsible details area holding an HTML explanation,
 * plus a "Don't Ask Me Again" checkbox in the footer. Callers show it and then read both the
 * chosen command and the checkbox state.
 */
package com.galdalix.update;

import org.oxbow.swingbits.util.Markup;
import org.oxbow.swingbits.dialog.task.TaskDialog;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class TaskDialogConfigurator {

    public static TaskDialog create(JFrame parent,
            String title,
            String text, String instruction, String explanation) {
        final TaskDialog dlg = new TaskDialog(parent, title);
        dlg.setInstruction(instruction);
        dlg.setText(text);
        dlg.setIcon(TaskDialog.StandardIcon.QUESTION);
        JLabel label;
        // Markup.toHTML turns the explanation into HTML for the label, and the label's preferred
        // size fixes the details area at 100 by 150 pixels.
        dlg.getDetails().setExpandableComponent(
                label = new JLabel(Markup.toHTML(explanation)));

        label.setPreferredSize(new Dimension(100, 150));

        // The expander labels and the collapsed state are posted to a later turn of the Swing
        // event queue instead of being set immediately; the details start collapsed.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                dlg.getDetails().setCollapsedLabel("More Information");
                dlg.getDetails().setExpandedLabel("Less Information");
                dlg.getDetails().setExpanded(false);
            }
        });
        
        // OK and Cancel are relabelled Yes and No; Updater.maybeUpdate compares the shown result
        // against StandardCommand.OK.
        dlg.setCommands(new TaskDialog.Command[] {TaskDialog.StandardCommand.OK.derive(TaskDialog.makeKey("Yes")), 
            TaskDialog.StandardCommand.CANCEL.derive(TaskDialog.makeKey("No"))});
        
        dlg.getFooter().setCheckBoxText("Don't Ask Me Again");
        dlg.getFooter().setCheckBoxSelected(false);
        
        return dlg;
    }
    
    private TaskDialogConfigurator() {
    }

}
