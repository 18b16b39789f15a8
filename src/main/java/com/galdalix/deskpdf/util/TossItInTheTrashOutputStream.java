/*
 * Output stream that discards every byte written to it but still passes flush and close to the
 * wrapped stream, so the inner stream gets closed without receiving any data.
 */
package com.galdalix.deskpdf.util;

import java.io.IOException;
import java.io.OutputStream;

public class TossItInTheTrashOutputStream extends OutputStream {

	private OutputStream inner;

	public TossItInTheTrashOutputStream(OutputStream inner) {
		this.inner = inner;
	}

	@Override
	public final void write(int b) throws IOException {
	}

	@Override
	public final void write(byte[] b) throws IOException {
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
	}

	@Override
	public final void flush() throws IOException {
		inner.flush();
	}

	@Override
	public final void close() throws IOException {
		inner.close();
	}

}
