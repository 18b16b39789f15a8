/*
 * Shows a Swing dialog in which the user picks pages of a PDFDataObject by typing a range text
 * such as "1, 3, 5-7". The user also chooses where the pages go with radio buttons and, unless
 * that choice is hidden, whether they are copied or moved. The constructor builds the widgets
 * through initComponents, then adapts titles and labels to the isCopyOnly and fromScanner flags
 * and attaches document listeners. Each edit of the range field is re-parsed by the static
 * rangeToArray into rangePages, while the thumbnail pane browses pages through spinnerValue and
 * setThumbPageNumber. The results stay in public fields (isOk, rangePages, isCopy and the
 * placement radios) once OK, Cancel or Escape hides the dialog.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class InsertFromExistingFileDialog extends JDialog {


    /**
     * Source of the file name, page count and thumbnails shown in the right-hand pane; it also
     * bounds every page number accepted by the range and page fields.
     */
    private final PDFDataObject pdfData;
    /**
     * Latest parse of the range field: a list of 1-based page numbers in typed order, with
     * duplicates kept, or null while the text is not valid.
     */
    public List<Integer> rangePages = null;
    /**
     * Set to true only by the OK button; Cancel sets it false, and Escape or the window close
     * button hide the dialog without changing it.
     */
    public boolean isOk = false;
    public boolean isCopyOnly = false;
    public boolean fromScanner = false;


    /**
     * The modal flag is passed straight to JDialog. When it is true, setVisible(true) blocks until
     * one of the handlers below hides the dialog.
     */
    public InsertFromExistingFileDialog(java.awt.Frame parent, boolean modal, PDFDataObject iPdfData, boolean isCopyOnly, boolean fromScanner) {
        super(parent, modal);
        // Must run first, because every statement below reads or changes components that
        // initComponents creates.
        initComponents();
        
        
        this.isCopyOnly = isCopyOnly;
        this.pdfData = iPdfData;
        this.fromScanner = fromScanner;

        // The "new document" placement option is offered only for scanned pages; in the other
        // cases it stays hidden but still belongs to the placement button group.
        if (!fromScanner) {
            createNewDocumentRadio.setVisible(false);
        }
        // Without the copy-only flag the user picks Copy or Move: Copy is preselected to match the
        // field isCopy = true, and the count label verb becomes "Copying". With the flag the whole
        // action block is hidden, and the verb keeps its initial value "Inserting".
        if (!isCopyOnly) {
            this.setTitle("Copy/Move Pages");
            isCopy = true;
            actionCopyRadio.setSelected(true);
            jLabel2.setText("Pages to Copy");
            action = "Copying";

        } else {
            this.setTitle("Copy Pages");
            actionLabel.setVisible(false);
            actionCopyRadio.setVisible(false);
            actionMoveRadio.setVisible(false);
        }

        // Runs after the title branches above, so for scanned pages this title replaces whichever
        // one they set.
        if (fromScanner) {
            this.setTitle("Add Scanned Pages");
            jLabel3.setText("");
        }

        // Escape only hides the dialog, so isOk keeps its current value and the caller treats the
        // dialog as not confirmed unless OK was pressed before.
        getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                InsertFromExistingFileDialog.this.setVisible(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Makes Enter in the dialog act as the OK button.
        getRootPane().setDefaultButton(okButton);

        // A null argument centres the dialog on the screen rather than over the parent frame.
        setLocationRelativeTo(null);


        if (fromScanner) {
            docName.setText("Scanned Page(s)");
        } else {
            docName.setText(pdfData.getFileName());
        }

        docPageCount.setText(pdfData.getPageCount() + " Pages");

        // spinnerValue is still 0 here, so the guard in setThumbPageNumber passes and page 1 is
        // rendered. The page-number listener is attached only further down, so this text change
        // triggers no reaction.
        setThumbPageNumber(1);


        // Copy-only mode preselects the whole document; for 12 pages the field reads "1-12" and
        // parses to 1..12. Otherwise the field starts empty, which rangeToArray accepts as an
        // empty list, so the label reads "Copying 0 Pages".
        if (isCopyOnly) {
            pageRangeField.setText("1-" + pdfData.getPageCount());
        } else {
            pageRangeField.setText("");
        }
        // Parsed once here because the listener below only reacts to later edits; without this
        // call rangePages would not match the prefilled text.
        rangePages = rangeToArray(pageRangeField.getText(), pdfData.getPageCount());

        beforeCurrentRadio.setSelected(true);
        // The add button is meant only for a shown page that is not already listed, so it is
        // disabled when the current thumbnail page is in rangePages or the text is invalid.
        addPageButton.setEnabled(rangePages != null && !rangePages.contains(spinnerValue));
        pageRangeCountLabel.setText(action + " " + rangePages.size() + " Pages");
        addPageButton.setVisible(false);
        jSpinner1.setVisible(false);

        // Fires for every document change, including programmatic setText and the append done by
        // the add-page button, so rangePages, the count label and its colour always follow the
        // current text.
        pageRangeField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(UndoableEditEvent ee) {


                // rangePages is replaced on every edit; a null value marks the text invalid, and
                // the label turns red instead of showing a count.
                rangePages = rangeToArray(pageRangeField.getText(), pdfData.getPageCount());
                if (rangePages == null) {
                    addPageButton.setEnabled(false);
                    pageRangeCountLabel.setText("Input Not Valid");
                    pageRangeCountLabel.setForeground(Color.RED);
                } else {
                    addPageButton.setEnabled(!rangePages.contains(spinnerValue));
                    pageRangeCountLabel.setText(action + " " + rangePages.size() + " Pages");
                    pageRangeCountLabel.setForeground(Color.BLACK);

                }
            }
        });


        thumbPageNumberField.setForeground(Color.BLACK);
        // Lets the user jump to a page by typing its number. Text that is not a number in 1..page
        // count turns red and leaves the thumbnail unchanged.
        thumbPageNumberField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(UndoableEditEvent ee) {
                int newPageNumber = 0;
                // The colour is reset on every edit, so the text turns black again as soon as it
                // holds a valid page.
                thumbPageNumberField.setForeground(Color.BLACK);
                try {
                    // Integer.valueOf throws NumberFormatException for empty or non-numeric text
                    // such as "" or "3a", and the catch below treats that the same as an
                    // out-of-range number.
                    newPageNumber = Integer.valueOf(thumbPageNumberField.getText());
                    if (newPageNumber < 1 || pdfData.getPageCount() < newPageNumber) {
                        thumbPageNumberField.setForeground(Color.RED);
                        newPageNumber = 0;


                    }
                } catch (Exception ex) {
                    thumbPageNumberField.setForeground(Color.RED);
                    newPageNumber = 0;
                }
                // 0 serves as "no valid page", which is safe because valid page numbers start at
                // 1.
                if (newPageNumber != 0) {
                    setThumbPageNumber(newPageNumber);
                }
            }
        });

    }

    /**
     * Shows the thumbnail of the given page and mirrors the number into the page field. Asking for
     * the page already shown does nothing. spinnerValue is stored before the field text changes,
     * so when the field listener re-reads the new text it finds that page already shown and does
     * not load it again.
     */
    private void setThumbPageNumber(int pageNumber) {
        if (pageNumber != spinnerValue) {
            spinnerValue = pageNumber;
            // Loads the thumbnail from the document's thumbnail support on each page change and
            // wraps the result in an ImageIcon for the button that serves as the picture.
            thumButton.setIcon(new ImageIcon(pdfData.getThumbnailSupport().getThumbnail(spinnerValue)));
            thumbPageNumberField.setText(String.valueOf(spinnerValue));
            // Re-packs the dialog so its size fits the newly set thumbnail.
            pack();
        }
    }

    /**
     *
     * @param text - eg: 1, 3, 5-7
     * @param max - max value
     * @return the listed page numbers, or null if the text is not valid
     */
    public static ArrayList<Integer> rangeToArray(String text, final int max) {


        // The capacity max is only a sizing hint; ranges can add more entries than max when pages
        // repeat, and the list grows as needed.
        ArrayList<Integer> result = new ArrayList<Integer>(max);

        /*
         * Append a comma so that the last number
         * is terminated like all the others
         */
        text += ",";

        // Scans the text byte by byte in the platform default charset. Any byte other than an
        // ASCII digit, '-', space or comma, including tabs and the bytes of non-ASCII characters,
        // makes the text invalid.
        byte[] bytes = text.getBytes();

        boolean isValid = true;
        // rangeStart holds the first bound of a pending "a-b" range and number holds the digits
        // read so far; 0 means "none" for both, because a page number of 0 is rejected.
        int rangeStart = 0, number = 0;
        /**
         * Indicates that the number read so far has been
         * followed by a space or a comma.
         */
        boolean delim = false;

        /*
         * Loop through input
         * bytes
         */
        for (byte b : bytes) {
            // Stops scanning at the first error; the result is discarded anyway at the end.
            if (!isValid) {
                break;
            }

            /*
             * Test b to be an ascii numeral,
             * and validate or increment as
             * needed
             */
            if ('0' <= b && b <= '9') {
                // A leading zero is rejected, so "0", "07" and "1 07" are invalid. "10" passes
                // because the 0 continues the number 1, which no space has ended yet.
                if (b == '0' && (number == 0 || delim)) {
                    isValid = false;
                } else {
                    // A digit after a space-ended number means that number stood alone. For "1 3",
                    // the '3' adds 1 here before it starts the new number 3.
                    if (delim && rangeStart == 0) {
                        if (1 <= number && number <= max) {
                            result.add(number);
                        } else {
                            isValid = false;
                        }
                        number = 0;
                        delim = false;
                    }
                    // Builds the decimal value digit by digit, e.g. "12" becomes 1 and then
                    // 1*10+2.
                    number *= 10;
                    number += b - '0';
                }

                // if b is a minus indicating range
                // from rangeStart to the current value of
                // number to be input later
            } else if (b == '-') {
                // A dash is valid only after a number and only when no range is open. "-3" has no
                // first bound, and "1-2-3" has a range open at the second dash, so both are
                // rejected. A space before the dash is allowed: "1 -3" is read like "1-3".
                if (rangeStart == 0 && 0 < number) {
                    rangeStart = number;
                    number = 0;
                    delim = false;
                } else {
                    isValid = false;
                }



            } else if (b == ' ' || b == ',') {
                // A separator only ends a number that has digits, so leading or repeated spaces
                // and commas such as ",, 4" are ignored.
                if (0 < number) {
                    delim = true;
                }

            } else {
                isValid = false;
            }



            /*
             * Deal with numbers that were just found delimited
             * either as a possible extension to a range or else
             * as a single numbered instance
             */
            if (delim) {
                // A range closes when a separator follows its second bound. For "5-7," pages 5, 6
                // and 7 are added; "7-5" walks downwards and adds 7, 6 and 5.
                if (0 < rangeStart && 0 < number) {
                    // Either bound outside 1..max invalidates the text. For "3-9" with max 5 the
                    // loop below still runs over the clamped bounds 3..5, but the method then
                    // returns null.
                    isValid = isValid
                            && (1 <= number && number <= max)
                            && (1 <= rangeStart && rangeStart <= max);
                    /*
                     * Set limits on number values
                     */
                    number = (number < 1 ? 1 : (max < number ? max : number));
                    rangeStart = (rangeStart < 1 ? 1 : (max < rangeStart ? max : rangeStart));

                    if (rangeStart <= number) {
                        for (int i = rangeStart; i <= number; ++i) {
                            result.add(i);
                        }
                    } else {
                        for (int i = rangeStart; number <= i; --i) {
                            result.add(i);
                        }
                    }
                    number = 0;
                    rangeStart = 0;
                    delim = false;

                } else if (0 < number && b == ',') {
                    if (1 <= number && number <= max) {
                        result.add(number);

                    } else {
                        isValid = false;
                    }

                    number = 0;
                    delim = false;
                }
            }
        }



        // Catches a range left open at the end, such as "5-", where rangeStart is still set after
        // the final comma. Empty text or text with only separators passes with an empty list.
        isValid = isValid && number == 0 && rangeStart == 0;

        if (isValid) {
            // Only a valid parse returns a list; its capacity is trimmed to the number of entries
            // actually added.
            result.trimToSize();
            return result;

        } else {
            return null;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        pageRangeField = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        beforeCurrentRadio = new javax.swing.JRadioButton();
        afterCurrentRadio = new javax.swing.JRadioButton();
        beforeFirstRadio = new javax.swing.JRadioButton();
        afterLastRadio = new javax.swing.JRadioButton();
        pageRangeCountLabel = new javax.swing.JLabel();
        actionLabel = new javax.swing.JLabel();
        actionCopyRadio = new javax.swing.JRadioButton();
        actionMoveRadio = new javax.swing.JRadioButton();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        createNewDocumentRadio = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        docName = new javax.swing.JLabel();
        docPageCount = new javax.swing.JLabel();
        jSpinner1 = new javax.swing.JSpinner();
        addPageButton = new javax.swing.JButton();
        thumButton = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        thumbPrevButton = new javax.swing.JButton();
        thumbPageNumberField = new javax.swing.JTextField();
        thumbNextButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();

        // Closing the window through its frame disposes the dialog without touching isOk.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel2.setFont(new java.awt.Font("DejaVu Sans", 0, 18)); // NOI18N
        // Initial texts come from the class's resource bundle; several of them (jLabel2, docName,
        // docPageCount, the two text fields and, for scans, jLabel3) are overwritten by the
        // constructor afterwards.
        jLabel2.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.jLabel2.text")); // NOI18N

        pageRangeField.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.pageRangeField.text")); // NOI18N

        jLabel1.setFont(new java.awt.Font("DejaVu Sans", 1, 13)); // NOI18N
        jLabel1.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.jLabel1.text")); // NOI18N

        // The five placement radios, including the new-document option, share buttonGroup1, so
        // exactly one placement is selected at a time.
        buttonGroup1.add(beforeCurrentRadio);
        beforeCurrentRadio.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.beforeCurrentRadio.text")); // NOI18N

        buttonGroup1.add(afterCurrentRadio);
        afterCurrentRadio.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.afterCurrentRadio.text")); // NOI18N

        buttonGroup1.add(beforeFirstRadio);
        beforeFirstRadio.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.beforeFirstRadio.text")); // NOI18N

        buttonGroup1.add(afterLastRadio);
        afterLastRadio.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.afterLastRadio.text")); // NOI18N

        pageRangeCountLabel.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.pageRangeCountLabel.text")); // NOI18N

        actionLabel.setFont(new java.awt.Font("DejaVu Sans", 1, 13)); // NOI18N
        actionLabel.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.actionLabel.text")); // NOI18N

        // Copy and Move share buttonGroup2; their handlers keep isCopy, jLabel2 and the count
        // label verb in step with the selection.
        buttonGroup2.add(actionCopyRadio);
        actionCopyRadio.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.actionCopyRadio.text")); // NOI18N
        actionCopyRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionCopyRadioActionPerformed(evt);
            }
        });

        buttonGroup2.add(actionMoveRadio);
        actionMoveRadio.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.actionMoveRadio.text")); // NOI18N
        actionMoveRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionMoveRadioActionPerformed(evt);
            }
        });

        jLabel4.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.jLabel4.text")); // NOI18N

        jLabel5.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.jLabel5.text")); // NOI18N

        jLabel6.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.jLabel6.text")); // NOI18N

        buttonGroup1.add(createNewDocumentRadio);
        createNewDocumentRadio.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.createNewDocumentRadio.text")); // NOI18N
        createNewDocumentRadio.setActionCommand(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.createNewDocumentRadio.actionCommand")); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The left column stacks the range label, the three help labels, the range field, the
        // count label, the placement radios and the copy/move radios in a single vertical
        // sequence.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pageRangeField, javax.swing.GroupLayout.PREFERRED_SIZE, 175, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(beforeCurrentRadio)
                    .addComponent(afterCurrentRadio)
                    .addComponent(beforeFirstRadio)
                    .addComponent(afterLastRadio)
                    .addComponent(pageRangeCountLabel)
                    .addComponent(jLabel1)
                    .addComponent(actionLabel)
                    .addComponent(actionCopyRadio)
                    .addComponent(actionMoveRadio)
                    .addComponent(jLabel2)
                    .addComponent(jLabel4)
                    .addComponent(jLabel5)
                    .addComponent(jLabel6)
                    .addComponent(createNewDocumentRadio))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel4)
                .addGap(0, 0, 0)
                .addComponent(jLabel5)
                .addGap(0, 0, 0)
                .addComponent(jLabel6)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pageRangeField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pageRangeCountLabel)
                .addGap(18, 18, 18)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(beforeCurrentRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(afterCurrentRadio, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(beforeFirstRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(afterLastRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(createNewDocumentRadio)
                .addGap(5, 5, 5)
                .addComponent(actionLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(actionCopyRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(actionMoveRadio))
        );

        jPanel2.setMaximumSize(new java.awt.Dimension(500, 1000));
        jPanel2.setMinimumSize(new java.awt.Dimension(300, 400));
        jPanel2.setPreferredSize(new java.awt.Dimension(300, 400));
        // The right column stacks its children top to bottom, each centred by an alignmentX of
        // 0.5: document name, page count, spinner, add button, thumbnail and the navigation row.
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.Y_AXIS));

        jLabel3.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.jLabel3.text")); // NOI18N
        jLabel3.setAlignmentX(0.5F);
        jPanel2.add(jLabel3);

        docName.setFont(new java.awt.Font("DejaVu Sans", 0, 16)); // NOI18N
        docName.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.docName.text")); // NOI18N
        docName.setAlignmentX(0.5F);
        jPanel2.add(docName);
        docName.getAccessibleContext().setAccessibleName(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.docName.AccessibleContext.accessibleName")); // NOI18N

        docPageCount.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.docPageCount.text")); // NOI18N
        docPageCount.setAlignmentX(0.5F);
        jPanel2.add(docPageCount);

        jSpinner1.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jSpinner1.setMaximumSize(new java.awt.Dimension(100, 38));
        jSpinner1.setMinimumSize(new java.awt.Dimension(100, 38));
        jSpinner1.setPreferredSize(new java.awt.Dimension(100, 38));
        jSpinner1.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinner1StateChanged(evt);
            }
        });
        jPanel2.add(jSpinner1);

        addPageButton.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.addPageButton.text")); // NOI18N
        addPageButton.setAlignmentX(0.5F);
        addPageButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addPageButtonActionPerformed(evt);
            }
        });
        jPanel2.add(addPageButton);

        thumButton.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.thumButton.text")); // NOI18N
        thumButton.setAlignmentX(0.5F);
        // The thumbnail is shown on a button that cannot take focus, so clicking it does not move
        // focus away from the text fields.
        thumButton.setFocusable(false);
        thumButton.setRequestFocusEnabled(false);
        jPanel2.add(thumButton);

        // The navigation row places previous, page-number field and next side by side.
        jPanel3.setLayout(new javax.swing.BoxLayout(jPanel3, javax.swing.BoxLayout.X_AXIS));

        thumbPrevButton.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.thumbPrevButton.text")); // NOI18N
        thumbPrevButton.setAlignmentX(0.5F);
        thumbPrevButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                thumbPrevButtonActionPerformed(evt);
            }
        });
        jPanel3.add(thumbPrevButton);

        thumbPageNumberField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        thumbPageNumberField.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.thumbPageNumberField.text")); // NOI18N
        // The maximum size stops BoxLayout from stretching the page-number field across the whole
        // row.
        thumbPageNumberField.setMaximumSize(new java.awt.Dimension(79, 29));
        jPanel3.add(thumbPageNumberField);

        thumbNextButton.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.thumbNextButton.text")); // NOI18N
        thumbNextButton.setAlignmentX(0.5F);
        thumbNextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                thumbNextButtonActionPerformed(evt);
            }
        });
        jPanel3.add(thumbNextButton);

        jPanel2.add(jPanel3);

        cancelButton.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(org.openide.util.NbBundle.getMessage(InsertFromExistingFileDialog.class, "InsertFromExistingFileDialog.okButton.text")); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The left column and the thumbnail pane sit side by side 40 pixels from the left edge,
        // with Cancel and OK right-aligned below them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(40, 40, 40)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(cancelButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(okButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, 393, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(okButton)
                            .addComponent(cancelButton))))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>                        

    /**
     * Hiding a modal dialog returns control from the blocked setVisible(true) call; the dialog is
     * not disposed, so its fields can still be read.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {                                             
        isOk = false;
        setVisible(false);

    }                                            

    /**
     * OK records confirmation before hiding, so the flag is already set when the blocked
     * setVisible(true) call returns.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {                                         
        isOk = true;
        setVisible(false);
    }                                        

    private void addPageButtonActionPerformed(java.awt.event.ActionEvent evt) {                                              
        // The leading space makes the page a separate entry: "1-3" becomes "1-3 5", which parses
        // to 1, 2, 3, 5, and an empty field becomes " 5". The edit fires the range listener, which
        // re-parses the text and updates the button state.
        pageRangeField.setText(pageRangeField.getText() + " " + spinnerValue);

    }                                             
    /**
     * Page number whose thumbnail is currently shown, 1-based. It starts at 0 so that the first
     * setThumbPageNumber(1) call in the constructor is not skipped.
     */
    private int spinnerValue = 0;
    // Variables declaration - do not modify                     
    private javax.swing.JRadioButton actionCopyRadio;
    private javax.swing.JLabel actionLabel;
    private javax.swing.JRadioButton actionMoveRadio;
    /**
     * The placement radios are public so their selected state can be read once the dialog has
     * closed.
     */
    public javax.swing.JRadioButton afterCurrentRadio;
    public javax.swing.JRadioButton afterLastRadio;
    private javax.swing.JButton addPageButton;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    public javax.swing.JRadioButton beforeCurrentRadio;
    public javax.swing.JRadioButton beforeFirstRadio;
    private javax.swing.JButton cancelButton;
    public javax.swing.JRadioButton createNewDocumentRadio;
    private javax.swing.JLabel docName;
    private javax.swing.JLabel docPageCount;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JSpinner jSpinner1;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel pageRangeCountLabel;
    private javax.swing.JTextField pageRangeField;
    private javax.swing.JButton thumButton;
    private javax.swing.JButton thumbNextButton;
    private javax.swing.JTextField thumbPageNumberField;
    private javax.swing.JButton thumbPrevButton;
    // End of variables declaration                   

    private void jSpinner1StateChanged(javax.swing.event.ChangeEvent evt) {                                       

        // Clamps the spinner to 1..page count. Each corrective setValue raises another change
        // event, so this method runs again with the corrected value before the code below uses it.
        if (!(jSpinner1.getValue() instanceof Integer)) {
            jSpinner1.setValue(1);
        } else if (((Integer) jSpinner1.getValue()).intValue() < 1) {
            jSpinner1.setValue(1);
        } else if (pdfData.getPageCount() < ((Integer) jSpinner1.getValue()).intValue()) {
            jSpinner1.setValue(pdfData.getPageCount());
        }

        // dont update icon if same page showing
        if (((Integer) jSpinner1.getValue()).intValue() != spinnerValue) {
            // Unlike setThumbPageNumber, this path neither writes the page-number field nor
            // re-packs the dialog.
            spinnerValue = ((Integer) jSpinner1.getValue()).intValue();
            thumButton.setIcon(new ImageIcon(pdfData.getThumbnailSupport().getThumbnail(spinnerValue)));
            // Re-evaluates whether the newly shown page can be added, using the same rule as the
            // range listener.
            addPageButton.setEnabled(rangePages != null && !rangePages.contains(spinnerValue));


        }
    }                                      

    private void thumbPrevButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                
        // Stays on page 1 instead of going to page 0.
        if (1 <= spinnerValue - 1) {
            setThumbPageNumber(spinnerValue - 1);
        }

    }                                               

    private void thumbNextButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                
        // Stays on the last page instead of going past the document's page count.
        if (spinnerValue + 1 <= pdfData.getPageCount()) {
            setThumbPageNumber(spinnerValue + 1);
        }

    }                                               

    private void actionMoveRadioActionPerformed(java.awt.event.ActionEvent evt) {                                                
        // Switches the dialog to move mode; isCopy is left for reading after the dialog closes.
        isCopy = false;
        jLabel2.setText("Pages to Move");
        action = "Moving";
        // keep the "Input Not Valid" message while the range text is invalid
        if (rangePages != null) {
            pageRangeCountLabel.setText(action + " " + rangePages.size() + " Pages");
        }
    }                                               

    private void actionCopyRadioActionPerformed(java.awt.event.ActionEvent evt) {                                                
        isCopy = true;
        jLabel2.setText("Pages to Copy");
        action = "Copying";
        // keep the "Input Not Valid" message while the range text is invalid
        if (rangePages != null) {
            pageRangeCountLabel.setText(action + " " + rangePages.size() + " Pages");
        }
    }                                               
    /**
     * True unless the user selects Move; it remains true in copy-only mode, where the Copy/Move
     * radios are hidden.
     */
    public boolean isCopy = true;
    /**
     * Verb shown in the count label, e.g. "Copying 3 Pages". It keeps "Inserting" when the
     * copy/move choice is hidden and is replaced by the radio handlers otherwise.
     */
    private String action = "Inserting";
}
