/*
 * Lets the user pick a folder and file name for a Save As of a PDF document, then hands that
 * choice to the document's PDFSaveAsSupport on a separate thread. One FileDialog (used on Mac) and
 * one JFileChooser (used elsewhere) are built once when the class loads and are shared by every
 * instance, so each run first resets their directory and selected file. The starting folder is the
 * document's own folder. When PDFDataObject.SAVE_AS_DIRECTORY_OVERRIDE holds true, it is instead
 * the folder this instance last saved to. Both dialog paths add a missing .pdf extension and ask
 * before replacing an existing file, re-showing the dialog when the user declines.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.PDFDataObject;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Utilities;
import org.openide.windows.WindowManager;

public final class SaveAsAction implements ActionListener {

        private final PDFDataObject m_pdfData;
        /**
         * Folder of the last override save made by this instance; it stays null until an override
         * run first needs it.
         */
        private String lastUsedDirectory;

        // The native FileDialog is used on the Mac, the JFileChooser everywhere else
        static private FileDialog fileDialog;
        static private JFileChooser fileChooser;
        static private File emptyFile;
        static
        {
            // Built against the main window, so the window manager must already have one when this
            // class first loads.
            fileDialog = new FileDialog(WindowManager.getDefault().getMainWindow(), "Save PDF Document", FileDialog.SAVE);
            fileDialog.setFilenameFilter(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".pdf");
                }
            });

            fileChooser = new JFileChooser();            
            fileChooser.setDialogTitle("Save PDF Document");
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);

            // This is the only filter offered, and folders still pass it so the user can browse
            // into them.
            fileChooser.setFileFilter(new FileFilter() {

                @Override
                public boolean accept(File file) 
                {
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(".pdf");
                }

                @Override
                public String getDescription() {
                    return "PDF Files";
                }
            });

            // Empty path used to clear the chooser's selected file.
            emptyFile = new File("");
        }                

        /**
         * Throws ClassCastException unless the object is a PDFDataObject.
         */
        public SaveAsAction(DataObject object) {
            this.m_pdfData = (PDFDataObject)object;  
        }

        @Override
        public void actionPerformed(final ActionEvent e) 
        {
            final File pdfDataFile = new File(m_pdfData.getFilePath());
            final PDFDataObject.PDFSaveAsSupport saveAsSupport;
            // Without this support in the document's lookup there is nothing to save through, so
            // the action only logs and stops.
            saveAsSupport = m_pdfData.getLookup().lookup(PDFDataObject.PDFSaveAsSupport.class);
            if(saveAsSupport== null)
            {
                System.out.println("Error: couldn't find PDFSaveAsSupport for PDF document");
                return;
            }

            String directory;
            String name;
            boolean overrideDirectory = false;
            if(pdfDataFile != null)
            {
                final Boolean doverride = PDFDataObject.SAVE_AS_DIRECTORY_OVERRIDE.get();
                directory = pdfDataFile.getParent();
                // A null override flag counts as false.
                overrideDirectory = doverride != null && doverride;
                if(overrideDirectory)
                {
                    // The first override run of this instance starts in the file system view's
                    // default folder.
                    if(lastUsedDirectory == null)
                    {                        
                        lastUsedDirectory = fileChooser.getFileSystemView().getDefaultDirectory().getAbsolutePath();
                    }
                    directory = lastUsedDirectory;
                }                
                fileDialog.setDirectory(directory);
                fileChooser.setCurrentDirectory(new File(directory));
                
                // With an override the old file name is not proposed; only the folder is preset.
                if(!overrideDirectory)
                {                        
                    fileDialog.setFile(pdfDataFile.getName());
                    fileChooser.setSelectedFile(pdfDataFile);
                }
            }
            else
            {
                if(0 < lastUsedDirectory.length())
                {                        
                    fileDialog.setDirectory(lastUsedDirectory);
                }
                fileDialog.setFile("");
                fileChooser.setSelectedFile(emptyFile);
            }

            File newDirectory;
            if(Utilities.isMac())
            {
                do
                {
                    fileDialog.setVisible(true);
                    // A null file name means the user cancelled or closed the native dialog.
                    if (null == fileDialog.getFile())
                    {
                        return;
                    }

                    name = fileDialog.getFile();
                    // Only a name that had no extension needs its own overwrite check
                    if(!name.toLowerCase().endsWith(".pdf"))
                    {
                        // For example "report" becomes "report.pdf", and the existence check below
                        // uses that final name.
                        name = name + ".pdf";
                        final boolean fileExists;
                        fileExists = new File(fileDialog.getDirectory(), name).canRead();
                        if(fileExists && !replaceFileDialog(name))
                        {
                            // Declining to replace re-opens the dialog rather than ending the
                            // action.
                            continue;
                        }
                    }

                    newDirectory = new File(fileDialog.getDirectory());
                    break;
                }
                while(true);                
            }
            else 
            {
                String chosenName;
                do
                {
                    int returnVal = fileChooser.showSaveDialog(WindowManager.getDefault().getMainWindow());
                    // Keeps the size the user gave the shared chooser for the next time it opens.
                    fileChooser.setPreferredSize(fileChooser.getSize());

                    if(returnVal != JFileChooser.APPROVE_OPTION)
                    {                            
                        return;
                    }

                    chosenName= fileChooser.getSelectedFile().getName();
                    if(!chosenName.toLowerCase().endsWith(".pdf"))
                    {
                        chosenName = chosenName + ".pdf";
                    }
                    final boolean fileExists;
                    // Unlike the Mac path, every chosen name is checked here, because JFileChooser
                    // gives no overwrite prompt of its own.
                    fileExists = new File(fileChooser.getSelectedFile().getParent(),chosenName).canRead();
                    if(fileExists && !replaceFileDialog(chosenName))
                    {
                        continue;
                    }
                    break;
                }
                while(true);
                name = chosenName;
                // The folder comes from the chooser's selection, while the name is the one with
                // .pdf added.
                newDirectory = fileChooser.getSelectedFile().getParentFile();
            }

            if(null != newDirectory && !name.isEmpty()) 
            {
                // Only keep track of this if it's a forced override for Save as, not just a Save... via dialog
                if(overrideDirectory)
                {
                    lastUsedDirectory = newDirectory.getAbsolutePath();
                }
                final File file = newDirectory;
                final String fileName = name;
                // Saving runs on its own thread, so actionPerformed returns without waiting for
                // it; failures are only printed to the console and never shown to the user.
                final Thread docSaveAsThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // FileUtil.createFolder gives the folder as a FileObject and creates
                            // it if it does not exist.
                            saveAsSupport.saveAs(FileUtil.createFolder(file), fileName);
                            
                        } catch (final Exception ex) {
                            System.out.println("Exception trying to PDFSaveAsSupport.saveAs() this file: " + m_pdfData.getFilePath() + " Exception: " + ex.getMessage());
                            ex.printStackTrace();
                        }

                    }
                });

                docSaveAsThread.setPriority(Thread.MAX_PRIORITY);

                docSaveAsThread.start();
            }
        }
        
        /**
         * Returns true only when the user picks Replace; picking Cancel (the default) or closing
         * the dialog (result -1) returns false.
         */
        private boolean replaceFileDialog(final String name) {
            int res = JOptionPane.showOptionDialog(
                    WindowManager.getDefault().getMainWindow(), 
                    '"' + name + "\" already exists. Do you want to replace it?", 
                    "Save PDF Document", 
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.WARNING_MESSAGE, 
                    null, 
                    new String[]{"Cancel", "Replace"}, 
                    "Cancel");
            // 1 is the index of "Replace"
            return res == 1;
        }
}
