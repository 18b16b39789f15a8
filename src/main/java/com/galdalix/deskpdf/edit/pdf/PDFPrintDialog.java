/*
 * Shows a modal print-options dialog for a PDF document and, when the user accepts, writes the
 * chosen settings into the PrinterJob and PrintRequestAttributeSet it was given. The
 * three-argument constructor fills the printer list with the job's current service first, loads
 * that printer's paper sizes, attaches range listeners to the copies and page fields, and sets
 * defaults; the two-argument constructor only builds widgets and key bindings. Range listeners
 * colour a field red when its text is not an integer in range. The OK handler checks that colour,
 * the page order and the printer before adding Copies, PageRanges and a paper size to the
 * attribute set. The public isOk flag records whether the dialog ended with accepted settings.
 */
package com.galdalix.deskpdf.edit.pdf;

import com.galdalix.deskpdf.edit.DocEditComponent;
import com.galdalix.deskpdf.edit.PDFDataObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PageRanges;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

/**
 * The three-argument constructor is the one to use for printing, because only it sets pdfData,
 * printerJob and attSet, which the OK handler reads and changes.
 */
public class PDFPrintDialog extends JDialog {

    /**
     * Creates new form PDFPrintDialog
     */

    public PDFPrintDialog(PDFDataObject pdfDataIn, PrinterJob printerJobIn, PrintRequestAttributeSet attSetIn) {
        // Delegates to the frame constructor with the main window as parent and modal set, so
        // every widget exists before the fields below are filled in.
        this(WindowManager.getDefault().getMainWindow(),true);

        pdfData = pdfDataIn;
        printerJob = printerJobIn;
        attSet = attSetIn;

        // pageCount is the upper bound of both page-range fields and the end value used for the
        // All choice.
        pageCount = pdfData.getPageCount();
        currentPage = 1; // The editor component could be null if the current tab is not an editor instance.
        DocEditComponent dec = pdfData.getLookup().lookup(DocEditComponent.class);
        // The editor's current page is what the Current page choice later puts into both range
        // fields.
        if (dec != null)
            currentPage = dec.getScene().getCurrentPage();

        // Add the default service
        String defaultPrintServiceName = printerJob.getPrintService().getName();
        // The job's present service goes in first, so it is the entry shown selected; the wrapper
        // gives the box a readable name through toString.
        printServiceBox.addItem(new PDFPrintService(printerJob.getPrintService()));

        // Add all the services not the default service.
        printServices = PrinterJob.lookupPrintServices();
        // Other services are matched by name only, so any service whose name equals the default's
        // is skipped; with services P1 (default), P2 and P1 the box lists P1 then P2.
        for (int ii=0; ii<printServices.length; ++ii) {
            if (! printServices[ii].getName().equals(defaultPrintServiceName))
                printServiceBox.addItem(new PDFPrintService(printServices[ii]));
        }

        // Add a listener for each of the text fields.
        loadPaperSizes(printerJob.getPrintService());
        // Listeners are attached before the defaults below are set, so each setText runs the range
        // check and colours the field; copies may be 1 to 50000, pages 1 to pageCount.
        numCopiesField.getDocument().addUndoableEditListener(new IntFieldRangeTest(numCopiesField,1,50000));
        pageRangeStartField.getDocument().addUndoableEditListener(new IntFieldRangeTest(pageRangeStartField,1,pageCount));
        pageRangeEndField.getDocument().addUndoableEditListener(new IntFieldRangeTest(pageRangeEndField,1,pageCount));

        // Initialize defaults.
        numCopiesField.setText("1");
        // setSelected fires no action event, so pagesAllButtonMouseClicked does not run here; the
        // lines below set the full range themselves.
        pagesAllButton.setSelected(true);
        scaleFitButton.setSelected(true);
        pageRangeStartField.setText("1");
        pageRangeEndField.setText(String.valueOf(pageCount));
    }

    /**
     * Builds widgets and key bindings only; pdfData, printerJob and attSet stay null, which is how
     * the standalone main preview uses it.
     */
    public PDFPrintDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        // Close (cancel operation) the dialog if user presses the escape key.
        getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Escape only hides the dialog and leaves isOk as it is, which starts out false.
                setVisible(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Default button functionality.
        getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(null); // Put dialog in center of screen.
    }

