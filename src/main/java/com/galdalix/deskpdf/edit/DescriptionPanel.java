/*
 * Lays out one bold label and one read-only text field per row in a two-column grid, then fills
 * the fields from the PDF data object. The fields are refilled when the panel is created and again
 * each time it is shown, so they reflect the document at that moment. The row index ties each
 * LABELS entry to the value that refreshGUI writes with set(index, value).
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.cds.CDSDate;
import de.intarsys.pdf.cos.COSInfoDict;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.DateFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Description tab of the document properties dialog: the file, the document information
 * dictionary (title, author, subject, keywords, dates, creator, producer), the PDF version and
 * the page count. Read only; it is re-read each time the tab is shown.
 */
final class DescriptionPanel extends JPanel {

    /**
     * The order here fixes the row numbers used in refreshGUI: index 0 is the file, 10 is the page
     * count.
     */
    private static final String[] LABELS = {
        "File:", "Title:", "Author:", "Subject:", "Keywords:", "Created:", "Modified:",
        "Application:", "PDF Producer:", "PDF Version:", "Number of Pages:"
    };

    private final PDFDataObject m_pdfData;
    /**
     * One value field for each label, at the same index.
     */
    private final JTextField[] m_values = new JTextField[LABELS.length];

    public DescriptionPanel(PropertiesDialog parentDialog, PDFDataObject pdfData) {
        m_pdfData = pdfData;

        initComponents();

        // componentShown fires each time the tab becomes visible, not only the first time.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent ee) {
                refreshGUI();
            }
        });
        refreshGUI();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        gc.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < LABELS.length; i++) {
            JLabel label = new JLabel(LABELS[i]);
            // OR-ing in BOLD keeps any style the label font already has.
            label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD));
            gc.gridx = 0;
            gc.gridy = i;
            gc.weightx = 0;
            gc.fill = GridBagConstraints.NONE;
            add(label, gc);

            m_values[i] = new JTextField();
            // A non-editable, borderless, transparent text field looks like a label but still lets
            // the user select and copy the text.
            m_values[i].setEditable(false);
            m_values[i].setBorder(BorderFactory.createEmptyBorder());
            m_values[i].setOpaque(false);
            label.setLabelFor(m_values[i]);
            gc.gridx = 1;
            gc.weightx = 1;
            gc.fill = GridBagConstraints.HORIZONTAL;
            add(m_values[i], gc);
        }
        // pushes the rows to the top
        gc.gridx = 0;
        // An empty filler row below the last value row takes all extra height (weighty 1), so the
        // rows stay at the top.
        gc.gridy = LABELS.length;
        gc.weighty = 1;
        add(new JLabel(), gc);
    }

    private void refreshGUI() {
        // Without an information dictionary, the title through producer fields are blank; file,
        // version and page count are still shown.
        COSInfoDict info = m_pdfData.getInfoDict();
        set(0, m_pdfData.getFilePath());
        set(1, info == null ? null : info.getTitle());
        set(2, info == null ? null : info.getAuthor());
        set(3, info == null ? null : info.getSubject());
        set(4, info == null ? null : info.getKeywords());
        set(5, info == null ? null : format(info.getCreationDate()));
        set(6, info == null ? null : format(info.getModDate()));
        set(7, info == null ? null : info.getCreator());
        set(8, info == null ? null : info.getProducer());
        set(9, m_pdfData.pdGetDoc().cosGetDoc().stGetDoc().getVersion());
        set(10, String.valueOf(m_pdfData.getPageCount()));
    }

    /**
     * Null becomes empty text, and the caret moves to 0 so that long values show from their start.
     */
    private void set(int row, String value) {
        m_values[row].setText(value == null ? "" : value);
        m_values[row].setCaretPosition(0);
    }

    /**
     * Dates are formatted in the default locale's date-time style; when the date cannot be
     * converted, its raw PDF string is shown instead.
     */
    private static String format(CDSDate date) {
        if (date == null) {
            return null;
        }
        try {
            return DateFormat.getDateTimeInstance().format(date.toDate());
        } catch (ParseException ex) {
            return date.stringValue();
        }
    }
}
