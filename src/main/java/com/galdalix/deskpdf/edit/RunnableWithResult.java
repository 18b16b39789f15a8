package com.galdalix.deskpdf.edit;

/**
 * Runnable that gives a result.
 * @param <R> Result type.
 */
public interface RunnableWithResult<R> extends Runnable {
    /**
     * Returns the result.
     * @return Result.
     */
    public R getResult();
}