    /**
     * Creates every widget, sets texts from the NetBeans resource bundle, wires listeners to the
     * handler methods below, lays out three titled panels plus the copies row and the buttons with
     * GroupLayout, then packs the dialog to its preferred size.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        pageScalingGroup = new ButtonGroup();
        numCopiesField = new JTextField();
        jPanel2 = new JPanel();
        pagesAllButton = new JRadioButton();
        pagesCurrentButton = new JRadioButton();
        pagesRangeButton = new JRadioButton();
        pageRangeStartField = new JTextField();
        jLabel4 = new JLabel();
        pageRangeEndField = new JTextField();
        jPanel3 = new JPanel();
        scaleNoneButton = new JRadioButton();
        scaleFitButton = new JRadioButton();
        scaleShrinkButton = new JRadioButton();
        jLabel1 = new JLabel();
        cancelButton = new JButton();
        okButton = new JButton();
        jPanel1 = new JPanel();
        jLabel3 = new JLabel();
        printServiceBox = new JComboBox();
        jLabel2 = new JLabel();
        paperSizeBox = new JComboBox();

        // Closing with the window's close control disposes the dialog and does not change isOk.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.title")); // NOI18N

        numCopiesField.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.numCopiesField.text")); // NOI18N

        jPanel2.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.jPanel2.border.title"))); // NOI18N

        // The All, Current and Range buttons share buttonGroup1, so selecting one clears the other
        // two.
        buttonGroup1.add(pagesAllButton);
        pagesAllButton.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.pagesAllButton.text")); // NOI18N
        pagesAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The handler ignores its event, so null is passed; choosing All rewrites both
                // range fields.
                pagesAllButtonMouseClicked(null);
            }
        });

        buttonGroup1.add(pagesCurrentButton);
        pagesCurrentButton.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.pagesCurrentButton.text")); // NOI18N
        pagesCurrentButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pagesCurrentButtonMouseClicked(null);
            }
        });

        buttonGroup1.add(pagesRangeButton);
        pagesRangeButton.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.pagesRangeButton.text")); // NOI18N

        pageRangeStartField.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.pageRangeStartField.text")); // NOI18N
        // Clicking or tabbing into either range field switches the selection to the Range choice,
        // since the typed values then decide the pages.
        pageRangeStartField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                pageRangeStartFieldFocusGained(evt);
            }
        });

        jLabel4.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.jLabel4.text")); // NOI18N

        pageRangeEndField.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.pageRangeEndField.text")); // NOI18N
        pageRangeEndField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                pageRangeEndFieldFocusGained(evt);
            }
        });

        // Pages panel: the three choices stacked, with the range button, start field, label and
        // end field sharing one row; both fields are fixed at a width of 54.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 426, Short.MAX_VALUE)
            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(pagesCurrentButton)
                        .addComponent(pagesAllButton)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(pagesRangeButton)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(pageRangeStartField, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jLabel4)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(pageRangeEndField, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap()))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 82, Short.MAX_VALUE)
            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(pagesAllButton)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(pagesCurrentButton)
                    .addGap(2, 2, 2)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(pagesRangeButton)
                        .addComponent(pageRangeStartField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel4)
                        .addComponent(pageRangeEndField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(5, 5, 5)))
        );

        jPanel3.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.jPanel3.border.title"))); // NOI18N

        // The scaling buttons form their own group, independent of the page choices.
        pageScalingGroup.add(scaleNoneButton);
        scaleNoneButton.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.scaleNoneButton.text")); // NOI18N

        pageScalingGroup.add(scaleFitButton);
        scaleFitButton.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.scaleFitButton.text")); // NOI18N

        pageScalingGroup.add(scaleShrinkButton);
        scaleShrinkButton.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.scaleShrinkButton.text")); // NOI18N
        scaleShrinkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                scaleShrinkButtonActionPerformed(evt);
            }
        });

        // Scaling panel: the three scaling buttons stacked in a single column.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(scaleNoneButton)
                    .addComponent(scaleShrinkButton)
                    .addComponent(scaleFitButton))
                .addContainerGap(241, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(scaleNoneButton)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(scaleShrinkButton)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(scaleFitButton)
                .addContainerGap())
        );

        jLabel1.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.jLabel1.text")); // NOI18N

        cancelButton.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.cancelButton.text")); // NOI18N
        // Mouse clicks on Cancel run cancelButtonMouseClicked, which clears isOk and hides the
        // dialog; the action listener below calls cancelButtonActionPerformed, whose body is
        // empty.
        cancelButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                cancelButtonMouseClicked(evt);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.okButton.text")); // NOI18N
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // OK is also the root pane's default button, so pressing Enter in the dialog
                // reaches this listener as well.
                okButtonMouseClicked(null);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.jPanel1.border.title"))); // NOI18N

        jLabel3.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.jLabel3.text")); // NOI18N

        // Changing the printer reloads the paper-size list for the newly selected service.
        printServiceBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                printServiceBoxActionPerformed(evt);
            }
        });

        jLabel2.setText(NbBundle.getMessage(PDFPrintDialog.class, "PDFPrintDialog.jLabel2.text")); // NOI18N

        // Printer panel: the labels right-aligned in one column, the printer and paper boxes
        // left-aligned in the next, with the printer box fixed at 318 wide.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING, false)
                    .addComponent(paperSizeBox, Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(printServiceBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 318, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(printServiceBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(paperSizeBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Content pane: printer, pages and scaling panels stacked at full width, then the copies
        // row, then OK and Cancel at the trailing edge.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(numCopiesField, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives OK and Cancel one shared width, the larger of their preferred widths, so with
        // Cancel at 102 OK is at least that wide.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(numCopiesField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(ComponentPlacement.RELATED, 45, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        // Does the same for height so the two buttons match.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {cancelButton, okButton});

        pack();
    }

    private void scaleShrinkButtonActionPerformed(ActionEvent evt) {
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
    }

    /**
     * Validates, applies and closes: each field must be non-empty and black, meaning in range per
     * its listener, and the start page must not exceed the end. Because && stops at the first
     * false test, parseInt only runs on fields whose listener parsed them. Example with 10 pages:
     * start 3, end 7 passes; start 7, end 3 fails and shows the error message.
     */
    private void okButtonMouseClicked(MouseEvent evt) {
        if (isTextFieldValid(numCopiesField) &&
            isTextFieldValid(pageRangeStartField) &&
            isTextFieldValid(pageRangeEndField) &&
            Integer.parseInt(pageRangeStartField.getText().trim()) <= Integer.parseInt(pageRangeEndField.getText().trim())) {

            // Test the printer service first.
            try {
                // The chosen service is set first, so a printer that rejects the job ends the
                // dialog with isOk false before anything is added to attSet.
                printerJob.setPrintService( ((PDFPrintService) printServiceBox.getSelectedItem()).getPrintService() );
            }
            catch (Throwable xx) {
                System.out.println("EXCEPTION trying to setPrintService: " + xx.getMessage());
                PDFDataObject.showMessageDialog("An error occurred when trying to print to that printer.");
                isOk = false;
                setVisible(false);
                return;
            }
            // Copies and PageRanges come from the same trimmed text that passed validation; for
            // start 2 and end 5 the job is limited to pages 2 through 5.
            attSet.add(new Copies(Integer.parseInt(numCopiesField.getText().trim())));
            attSet.add(new PageRanges(Integer.parseInt(pageRangeStartField.getText().trim()), Integer.parseInt(pageRangeEndField.getText().trim())));
            // the chosen paper size goes to the job too; the box is empty when the printer lists none
            if (paperSizeBox.getSelectedItem() != null) {
                attSet.add(((PDFMediaSizeName) paperSizeBox.getSelectedItem()).getMediaSizeName());
            }


            // getSupportedAttributeValues
            MediaPrintableArea printableArea[] = (MediaPrintableArea[]) printerJob.getPrintService().getSupportedAttributeValues(MediaPrintableArea.class,null,null);
            // The loop checks for a null array in its own condition; this and the queries below
            // only write the service's media details to standard output and leave attSet
            // unchanged.
            for (int ii=0; printableArea != null && ii < printableArea.length; ++ii) {
                if (printableArea[ii] == null)
                    System.out.println("null printable area, index: " + ii);
            }

            System.out.println("A4 supported: " + printerJob.getPrintService().isAttributeValueSupported(MediaSizeName.NA_LETTER,null,null));
            System.out.println("MediaSizeName.NA_LETTER name: " + MediaSizeName.NA_LETTER.getName());
            System.out.println("MediaSizeName.NA_LETTER value: " + MediaSizeName.NA_LETTER.getValue());
            System.out.println("MediaSizeName.NA_LETTER string: " + MediaSizeName.NA_LETTER.toString());

            // getDefaultAttributeValue returns null when the service has no default for the
            // category, which the branches below report.
            MediaSize defaultMediaSize = (MediaSize) printerJob.getPrintService().getDefaultAttributeValue(MediaSize.class);
            if (defaultMediaSize != null)
                System.out.println("default MediaSize: " + defaultMediaSize.getName());
            else
                System.out.println("default MediaSize is null");

            // Check for a default MediaPrintableArea
            MediaPrintableArea defaultPrintableArea = (MediaPrintableArea) printerJob.getPrintService().getDefaultAttributeValue(MediaPrintableArea.class);
                if (defaultPrintableArea == null)
                    System.out.println("MediaPrintableArea is null");

            // getSupportedAttributeValues returns null for an unsupported category, hence the null
            // check before each loop.
            MediaSize supportedMediaSizes[] = (MediaSize[]) printerJob.getPrintService().getSupportedAttributeValues(MediaSize.class,null,null);
            if (supportedMediaSizes != null) {
                for (int ii=0; ii<supportedMediaSizes.length; ++ii) {
                    System.out.println("MediaSize2: " + (supportedMediaSizes[ii]).getName());
                }
            }
            else
                System.out.println("MediaSize[] is null");

            // This loop also checks each element for null before printing it.
            Media media[] = (Media[]) printerJob.getPrintService().getSupportedAttributeValues(Media.class,null,null);
            if (media != null) {
                for (int ii=0; ii<media.length; ++ii) {
                    if (media[ii] != null)
                        System.out.println("Media2: " + (media[ii]).toString());
                    else
                        System.out.println("Media2 null, index: " + ii);
                }
            }
            else
                System.out.println("Media[] is null");

            // isOk becomes true only on this path, after the printer was accepted and every
            // attribute was added.
            isOk = true;
            setVisible(false);
        }
        else {
            // Reached when any field is empty, was marked red by its range listener, or the start
            // page is after the end page.
            PDFDataObject.showMessageDialog("Some of the print job information is invalid.\nPlease review and try again.");
        }
    }

