/**
 * The PDF editor: PDF files are recognised by extension; the layer registers PDFDataObject for them.
 */
@MIMEResolver.ExtensionRegistration(displayName = "PDF Document", mimeType = "application/pdf", extension = {"pdf", "PDF"})
package com.galdalix.deskpdf.edit;

import org.openide.filesystems.MIMEResolver;
