package de.intarsys.pdf.pd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSDictionary;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;
import de.intarsys.pdf.cos.COSStream;
import de.intarsys.pdf.filter.Filter;

/**
 * A stamp annotation whose normal appearance is an image: a user image or a predefined "quick
 * stamp" icon.
 */
public class PDGaldalixStampAnnotation extends PDStampAnnotation {

	public static class MetaClass extends PDStampAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDGaldalixStampAnnotation(object);
		}
	}

	/** The name of the predefined stamp icon shown, if any. */
	public static final COSName DK_QuickStamp = COSName.constant("QuickStamp");

	/** The resource name of the image in the appearance form. */
	public static final COSName CN_Image = COSName.constant("Im0");

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDGaldalixStampAnnotation(COSObject object) {
		super(object);
	}

	public PDGaldalixStampAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	/**
	 * Makes the image the normal appearance of the stamp: the image is stretched over the
	 * annotation rectangle. The image comes from data (with its type ext) or, when data is null,
	 * from the file path. /Name is set to name.
	 */
	public static void setAppearanceImage(PDStampAnnotation annot, String name, String path, byte[] data, String ext)
			throws IOException {
		if (data == null) {
			if (path == null) {
				return;
			}
			File file = new File(path);
			data = java.nio.file.Files.readAllBytes(file.toPath());
			if (ext == null) {
				int dot = file.getName().lastIndexOf('.');
				ext = dot < 0 ? null : file.getName().substring(dot + 1);
			}
		}
		PDImage image = PDImageFactory.getPDImage(data, ext);
		CDSRectangle rect = annot.getRectangle();
		float w;
		float h;
		if (rect == null) {
			w = image.getWidth();
			h = image.getHeight();
		} else {
			rect = rect.copy().normalize();
			w = rect.getWidth();
			h = rect.getHeight();
		}
		PDForm form = (PDForm) PDForm.META.createNew();
		form.setBoundingBox(new CDSRectangle(0, 0, w, h));
		form.setResources((PDResources) PDResources.META.createNew());
		CSCreator creator = CSCreator.createNew(form);
		try {
			creator.saveState();
			creator.transform(w, 0, 0, h, 0, 0);
			creator.doXObject(CN_Image, image);
			creator.restoreState();
		} finally {
			creator.close();
		}
		PDGaldalixAppearanceTools.annotSetNormalAppearance(annot, form);
		if (name != null) {
			annot.cosSetField(DK_Name, COSName.create(name));
		}
	}

	/**
	 * Shows the predefined stamp icon name (an image file in stampIconDir, name as given or with
	 * .png / .jpg appended). Null leaves the stamp as it is.
	 */
	public void setQuickStamp(String name, String stampIconDir) throws IOException {
		if (name == null || name.length() == 0) {
			return;
		}
		File file = new File(stampIconDir, name);
		if (!file.isFile()) {
			for (String ext : new String[] { ".png", ".jpg", ".gif" }) {
				File candidate = new File(stampIconDir, name + ext);
				if (candidate.isFile()) {
					file = candidate;
					break;
				}
			}
		}
		setAppearanceImage(this, name, file.getPath(), null, null);
		setFieldString(DK_QuickStamp, name);
	}

	public String getQuickStamp() {
		return getFieldString(DK_QuickStamp, null);
	}

	/** Shows the image file fileName (relative to dir, if dir is given); null is ignored. */
	public void setImage(String fileName, String dir) throws IOException {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		File file = dir == null ? new File(fileName) : new File(dir, fileName);
		setAppearanceImage(this, fileName, file.getPath(), null, null);
		cosRemoveField(DK_QuickStamp);
	}

	/** Shows the image given as file data of type ext (png, jpg, ...). */
	public void setImage(String name, byte[] data, String ext) throws IOException {
		setAppearanceImage(this, name, null, data, ext);
		cosRemoveField(DK_QuickStamp);
	}

	/** The image of the appearance as JPEG file data; null when there is none. */
	public byte[] getImage() {
		PDAppearance appearance = getAppearance();
		PDForm form = appearance == null ? null : appearance.getNormalAppearance(getAppearanceState());
		if (form == null || form.getResources() == null) {
			return null;
		}
		PDXObject xobject = form.getResources().getXObjectResource(CN_Image);
		if (!(xobject instanceof PDImage)) {
			return null;
		}
		PDImage image = (PDImage) xobject;
		try {
			COSStream stream = image.cosGetStream();
			if (stream.getFilterSize() == 1 && stream.hasFilter(Filter.CN_Filter_DCTDecode)) {
				return stream.getEncodedBytes();
			}
			BufferedImage awtImage = toBufferedImage(image);
			if (awtImage == null) {
				return null;
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(awtImage, "jpg", os);
			return os.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** 8 bit gray or RGB image data as a BufferedImage; null for other layouts. */
	protected static BufferedImage toBufferedImage(PDImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		byte[] bytes = image.getBytes();
		if (bytes == null || width <= 0 || height <= 0 || image.getBitsPerComponent() != 8) {
			return null;
		}
		int components = bytes.length / (width * height);
		if (components != 1 && components != 3) {
			return null;
		}
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * width + x) * components;
				int r = bytes[i] & 0xFF;
				int g = components == 3 ? bytes[i + 1] & 0xFF : r;
				int b = components == 3 ? bytes[i + 2] & 0xFF : r;
				result.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		return result;
	}
}