    /**
     * Clears isOk and hides the dialog, so the flag reads false even after an earlier successful
     * OK in the same dialog.
     */
    private void cancelButtonMouseClicked(MouseEvent evt) {
        isOk = false;
        setVisible(false);
    }

    /**
     * Fills the full range; with 12 pages the fields read 1 and 12, and setting the text runs the
     * range listeners, which turn both fields black.
     */
    private void pagesAllButtonMouseClicked(MouseEvent evt) {
        pageRangeStartField.setText("1");
        pageRangeEndField.setText(String.valueOf(pageCount));
    }

    /**
     * Puts the current page in both fields; on page 4 the range is 4 to 4, a single page.
     */
    private void pagesCurrentButtonMouseClicked(MouseEvent evt) {
        pageRangeStartField.setText(String.valueOf(currentPage));
        pageRangeEndField.setText(String.valueOf(currentPage));
    }

    private void pageRangeStartFieldFocusGained(FocusEvent evt) {
        pagesRangeButton.setSelected(true);
    }

    private void pageRangeEndFieldFocusGained(FocusEvent evt) {
        pagesRangeButton.setSelected(true);
    }

    /**
     * Items in the box are the PDFPrintService wrappers added by the constructor; the paper list
     * is cleared and rebuilt, so a size chosen for the previous printer is lost.
     */
    private void printServiceBoxActionPerformed(ActionEvent evt) {
        loadPaperSizes( ((PDFPrintService) printServiceBox.getSelectedItem()).getPrintService());
    }


