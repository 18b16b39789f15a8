/*
 * Wraps a ThumbnailSelection for drag and drop under a single JVM-local object flavor. The
 * receiver gets the same selection object by reference, not a serialized copy. ThumbnailsList
 * creates this wrapper when a drag starts and reads it back in importData.
 */
package com.galdalix.deskpdf.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;

public class ThumbnailsTransferable implements Transferable 
{
    public static final DataFlavor DATA_FLAVOR;
	/**
	 * A ClassNotFoundException from building the flavor is rethrown as
	 * ExceptionInInitializerError, so the class fails to load rather than leaving a null flavor.
	 */
	static 
    {
    	try {
    		DATA_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;class=" + ThumbnailSelection.class.getName());
		} 
    	catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
    }
    
    private static final DataFlavor[] SUPPORTED_FLAVORS =
    {
    	DATA_FLAVOR
    };
    
    private ThumbnailSelection	selection;
    
    public ThumbnailsTransferable
    (ThumbnailSelection sel)
    {
        selection = sel;
    }

	public final DataFlavor[] getTransferDataFlavors() 
    {
        // Returns a copy, so callers cannot change the shared array.
        return (DataFlavor[])SUPPORTED_FLAVORS.clone();
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor) 
    {
     	return Arrays.asList(SUPPORTED_FLAVORS).contains(flavor);
    }

    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor throws UnsupportedFlavorException.
        if (flavor.equals(DATA_FLAVOR)) {
            return selection;
        } else {
            throw new UnsupportedFlavorException(flavor);
		}
	}
         
}
