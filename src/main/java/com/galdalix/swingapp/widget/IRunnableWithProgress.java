package com.galdalix.swingapp.widget;

import java.lang.reflect.InvocationTargetException;

/**
 * Operation that ProgressMonitorDialog.run executes on a background thread, reporting to that
 * dialog.
 */
public interface IRunnableWithProgress {
 /**
  * Runs the operation, reporting progress to the given monitor.
  */
 public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;
}