    /*-----------------------------------------------------------------------*/
    // MEMBER VARIABLES
    private ButtonGroup buttonGroup1;
    private JButton cancelButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JTextField numCopiesField;
    private JButton okButton;
    private JTextField pageRangeEndField;
    private JTextField pageRangeStartField;
    private ButtonGroup pageScalingGroup;
    private JRadioButton pagesAllButton;
    private JRadioButton pagesCurrentButton;
    private JRadioButton pagesRangeButton;
    private JComboBox paperSizeBox;
    private JComboBox printServiceBox;
    private JRadioButton scaleFitButton;
    private JRadioButton scaleNoneButton;
    private JRadioButton scaleShrinkButton;
    /**
     * Every service found by lookupPrintServices; the constructor builds the printer list from it.
     */
    private PrintService[] printServices;
    /**
     * Public result flag: set true only when OK applies the settings, false after Cancel or a
     * printer error.
     */
    public boolean isOk = false;
    /**
     * Number of pages in the document; upper bound for both page-range fields.
     */
    private int pageCount;
    /**
     * Page shown in the editor, or 1 when no editor component is found.
     */
    private int currentPage;
    private PDFDataObject pdfData;
    /**
     * Supplied by the caller and changed in place on a successful OK: the selected service is set
     * on the job.
     */
    private PrinterJob printerJob;
    /**
     * Also supplied by the caller; a successful OK adds Copies, PageRanges and, when one is
     * selected, a paper size.
     */
    private PrintRequestAttributeSet attSet;
    // End of variables declaration
    
