package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.crypt.StandardSecurityHandler;
import de.intarsys.pdf.crypt.StandardSecurityHandlerR3;
import de.intarsys.pdf.crypt.SystemSecurityHandler;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.locator.FileLocator;

import java.io.File;

/**
 * Writes small test PDFs with jPod: US Letter pages, each with one filled rectangle in its upper
 * left quarter (red on page 1, blue after), optionally RC4-128 encrypted with jPod's
 * StandardSecurityHandler. Run as a program to write files for trying the application by hand:
 * {@code TestPdfs out.pdf pages [userPassword ownerPassword]}.
 */
public final class TestPdfs {

	private TestPdfs() {
	}

	public static File write(File file, int pages, String userPassword, String ownerPassword) throws Exception {
		return write(file, pages, userPassword, ownerPassword, true);
	}

	public static File write(File file, int pages, String userPassword, String ownerPassword, boolean mayPrint) throws Exception {
		PDDocument doc = PDDocument.createNew();
		for (int ii = 0; ii < pages; ii++) {
			PDPage page = (PDPage) PDPage.META.createNew();
			doc.addPageNode(page);
			CSCreator creator = CSCreator.createNew(page);
			if (ii == 0) {
				creator.setNonStrokeColorRGB(1, 0, 0);
			} else {
				creator.setNonStrokeColorRGB(0, 0, 1);
			}
			creator.penRectangle(72, 500, 200, 200);
			creator.pathFillNonZero();
			creator.close();
		}
		if (userPassword != null) {
			SystemSecurityHandler systemSH = SystemSecurityHandler.createNewV2();
			StandardSecurityHandler standardSH = new StandardSecurityHandlerR3();
			systemSH.setSecurityHandler(standardSH);
			doc.cosGetDoc().stGetDoc().setSystemSecurityHandler(systemSH);
			systemSH.setLength(128);
			standardSH.setOwnerPassword(ownerPassword.getBytes());
			standardSH.setUserPassword(userPassword.getBytes());
			if (!mayPrint) {
				standardSH.getPermissionFlags().setMayPrint(false);
			}
			standardSH.apply();
		}
		doc.save(new FileLocator(file), null);
		doc.close();
		return file;
	}

	public static void main(String[] args) throws Exception {
		write(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
	}
}
