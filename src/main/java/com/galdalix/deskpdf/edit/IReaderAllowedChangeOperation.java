package com.galdalix.deskpdf.edit;

/**
 * Wraps one change as a perform() call, named as allowed for a reader.
 */
public interface IReaderAllowedChangeOperation {

    /** perform updating work on a reader */
    public void perform();

}