    /*--------------------------------------------------------------------------*/
    // INNERCLASS
    public static class PDFPrintService {
        /**
         * Wraps a PrintService so the combo box shows the service's name through toString.
         */
        private PrintService printService;

        public PDFPrintService(PrintService printServiceIn) {
            printService = printServiceIn;
        }

        public PrintService getPrintService() { return printService; }

        public String toString() {
            return printService.getName();
        }
    }

    /*--------------------------------------------------------------------------*/
    // INNERCLASS
    public static class PDFMediaSizeName {
        /**
         * Wraps a MediaSizeName so the paper box shows a name taken from mediaSizeNames.
         */
        private MediaSizeName mediaSizeName;

        public PDFMediaSizeName(MediaSizeName mediaSizeNameIn) {
            mediaSizeName = mediaSizeNameIn;
        }

        public MediaSizeName getMediaSizeName() { return mediaSizeName; }

        public String toString() {
            // Uses the attribute's integer value as an index into mediaSizeNames, which has 73
            // entries; value 4 shows "A4", and any value of 73 or more shows Unknown.
            if (mediaSizeName.getValue() < mediaSizeNames.length)
                return mediaSizeNames[mediaSizeName.getValue()];
            else
                return "Unknown";
        }
    }
    /*--------------------------------------------------------------------------*/

    /*--------------------------------------------------------------------------*/
    private void loadPaperSizes(PrintService printService) {
        // Clears the list first so sizes from the previously selected printer never remain. Only
        // Media values that are MediaSizeName instances are kept, so other Media kinds such as
        // trays are left out; a null array leaves the box empty, and the OK handler then adds no
        // paper size.
        paperSizeBox.removeAllItems();
        Media media[] = (Media[]) printService.getSupportedAttributeValues(Media.class,null,null);
        if (media != null) {
            for (int ii=0; ii<media.length; ++ii) {
                if (media[ii] != null && media[ii] instanceof javax.print.attribute.standard.MediaSizeName) {
                    paperSizeBox.addItem(new PDFMediaSizeName((MediaSizeName) media[ii]));
                }
            }
        }
    }
    /*--------------------------------------------------------------------------*/

