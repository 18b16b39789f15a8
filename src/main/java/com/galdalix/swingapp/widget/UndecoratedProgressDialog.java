package com.galdalix.swingapp.widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Borderless dialog holding only a progress bar, centred on its owner. The caller sets the bar's
 * range and value and hides the dialog when the work is done; the user cannot close it.
 */
public class UndecoratedProgressDialog extends JDialog {

    public UndecoratedProgressDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(300, 22));

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        panel.add(progressBar, BorderLayout.CENTER);
        setContentPane(panel);

        pack();
        setLocationRelativeTo(parent);
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    private final JProgressBar progressBar;
}
