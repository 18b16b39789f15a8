/*
 * Builds a Yes/No dialog whose details area shows a scrollable terms text loaded from a classpath
 * resource. getTerms reads the resource line by line into an HTML body 300 pixels wide. create
 * then measures the rendered height of that HTML and gives the label exactly that height, so the
 * scroll pane can show every line. The details start expanded.
 */
package com.galdalix.update;

import org.oxbow.swingbits.util.Markup;
import org.oxbow.swingbits.dialog.task.TaskDialog;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

public class TaskDialogLicenseConfigurator {

    public static TaskDialog create(final JFrame parent,
            String title,
            String text, String instruction, String licenseFile) {
        final TaskDialog dlg = new TaskDialog(parent, title);
        JScrollPane jsp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel panel = new JPanel();
        dlg.setInstruction(instruction);
        dlg.setText(text);
        dlg.setIcon(TaskDialog.StandardIcon.QUESTION);
        JLabel label = new JLabel(Markup.toHTML(getTerms(licenseFile)));
        // 100 is only a placeholder height; it is replaced at 219 once the HTML has been measured.
        label.setPreferredSize(new Dimension(300, 100));
        jsp.setPreferredSize(new Dimension(300, 200));

        label.setVisible(true);
        panel.add(label);
        jsp.add(panel);

        // Swing keeps a label's HTML rendering view under the "html" client property. Its
        // preferred vertical span is the height of the wrapped text at the body's 300-pixel width.
        View view = (View)label.getClientProperty("html");
        float y = view.getPreferredSpan(View.Y_AXIS );
        label.setPreferredSize(new Dimension(300, (int)y));
        // The viewport view is what the scroll pane actually displays and scrolls.
        jsp.setViewportView(panel);
        dlg.getDetails().setExpandableComponent(jsp);

        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                dlg.getDetails().setCollapsedLabel("View Terms Of Service");
                dlg.getDetails().setExpandedLabel("Hide Terms");
                // Unlike the question dialog, the terms are shown expanded from the start.
                dlg.getDetails().setExpanded(true);
            }
        });

        dlg.setCommands(new TaskDialog.Command[]{TaskDialog.StandardCommand.OK.derive(TaskDialog.makeKey("Yes")),
                    TaskDialog.StandardCommand.CANCEL.derive(TaskDialog.makeKey("No"))});

        // The footer checkbox gets empty text rather than an option label.
        dlg.getFooter().setCheckBoxText("");

        return dlg;
    }

    private static String getTerms(String termsFile) {
        // The body width makes long lines wrap at 300 pixels, which matches the label width set in
        // create.
        String lout = "<body width='300px'>";

        try {
            BufferedReader rdr = new BufferedReader(
                    new InputStreamReader(
                    TaskDialogLicenseConfigurator.class.getResourceAsStream("/resources/" + termsFile)));
            String line;

            while ((line = rdr.readLine()) != null) {
                // Each line is trimmed and followed by a break tag, so line breaks survive but
                // indentation does not. After an I/O error the text read so far is kept and the
                // body is still closed.
                line = line.trim();
                lout += line + "<br/>";
            }
            rdr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        lout += "</body>";

        return lout;
    }

    private TaskDialogLicenseConfigurator() {
    }
}