    private static boolean isTextFieldValid(JTextField textField) {
        // Relies on the colour set by IntFieldRangeTest: any foreground other than Color.BLACK,
        // such as the red used for out-of-range text, fails. A blank or whitespace-only field also
        // fails, so "  " is rejected before any parseInt call.
        if (textField.getForeground() != Color.BLACK)
            return false;
        if (textField.getText().trim().isEmpty())
            return false;
        return true;
    }

    /*-----------------------------------------------------------------------*/
    private static class IntFieldRangeTest implements UndoableEditListener {
        /**
         * Bounds of the accepted range, both inclusive and ordered so min is never above max.
         */
        private int min;
        private int max;
        private JTextField textField;

        IntFieldRangeTest(JTextField textFieldIn, int minIn, int maxIn) {
            // Orders the bounds whatever order they arrive in; with pageCount 0 the call (1, 0)
            // gives min 0 and max 1.
            min = (minIn < maxIn) ? minIn : maxIn;
            max = (minIn < maxIn) ? maxIn : minIn;
            textField = textFieldIn;
            // Starts black so the field counts as valid until its first edit is checked.
            textField.setForeground(Color.BLACK);
        }

        /**
         * Runs after each document edit, including every setText, and recolours the field from its
         * whole trimmed text: with range 1 to 10, "12" turns red and "7" turns black.
         */
        @Override
        public void undoableEditHappened(UndoableEditEvent ee) {
            int value;
            try {
                value = Integer.parseInt(textField.getText().trim());
            }
            catch (Throwable xx) {
                // Text that is not an integer, such as empty text, letters or a number too large
                // for int, gets min - 1, which lies below the range and so turns the field red.
                value = min - 1;
            }

            if (value < min || value > max)
                textField.setForeground(Color.RED);
            else
                textField.setForeground(Color.BLACK);
        }
    }

    /*-----------------------------------------------------------------------*/
    private static final String mediaSizeNames[] = {
        "A0",
        "A1",
        "A2",
        "A3",
        "A4",
        "A5",
        "A6",
        "A7",
        "A8",
        "A9",
        "A10",
        "B0",
        "B1",
        "B2",
        "B3",
        "B4",
        "B5",
        "B6",
        "B7",
        "B8",
        "B9",
        "B10",
        "Japanese B0",
        "Japanese B1",
        "Japanese B2",
        "Japanese B3",
        "Japanese B4",
        "Japanese B5",
        "Japanese B6",
        "Japanese B7",
        "Japanese B8",
        "Japanese B9",
        "Japanese B10",
        "C0",
        "C1",
        "C2",
        "C3",
        "C4",
        "C5",
        "C6",
        "Letter",  
        "Legal",
        "Executive",
        "Ledger",
        "Tabloid",
        "Invoice",
        "Folio",
        "Quarto",
        "Japanese Postcard",
        "Japanese Double Postcard",
        "A",
        "B",
        "C",
        "D",
        "E",
        "Designated Long",
        "Italy Envelope",
        "Monarch Envelope",
        "Personal Envelope",
        "Number 9 Envelope",
        "Number 10 Envelope",
        "Number 11 Envelope",
        "Number 12 Envelope",
        "Number 14 Envelope",
        "6X9 Inch Envelope",
        "7X9 Inch Envelope",
        "9X11 Inch Envelope",
        "9X12 Inch Envelope",
        "10X13 Inch Envelope",
        "10X14 Inch Envelope",
        "10X15 Inch Envelope",
        "5X7 Inch",
        "8X10 Inch",
        };
    /*-----------------------------------------------------------------------*/

    /*-----------------------------------------------------------------------*/
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel.
         */
        try {
            // Picks Nimbus if it is installed; otherwise the loop ends with no change and the
            // default look and feel stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure is logged and the dialog still opens with whatever look and feel is
            // current.
            Logger.getLogger(PDFPrintDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(PDFPrintDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(PDFPrintDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(PDFPrintDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable() {
            // Builds the dialog on the event dispatch thread with a new parent frame and the
            // widget-only constructor, so no document or printer job is attached.
            public void run() {
                PDFPrintDialog dialog = new PDFPrintDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closing the window ends the whole process.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
