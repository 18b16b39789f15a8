package de.intarsys.pdf.pd;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import de.intarsys.pdf.platform.cwt.image.awt.ImageConverterAwt2Pdf;

/**
 * Makes PDF image XObjects from image files (anything ImageIO reads). JPEG files are kept JPEG
 * encoded (DCTDecode).
 */
public class PDImageFactory {

	private PDImageFactory() {
	}

	public static PDImage getPDImage(String path) throws IOException {
		File file = new File(path);
		byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return getPDImage(data, dot < 0 ? null : name.substring(dot + 1));
	}

	/**
	 * @param ext
	 *            the file type (jpg, png, ...); only used to prefer JPEG encoding for JPEG data
	 */
	public static PDImage getPDImage(byte[] data, String ext) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			throw new IOException("unsupported image format");
		}
		if (image.getRaster().getTransferType() != DataBuffer.TYPE_BYTE) {
			// jPod converts byte rasters only (16-bit PNGs are not)
			BufferedImage bytes = new BufferedImage(image.getWidth(), image.getHeight(),
					image.getColorModel().hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
			bytes.createGraphics().drawImage(image, 0, 0, null);
			image = bytes;
		}
		ImageConverterAwt2Pdf converter = new ImageConverterAwt2Pdf(image);
		boolean jpeg = ext != null && (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"));
		converter.setPreferJpeg(jpeg);
		return converter.getPDImage();
	}
}
