/*
 * Drives a JProgressBar from any thread by posting each change to the event dispatch thread with
 * invokeLater, so changes apply in call order. timerExec keeps a map of Swing timers keyed by
 * runnable, touched only inside those posted runnables.
 */
package com.galdalix.swingapp.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ProgressIndicatorAdapter implements IProgressIndicator {

	// ===============================
	// Methods
	// ===============================
	
	public ProgressIndicatorAdapter(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	// Begin work in Animated Mode
	// (indeterminate progress bar)
	public final void beginAnimatedTask(){
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
				progressBar.setIndeterminate(true);	
				progressBar.setVisible(true);
			}
		});
		
	}
	
	public final void beginTask(final int max){
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
				progressBar.setIndeterminate(false);
				progressBar.setValue(0);
				progressBar.setMaximum(max);
				progressBar.setVisible(true);
			}
		});
	}
	
	/** Fills the progress bar up to its maximum.
	 */
	public final void sendRemainingWork(){
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
				progressBar.setIndeterminate(false);
				progressBar.setValue(progressBar.getMaximum());
			}
		});
	}
	
	public final void worked(final double work){
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
				// Work is a delta: rounded and added to the value the bar holds when this update
				// runs, so 2.6 adds 3; JProgressBar clamps the result to its maximum.
				progressBar.setValue((int) (progressBar.getValue()+Math.round(work)));
			}
		});
	}
	
	public final void done() {
		// Both updates are queued in order, so the bar shows full before it is hidden.
		sendRemainingWork();
		
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
				progressBar.setVisible(false);
			}
		});
	}

	public final void timerExec(final int milliseconds, final Runnable runnable) {
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
				// No timer and a delay creates and starts one; no timer and -1 does nothing; a
				// timer and -1 stops and forgets it; a timer and another delay restarts it with
				// that delay for the first and later ticks.
				Timer t = timerMap.get(runnable);
				if(t == null){
					if(milliseconds != -1){
						t = new Timer(milliseconds, new ActionListener(){
							public final void actionPerformed(ActionEvent arg0) {
								runnable.run();
							}
						});
						timerMap.put(runnable, t);
						t.start();
					}
				}else if(milliseconds == -1){
					t.stop();
					timerMap.remove(runnable);
				}else{
					t.stop();
					t.setDelay(milliseconds);
					t.setInitialDelay(milliseconds);
					t.restart();
				}
			}
		});
	}

	// ===============================
	// Attributes
	// ===============================
	private JProgressBar progressBar;
	private Map<Runnable,Timer> timerMap = new HashMap<Runnable,Timer>();
}
