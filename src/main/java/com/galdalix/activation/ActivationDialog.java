/*
 * Shows the product-activation dialog. It reports the current license or trial state, lets the
 * user activate by typing a code or by dropping small license files onto the window, and can open
 * the help or purchase pages in a browser. Typed codes are checked on a separate thread, and a
 * progress-dialog operation polls that thread through the volatile fields actMsg and
 * extendTrialDays until it answers or about 20 seconds pass. activationResult, activateTitle and
 * activateMessage carry a success from doActivate or from a dropped file to checkSuccess. Closing
 * the dialog exits the whole application when the trial count has run out and no activation
 * happened.
 */
package com.galdalix.activation;

import com.galdalix.activation.model.Activation;
import com.galdalix.activation.model.MID;
import com.galdalix.activation.model.ProductDescriptor;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.swingapp.widget.IDialog;
import com.galdalix.swingapp.widget.IProgressMonitor;
import com.galdalix.swingapp.widget.IRunnableWithProgress;
import com.galdalix.swingapp.widget.ProgressMonitorDialog;
import com.galdalix.swingapp.widget.SpringUtilities;
import com.galdalix.swingapp.widget.TitleAreaDialog;
import com.galdalix.swingapp.widget.WidgetUtil;
import com.galdalix.update.Updater;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.util.OS;
import org.openide.LifecycleManager;

public class ActivationDialog extends TitleAreaDialog implements IDialog {
  private static final String APPL_FIRST = "You must activate deskUNPDF before activating the OCR module.\n\n"
      + "If you received an activation code for deskUNPDF, please enter it first.";

  private static final int CONFIRM = 1;
  private static final int ERROR = 2;
  private static final int INFORMATION = 3;
  private static final int QUESTION = 4;
  private static final int WARNING = 5;
  private static final String DEFAULT_SUCCESS_TITLE = "Activation Successful";
  private static final String DEFAULT_SUCCESS_MESSAGE = "Activation Accepted. Thank you for purchasing deskPDF!";

  /**
   * parent must be non-null because its icon images are read at once; remainingCount is the number
   * of trial days or saves left and is shown in the headline.
   */
  public ActivationDialog(JFrame parent, URL splashURL, ProductDescriptor descriptor, MID mid, AppPreferences prefs, String partnerId, int remainingCount) {
    super(parent, "deskunpdf:activation");

    final java.util.List<Image> images = parent.getIconImages();
    // Keeps the last 48-pixel-wide frame icon as the dialog icon; if there is none, appIcon stays
    // null.
    for (Image image : images) {
      int width = image.getWidth(null);
      if (width == 48) {
        appIcon = new ImageIcon(image);
      } 
    } 
    splash = new ImageIcon(splashURL);
    this.descriptor = descriptor;
    this.mid = mid;
    this.prefs = prefs;
    this.partnerId = partnerId;
    this.remainingCount = remainingCount;
    create("deskPDF Product Activation");
    if (OS.isMacOSX()) {
      setSize(new Dimension(600, 500));
    } else {
      setSize(new Dimension(600, 490));
    } 

    setLocationRelativeTo(null);
    // 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing can raise both windowClosing and
    // windowClosed, and both of them run the exit check below.
    setDefaultCloseOperation(2);

    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent we) {
        bye();
      } 
      public final void windowClosed(WindowEvent we) {
        bye();
      } 

