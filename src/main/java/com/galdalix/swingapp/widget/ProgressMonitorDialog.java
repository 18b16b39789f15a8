/*
 * Modal progress dialog that runs an IRunnableWithProgress on one background thread while the
 * caller waits in setVisible. The task reports through the IProgressMonitor methods: bar changes
 * go to a ProgressIndicatorAdapter and names to an HTML label, both applied on the event dispatch
 * thread. The Cancel button, Escape and, for frame parents, closing the window set a volatile flag
 * the task polls with isCanceled.
 */
package com.galdalix.swingapp.widget;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.VerticalLayout;

public class ProgressMonitorDialog extends TitleAreaDialog implements IProgressMonitor {

	// ============================
	// Methods
	// ============================
	
	public ProgressMonitorDialog(JFrame parent, String title, ImageIcon appIcon){
		super(parent, "swingapp:progressmonitor");
		this.appIcon = appIcon;
		// Closing is routed through cancel instead of disposing, so the window only disappears
		// when the task ends or calls done.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter(){
			public final void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		// create runs after super returns, so field initializers such as taskName and executor are
		// set before createDialogArea and updateControls read them.
		create(title);
	}
	
	public ProgressMonitorDialog(JDialog parent, String title, ImageIcon appIcon){
		super(parent, "swingapp:progressmonitor");
		this.appIcon = appIcon;
		// This variant has no title bar and no window listener, so only the button or Escape can
		// cancel it.
		this.setUndecorated(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		create(title);
	}
	
	public final void run(boolean isCancelable, final IRunnableWithProgress progress) throws InvocationTargetException, InterruptedException{
		// A disabled button also makes cancel ignore Escape and window closing. The flag is reset
		// so a reused dialog starts each run uncancelled.
		cancel.setEnabled(isCancelable);
		canceled = false;
		// The task's exceptions never reach the caller: an InvocationTargetException shows an
		// error dialog and, like an interruption, sets the canceled flag that callers can read
		// after run returns. The finally block hides the dialog for any outcome.
		executor.execute(new Runnable(){
			public void run() {
				try{
					progress.run(ProgressMonitorDialog.this);
				}catch(InvocationTargetException e){
					e.printStackTrace();
					error();
					canceled = true;
				}catch(InterruptedException e){
					canceled = true;
				}finally{
					SwingUtilities.invokeLater(new Runnable(){
						public final void run() {
							ProgressMonitorDialog.this.setVisible(false);
						}
					});
				}
			}
		});
		
		setLocationRelativeTo(null); // center
		// Blocks until the task's hide request runs; on the event dispatch thread that request can
		// only run once the modal loop has started.
		setVisible(true);
	}
	 
	// ============================
	// IProgressMonitor
	// ============================
	
	public final void beginTask(String name, int totalUnits){
		// -1 is IProgressMonitor.UNKNOWN and switches the bar to animated mode; any other total
		// becomes its maximum.
		if(totalUnits == -1)
			pi.beginAnimatedTask();
		else
			pi.beginTask(totalUnits);
		taskName = name;
		updateControls();
	}
	 
	public final synchronized boolean isCanceled() {
		return canceled;
	}
	
	public final void subTask(String subtaskName) {
		this.subtaskName = subtaskName;
		updateControls();
	}
	 
	public final void worked(int step) {

		pi.worked(step);
	}
	 
	/**
	 * Hiding ends the modal wait in run even if the task keeps going afterwards.
	 */
	public final void done() {

		// Runnable... is mandantory here 
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
				ProgressMonitorDialog.this.setVisible(false);
			}
		});

	}
	
	// ============================
	// CustomizedDialog
	// ============================
	
	protected final void createDialogArea(JPanel parent){
		// Head
		//
		JPanel	head	= new JPanel();
		parent.add(head);
		head.setLayout(new VerticalLayout());

		// Panel
		label	= new JLabel();
		label.setIcon(appIcon);
		label.setBorder(BorderFactory.createEtchedBorder());

		head.add(label);

		// Dialog Area
		//
		JPanel group = createGroup(parent, "Progress");
		group.setLayout(new GridLayout(0, 1, 1, 0));

		parent.add(group);

		progressBar	= new JProgressBar();
		group.add(progressBar);
		// pi exists only after createDialogArea, so the monitor methods depend on create having
		// run in the constructor.
		pi			= new ProgressIndicatorAdapter(progressBar);

		//============
		//BUTTON PANEL
		JPanel	buttons	= new JPanel();
		parent.add(buttons);
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(BorderFactory.createEtchedBorder());
		JPanel pane = new JPanel();
		pane.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttons.add(pane);

		// Action Listener
		ActionListener	cancelListener	= new ActionListener()
											{
												public final void actionPerformed(ActionEvent e)
												{
					                                cancel();
												}
											};

		// Custom Buttons
		cancel	= createButton(pane,"Cancel");
		cancel.addActionListener(cancelListener);
		
		// Escape key cancels as well
		getRootPane().registerKeyboardAction(
				cancelListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		updateControls();

	}

	// ============================
	// Attributes
	// ============================
	
	// Widgets
	//
	private String	taskName		= "&nbsp;";
	/**
	 * "&nbsp;" keeps the HTML label lines from collapsing before a task or subtask name is set.
	 */
	private String subtaskName = "&nbsp;"; 
	private volatile boolean canceled;
	
	private IProgressIndicator pi;
	private JLabel label;
	private JButton cancel;
	private JProgressBar progressBar;
	private ImageIcon appIcon;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	// ============================
	// Privates
	// ============================
	
	private synchronized void cancel() {
		// For a run that is not cancelable the request is ignored and the flag stays false.
		if(!cancel.isEnabled())
			return;
		canceled = true;
		updateControls(); // update immediately
	}
	
	private void error() {
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
			JOptionPane.showMessageDialog(
					ProgressMonitorDialog.this, 
					"There was an error performing this operation.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}
	
	/**
	 * Names go into the HTML as given, so they may contain markup or entities such as &nbsp;.
	 */
	private void updateControls(){

		// Must Be executed in EDT
		//
		SwingUtilities.invokeLater(new Runnable(){
			// The fields are read when this update runs, so rapid calls from the worker all show
			// the latest names.
			public final void run() {
				label.setText("<html><body><h3>" + taskName + "</h3>" +
						"<p>" + subtaskName + "</p>" +
								"<p>&nbsp;</p></body></html>");
			}
		});

	}

}