      private void bye() {
        exitAppIfNotActivated();
      } 
    });
  } 

  protected final void createDialogArea(JPanel parent) {
    StringBuilder sbMachineId = new StringBuilder();
    // Fills licenseStatus before anything reads it; statuses 1 and 2 count as activated, and 2 is
    // treated as the preactivated enterprise case further down.
    licenseStatus = Activation.getLicenseStatus(mid, descriptor, prefs, sbMachineId);
    appActivated = isValid(licenseStatus);

    // Any files dropped on the root pane go to onFilesDropped, which reads them as license files.
    new FileDrop(getRootPane(), new FileDrop.Listener() {
      public final void filesDropped(File[] files) {
        onFilesDropped(files);
      } 
    });

    JPanel head = new JPanel();
    parent.add(head);
    head.setLayout(new VerticalLayout());

    headline.setIcon(appIcon); 
    headline.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(1, 30, 1, 1)));
    // The code field is emptied here, before its document listener exists, because that listener
    // calls updateControls, which needs activationButton, and that button is only created later.
    activationCode.setText("");
    updateHeadline();
    head.add(headline);

    JPanel group = createGroup(parent, "Activate Software");
    group.setLayout(new GridLayout(0, 1, 1, 0));
    parent.add(group);

    JPanel sub = new JPanel();
    group.add(sub);
    sub.setLayout(new BorderLayout(5, 5));

    JPanel codes = new JPanel();
    codes.setLayout(new SpringLayout());
    createLabel(codes, "Activation &Code:");
    codes.add(activationCode);
    activationCode.getDocument().addDocumentListener(new DocumentListener() {
      public final void insertUpdate(DocumentEvent de) {
        updateControls();
      } 
      public final void removeUpdate(DocumentEvent de) {
        updateControls();
      } 
      public final void changedUpdate(DocumentEvent de) {
        updateControls();
      } 
    });

    // Lays the label and the code field out as one row of two columns with 6-pixel padding.
    SpringUtilities.makeCompactGrid(codes, 1, 2, 6, 6, 6, 6);

    sub.add(codes, BorderLayout.CENTER);
    WidgetUtil.addContextMenu(activationCode);

    activationButton = createButton(sub, "&Activate", BorderLayout.EAST);
   
    activationButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        doActivate();
      } 
    });

    parent.add(new JLabel(splash));
    parent.add(new JLabel()); // filler

    group = createGroup(parent, "Machine ID");
    group.setLayout(new BorderLayout());
    group.setLayout(new GridLayout(0, 1, 1, 0));
    parent.add(group);
    group.add(machineID, BorderLayout.CENTER);
    machineID.setEditable(false);
    machineID.setFocusable(false);
    machineID.setHorizontalAlignment(JTextField.CENTER);
    machineID.setText(getMIDText());
    machineID.setEnabled(true);
    WidgetUtil.addContextMenu(machineID);

    if (appActivated) {
      updateControls();
    }

    JPanel buttons = new JPanel();
    parent.add(buttons);
    buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttons.setBorder(BorderFactory.createEtchedBorder());

    sub = new JPanel();
    sub.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
    buttons.add(sub);
    JButton b = null;
    if (!appActivated) {
      b = createButton(sub, "Activation &Help"); 
      b.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          activationHelp();
        } 
      });
    }

    // Escape also uses this listener (see the key binding below), so every way of dismissing the
    // dialog ends in the exit check.
    final ActionListener cl = new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        setVisible(false);
        exitAppIfNotActivated();
      } 
    };

    final ActionListener clx = new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        setVisible(false);
        exitAppIfNotActivated();
      } 
    };

    // Continue Trial is offered only while the product is unactivated and the parent frame has a
    // nonzero width; otherwise a Close button becomes the default button.
    if (!appActivated && getParent().getSize().getWidth() != 0) {
      b = createButton(sub, "&Continue Trial");
      b.addActionListener(cl);
    } else {
      b = createButton(sub, "&Close");
      b.addActionListener(clx);
      getRootPane().setDefaultButton(b);
    }

    if (!appActivated) {
      // The button target joins the descriptor's purchase URL and the license parameters with '?':
      // purchase URL U and parameters P give "U?P".
      b = createButton(sub, "&Purchase @ Pagecraft.example");
      b.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
              String url = String.format("%s?%s", descriptor.getPurchaseURL(), LicenseManager.getPurchaseURLParameters());
              launch(url);
            }
          });
        } 
      });
    }

    getRootPane().registerKeyboardAction(cl, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);  

    // An activated install shows either "Enterprise Version" for status 2 or the stored code, and
    // both inputs are locked.
    if (appActivated) {
      if (licenseStatus == 2) {
        activationCode.setText("Enterprise Version");
      } 
      else {
        activationCode.setText(Activation.getActivationCode(prefs));
      }
      activationCode.setEnabled(false);
      activationButton.setEnabled(false);
      machineID.setText(getMIDText());
    } 
    else {
      // Replaces any default button set above, so that Enter in the code field starts activation.
      getRootPane().setDefaultButton(activationButton);
    } 

    // Runs last so the Activate button matches the final field text and activation state.
    updateControls();
  } 

  private static String format(String message) {
    if (message.contains("\n")) {
      return message;
    } 
    StringBuilder sb = new StringBuilder(); 
    int cwlf = 0; 
    for (int i = 0; i < message.length(); i++) {
      char ch = message.charAt(i);
      cwlf++;
      if (ch == ' ' && cwlf > 50) {
        sb.append('\n');
        cwlf = 0;
      } 
      else {
        sb.append(ch);
      } 
    } 
    return sb.toString();
  } 

  /**
   * Statuses 1 and 2 count as licensed; any other value, including the default 4, does not.
   */
  private static boolean isValid(int status) {
    return ((status == 1) || (status == 2));
  } 

  private enum ActivationResult {
    ACTIVATED,
    ACTIVATE_FAILED,
    EXTEND_TRIAL
  }

  private JLabel headline = new JLabel();

  private JTextField activationCode = new JTextField();
  private JTextField machineID = new JTextField();
  
  private JButton activationButton;
  /**
   * Volatile because doActivate writes it on the event thread and the activation thread reads it.
   */
  private volatile String activationCodeString;
  private volatile int extendTrialDays;
  /**
   * Empty means no answer yet; "success" and "etrial" are markers, and any other text is an error
   * message to show the user.
   */
  private volatile String actMsg = "";
  private boolean appActivated = false;
  /**
   * Stays 4, which isValid treats as unlicensed, until createDialogArea asks Activation for the
   * real status.
   */
  private int licenseStatus = 4;
  private ActivationResult activationResult;
  private String activateTitle;
  private String activateMessage;
  private boolean isBatch = false;
  private ImageIcon appIcon;
  private ImageIcon splash;
  private ProductDescriptor descriptor;
  private MID mid;
  private String partnerId;
  private AppPreferences prefs;
  private int remainingCount;
  
  /**
   * Rebuilds the HTML headline: the title becomes "Licensed To: name" when a licensee preference
   * is set. Unactivated with 7 left, the text reads "There are 7 days remaining", or "7 saves"
   * under the SaveWatermarkSoon trial behavior.
   */
  private void updateHeadline() {
    String supp = "<p>&nbsp;</p>"; 
    String text = null;
    String title = "Pagecraft deskPDF Activation";
    if (appActivated) {
      String licensee = prefs.get("licensee");
      if ((licensee != null) && licensee.length() > 0) {
        title = "Licensed To: " + licensee;
      }

      if (licenseStatus == 2) {
        text = "<html><body><h3>&nbsp;&nbsp;" + title + "</h3><p>&nbsp;&nbsp;&nbsp;This is a preactivated Enterprise version of "
          + ModuleLifecycle.getAppName() + ".</p>";
      }
      else {
        text = "<html><body><h3>&nbsp;&nbsp;" + title + "</h3><p>&nbsp;&nbsp;&nbsp;This application has been successfully activated."
          + "<p>&nbsp;&nbsp;&nbsp;Thank you for purchasing deskPDF.";
      }
    } 
    else {
      Updater.ETrialBehavior behavior = Updater.getTrialBehavior();
      text = "<html><body><h3>&nbsp;&nbsp;" + title + "</h3><p>&nbsp;&nbsp;&nbsp;"
        + "If you have received an Activation code, enter it below and click <b>[Activate]</b>."
        + "<p>&nbsp;&nbsp;&nbsp;There are " + remainingCount + " " + 
          (behavior == Updater.ETrialBehavior.SaveWatermarkSoon ? "saves" : "days") + " remaining in your trial.";
    } 
    
    text += (supp + "</body></html>");
    headline.setText(text);
  } 

  /**
   * The constructor only accepts a JFrame owner, so this cast holds.
   */
  private boolean showMessageDialog(int type, String title, String message) {
    return showMessageDialog((JFrame) getParent(), type, title, message);
  } 

  /**
   * Wraps the text in a 400-pixel HTML block with newlines turned into line breaks. Returns true
   * only for OK or Yes on CONFIRM and QUESTION, always true for the other known types, and throws
   * for any other type.
   */
  private final boolean showMessageDialog(Window parent, int type, String title, String message) {
    message = "<html><body>"
       + "<div width=400 style='word-wrap: break-word; padding: 6px; text-align: left; font-size: 12pt;'>"
       + message.replace("\n", "<br/>") 
       + "</div></body></html>";

    // Only a JDialog owner is kept, so the JFrame passed in from the one-argument form becomes
    // null and the pane is shown unowned.
    if (!(parent instanceof JDialog)) {
      parent = null;
    }

    int result;
    switch (type) {
      case CONFIRM:
        result = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION);
        return (result == JOptionPane.OK_OPTION);

      case ERROR:
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
        return true;

      case INFORMATION:
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        return true;

      case QUESTION:
        result = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION);
        return (result == JOptionPane.YES_OPTION);

      case WARNING:
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
        return true;
    } 

    throw new IllegalArgumentException();
  } 

  /**
   * Exits only when no trial remains (for example remainingCount 0), the product was not already
   * activated, and no activation succeeded in this session; a trial extension raises
   * remainingCount and so prevents the exit.
   */
  private void exitAppIfNotActivated() {
    if ((remainingCount <= 0) && !appActivated && activationResult != ActivationResult.ACTIVATED) {
      LifecycleManager.getDefault().exit();
    } 
  } 

  /**
   * Tries each dropped file in turn and stops at the first one that activates, so checkSuccess
   * shows at most one success message per drop.
   */
  private void onFilesDropped(File[] files) {
    for (File f : files) {
      processContent(f);
      checkSuccess();
      if (activationResult == ActivationResult.ACTIVATED) {
        break;
      } 
    } 
  } 

  /**
   * Resets the result to failed and copies the trimmed code into the volatile field before the
   * worker starts, so the worker never reads the Swing field itself.
   */
  private void doActivate() {
    String actCode = activationCode.getText().trim();
    activationResult = ActivationResult.ACTIVATE_FAILED;
    activationCodeString = actCode;
    activationCode.setEnabled(false);
    activationButton.setEnabled(false);
    try {
        ProgressMonitorDialog dlg = new ProgressMonitorDialog(this, "Activating Software", appIcon);
        dlg.run(true, new LongRunningOperation(true));
        // A cancel re-enables the inputs and jumps to the InterruptedException handler, whose
        // "Canceled" test turns it into an information notice rather than a failure prompt.
        if (dlg.isCanceled()) {
            activationCode.setEnabled(true);
            activationButton.setEnabled(true);
            throw new InterruptedException("Activation Canceled. Please try again.");
        } 
            
        // For a trial extension the inputs stay usable; the count grows and a notice appears only
        // when days were parsed (>0) and the trial behavior is Normal, so 14 days on 3 remaining
        // gives 17.
        if (actMsg.equals("etrial")) {
            activationCode.setEnabled(true);
            activationButton.setEnabled(true);
            if ((extendTrialDays > 0) && (Updater.getTrialBehavior() == Updater.ETrialBehavior.Normal)) {
                remainingCount += extendTrialDays;
                updateHeadline();
                showMessageDialog(INFORMATION, "Trial Extended",
                    String.format("You have successfully extended your trial period by %d days.", extendTrialDays));
            } 
        } 
        else if (!actMsg.equals("success")) {
            activationCode.setEnabled(true);
            activationButton.setEnabled(true);
                    
            if (showMessageDialog(QUESTION, "Activation Failed", 
                actMsg + "\n\nWould you like to request online help?")) {
                activationHelp();
            } 
        }  
        else {
            setActivationSuccess(ActivationResult.ACTIVATED, DEFAULT_SUCCESS_TITLE, DEFAULT_SUCCESS_MESSAGE);
        }
    } 
    catch (InvocationTargetException e) {
      if (showMessageDialog(QUESTION, "Activation Failed", e.getMessage() + "\n\nWould you like to request online help?")) {
        activationHelp();
      }
    }
    catch (InterruptedException e) {
      if (e.toString().indexOf("Canceled") != -1) {
        showMessageDialog(INFORMATION, "Activation Canceled", e.getMessage());
      }
      else {
        if (showMessageDialog(QUESTION, "Activation Failed", 
            e.getMessage() + "\n\nWould you like to request online help?")) {
            activationHelp();
        } 
      }
    } 

    // Refreshes the button from the field text, then shows the success notice if this attempt
    // activated.
    updateControls();
    checkSuccess();
  } 

  /**
   * The information dialog always returns true, so a recorded success always ends with the inputs
   * locked, the machine ID refreshed and the dialog hidden.
   */
  private void checkSuccess() {
    if (activationResult == ActivationResult.ACTIVATED) {
      activationButton.setEnabled(false);
      activationCode.setEnabled(false);
      machineID.setText(getMIDText());
      if (showMessageDialog(INFORMATION, activateTitle, activateMessage)) {
        setVisible(false);
      }
    } 
  } 

  /**
   * Clears actMsg before starting the thread so the polling loop never sees an answer from an
   * earlier attempt; the thread is not joined, and its result comes back only through the volatile
   * fields.
   */
  private void activationWorker() throws InterruptedException {
    actMsg = "";
    Thread actThread = new Thread(new Runnable() {
      @Override
      public final void run() {
        tryActivate();
      } 
    });
    actThread.setName("Activation Thread");
    actThread.start();
  } 

  /**
   * Files over 10 KiB (10240 bytes) are ignored, and so is any read or parse failure, so a bad
   * drop leaves the dialog unchanged.
   */
  private void processContent(File f) {
    if (f.length() > 10 * 1024) {
      return;
    } 

    try {
      BufferedReader rdr = new BufferedReader(new FileReader(f));
      try {
        process(rdr);
      } finally {
        rdr.close();
      } 
    } catch (Exception e) {
      return;
    } 
  } 

  /**
   * Maps the activation result to actMsg: 1 gives "success"; 3 gives "etrial" with sbError holding
   * the day count, so "14" becomes 14 and non-numeric text becomes 0; otherwise it keeps the
   * returned error text or a generic message.
   */
  private void tryActivate() {
    StringBuilder sbMachineId = new StringBuilder();
    StringBuilder sbError = new StringBuilder();
    int result = Activation.tryActivate(descriptor, mid, activationCodeString, prefs, sbMachineId, sbError);
    if (result == 1) {
        actMsg = "success";
    }
    else if (result == 3) {
      actMsg = "etrial"; 
      try { 
        extendTrialDays = Integer.parseInt(sbError.toString());
      }
      catch (NumberFormatException ex) {
        extendTrialDays = 0;
      }
    }  
    else if (sbError.length() > 0) {
      actMsg = sbError.toString();
    }
    else {
        actMsg = "Activation code invalid or problem contacting the activation server.\nPlease try again.";
    }
  } 

  private void process(BufferedReader rdr) throws IOException {
    String line;
    for (int i = 0; (i < 10) && ((line = rdr.readLine()) != null); i++) {
      line = line.trim();
      StringBuilder sbMachineId = new StringBuilder();
      try {
        StringBuilder sbError = new StringBuilder();
        int result = Activation.validateLicense(line, mid, "MANUAL", 
             prefs, sbMachineId, true, sbError);
        if (result == 1) {
          setActivationSuccess(ActivationResult.ACTIVATED, DEFAULT_SUCCESS_TITLE, DEFAULT_SUCCESS_MESSAGE);
          return;
        } 
      } catch (Exception e) {
        continue;
      }
    }
  } 

  /**
   * Only records the outcome and its title and message; checkSuccess is what shows them and locks
   * the controls.
   */
  private void setActivationSuccess(ActivationResult result, String activateTitle, String activateMessage) {
      activationResult = result;
      this.activateTitle = activateTitle;
      this.activateMessage = activateMessage;
  } 

  /**
   * Called on every edit of the code field; text that is only spaces trims to empty and keeps the
   * button disabled, as does an activated install.
   */
  private void updateControls() {
    activationButton.setEnabled(!activationCode.getText().trim().isEmpty() && !appActivated);
  } 
  
  /**
   * Without a machine ID the field shows "Enterprise Version" when Activation suspects an
   * enterprise install, and is blank otherwise.
   */
  private String getMIDText() {
    return (mid == null ? (Activation.isMaybeEnterprise() ? "Enterprise Version" : "") : mid.getMID());
  } 

  /**
   * Starts the activation thread and polls actMsg every 500 ms for up to 20000 ms, which is at
   * most 40 checks, while reporting progress and watching for cancel.
   */
  class LongRunningOperation implements IRunnableWithProgress {
    private static final int TOTAL_TIME = 20000;
    private static final int INCREMENT = 500;

    private boolean indeterminate;

    public LongRunningOperation(boolean indeterminate) {
      this.indeterminate = indeterminate;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      // -1 asks for an indeterminate bar; doActivate always passes true, so the timed total is
      // used only by other callers.
      monitor.beginTask("&nbsp;&nbsp;Connecting to the Pagecraft<br/>&nbsp;&nbsp;Activations Server...", 
          indeterminate ? -1 : TOTAL_TIME);
      activationWorker();
      for (int total = 0; total < TOTAL_TIME && !monitor.isCanceled(); total += INCREMENT) {
        try {
          // An interrupt during the sleep is swallowed, so only the monitor's cancel flag ends the
          // wait early.
          Thread.sleep(INCREMENT);
        } catch (InterruptedException e) {
        }
        monitor.worked(INCREMENT);
        if (monitor.isCanceled()) {
          throw new InterruptedException("Activation Canceled.");
        }
        // The first non-empty answer ends the loop by pushing total to the limit; any answer
        // without either marker also sets the result to failed.
        if (actMsg.length() > 0) {
          if ((actMsg.indexOf("success") == -1) && (actMsg.indexOf("etrial") == -1)) {
              activationResult = ActivationResult.ACTIVATE_FAILED;
          } 
          total = TOTAL_TIME;
        } 
      } 
      // Still empty after the full wait means the worker never answered, so doActivate shows this
      // timeout text as a failure.
      if (actMsg.isEmpty()) {
        actMsg = "The activation server didn't respond. Please try again later.";
      } 
      monitor.done();
    } 
  } 

  /**
   * Deferred to a later event-thread turn; the help URL is built from whatever code is in the
   * field at that moment, plus the product, machine ID, preferences and partner id.
   */
  private void activationHelp() {
      SwingUtilities.invokeLater(new Runnable() {
      @Override
      public final void run() {
        launch(Activation.getActivationHelpURL(activationCode.getText(), descriptor, mid, prefs, partnerId));
      } 
    });
  } 

  /**
   * Does nothing when the URI is null or the desktop cannot browse, and a browse IOException is
   * dropped; a malformed URI still throws IllegalArgumentException from URI.create.
   */
  private void launch(String uri) {
      if (uri == null || !Desktop.isDesktopSupported()) {
          return;
      }

      if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          try {
              Desktop.getDesktop().browse(URI.create(uri));
          }
          catch (IOException e) {
          }
      }
  } 
}
