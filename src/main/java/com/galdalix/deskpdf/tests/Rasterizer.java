/*
 * Renders a range of PDF pages to JPEG files written beside the input, or returns a rendered image
 * to a caller. main parses the options with Commons CLI and passes the work to
 * ThreadManager.runWithTimeLimit as a Runnable. The file-based rasterize installs a password
 * provider, opens the document, derives the output directory and file id, and hands off to the
 * document-based rasterize. That method works out three DPI values per page and calls
 * renderAndSave for each, which draws through renderPage, builds a placeholder image if rendering
 * throws, and saves through write. The static options, cmd, handleErrors and the three formatters
 * are shared across these calls.
 */
package com.galdalix.deskpdf.tests;

import com.galdalix.ThreadManager;
import com.galdalix.bufferedimage.DDBufferedImage;

import de.intarsys.cwt.awt.environment.CwtAwtGraphicsContext;
import de.intarsys.cwt.environment.IGraphicsContext;
import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.CSContent;
import de.intarsys.pdf.crypt.COSSecurityException;
import de.intarsys.pdf.crypt.PasswordProvider;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.platform.cwt.rendering.CSPlatformRenderer;
import de.intarsys.tools.authenticate.IPasswordProvider;
import de.intarsys.tools.locator.FileLocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class Rasterizer
{
    /**
     * When true, a render failure is logged, replaced by a placeholder image and processing goes
     * on; when false, the placeholder is still built but the exception is rethrown before anything
     * is written. Security exceptions are rethrown either way.
     */
    public static boolean handleErrors = true;

    /**
     * Filled once in the static block below; cmd is assigned by main and read later inside the
     * Runnable, so parsing must finish before that runs.
     */
    private static Options options = null;
    private static CommandLine cmd = null;

    /**
     * Option keys, used both to declare the options and to look up their values.
     */
    private static final String PDF_IN = "pdfIn";
    private static final String FIRST_PAGE = "f";
    private static final String LAST_PAGE = "l";
    private static final String WIDTH = "w";
    private static final String HEIGHT = "h";
    private static final String THUMB_SIZE = "t";
    private static final String USER_PASSWORD = "userPassword";
    private static final String OWNER_PASSWORD = "ownerPassword";
    private static final String ROTATION = "r";
    private static final String EXACT = "exact";
    private static final String RENDER_FAILED_IMAGE = "badImage";

    static {

        // The boolean argument marks whether an option takes a value, so exact is a bare flag
        // while every other option expects one.
        options = new Options();
        options.addOption(PDF_IN, true, "Input pdf file");
        options.addOption(FIRST_PAGE, true, "First page");
        options.addOption(LAST_PAGE, true, "Last page");
        options.addOption(WIDTH, true, "Screen width");
        options.addOption(HEIGHT, true, "Screen height");
        options.addOption(ROTATION, true, "Rotation (0/90/180/270)");
        options.addOption(EXACT, false, "Use exact size");
        options.addOption(THUMB_SIZE, true, "Thumb size");
        options.addOption(USER_PASSWORD, true, "User password");
        options.addOption(OWNER_PASSWORD, true, "Owner password");
        options.addOption(RENDER_FAILED_IMAGE, true, "Render Failed Image");
    }

    /**
     * Used only by write to build file names: dpi 120 becomes "120.00", page 7 becomes "000007"
     * and rotation 90 becomes "090", so names sort by page and rotation.
     */
    private static NumberFormat dpiFormatter = new DecimalFormat("##.00");
    private static NumberFormat pageNumberFormatter = new DecimalFormat("000000");
    private static NumberFormat rotationFormatter = new DecimalFormat("000");

    public static void main(String[] args) throws Exception
    {
        CommandLineParser parser = new PosixParser();
        try {
            // On a parse error the stack trace is printed and the process exits with status 1
            // before any rendering is attempted.
            cmd = parser.parse(options, args);
        }
        catch (ParseException e) {
            System.err.println("Error parsing arguments");
            e.printStackTrace();
            System.exit(1);
        }

        try {
            // The Runnable is handed over with a limit of 300000 ms; a TimeoutException from this
            // call is reported and exits with status 1, while any other Throwable is only printed.
            ThreadManager.runWithTimeLimit(new Runnable() {
                @Override
                public void run()
                {
                    // Input file, first page, last page, width and height are all required; if any
                    // is missing the usage text is printed and printUsage exits with status 1.
                    if (cmd.hasOption(PDF_IN) &&
                        cmd.hasOption(FIRST_PAGE) && cmd.hasOption(LAST_PAGE) &&
                        cmd.hasOption(WIDTH) && cmd.hasOption(HEIGHT))
                    {
                        try {
                            String pdfIn = cmd.getOptionValue(PDF_IN);
                            String renderFailedImageString = cmd.getOptionValue(RENDER_FAILED_IMAGE);
                            int firstPage = Integer.parseInt(cmd.getOptionValue(FIRST_PAGE));
                            int lastPage = Integer.parseInt(cmd.getOptionValue(LAST_PAGE));
                            int width = Integer.parseInt(cmd.getOptionValue(WIDTH));
                            int height = Integer.parseInt(cmd.getOptionValue(HEIGHT));
                            // Optional values fall back to a thumbnail height of 200 and an extra
                            // rotation of 0; a non-numeric value throws NumberFormatException,
                            // which the generic catch below reports.
                            int thumbSize = Integer.parseInt(cmd.getOptionValue(THUMB_SIZE, "200"));
                            int rotation = Integer.parseInt(cmd.getOptionValue(ROTATION, "0"));
                            boolean isExact = cmd.hasOption(EXACT);
                            // The owner password defaults to null and the user password to "", so
                            // setupPasswords falls back to the user password when no owner
                            // password is given.
                            String ownerPassword = cmd.getOptionValue(OWNER_PASSWORD, null);
                            String userPassword = cmd.getOptionValue(USER_PASSWORD, "");
                            Rasterizer.rasterize(pdfIn, firstPage, lastPage, width, height, thumbSize,
                                    rotation, isExact, renderFailedImageString,
                                    ownerPassword, userPassword);
                        }
                        catch (IOException e) {
                            // A security failure wrapped in an IOException is reported by its
                            // message alone, without a stack trace.
                            Throwable cause = e.getCause();
                            if (cause instanceof COSSecurityException) {
                                System.err.println("Rasterizer error: " + Arrays.toString(args));
                                System.err.println(cause.getMessage());
                            }
                            else {
                                printError(args, e);
                            }
                        }
                        catch (Exception e) {
                            printError(args, e);
                        }
                        // Printed even when one of the catches above has reported an error.
                        System.out.println("Rasterizer: done");
                    }
                    else {
                        printUsage();
                    }
                }
            }, 300000L);  // wait at most 5 minutes
        } catch (TimeoutException e) {
            printError(args, e);
            System.exit(1);
        } catch (Throwable e) {
            printError(args, e);
        }
    }

    private static void printError(String[] args, Throwable e) {
        System.err.println("Rasterizer error: " + Arrays.toString(args));
        e.printStackTrace();
    }

    private static void printUsage()
    {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("java -cp \"ENTRIES\" com.galdalix.deskpdf.tests.Rasterizer ", options);
        System.exit(1);
    }

    /**
     * The owner password takes precedence: with owner "a" and user "b" the provider returns "a".
     * If both are null, no provider is installed and whatever was set before stays in place.
     */
    private static void setupPasswords(String ownerPassword, String userPassword) {
        String passwordToUse = userPassword;
        if (ownerPassword != null) {
            passwordToUse = ownerPassword;
        }

        if (passwordToUse != null) {
            final String finalPasswordToUse = passwordToUse;
            PasswordProvider.set(new IPasswordProvider() {
                @Override
                public char[] getPassword() {
                    return finalPasswordToUse.toCharArray();
                }
            });
        }
    }


    /**
     * Opens the document without closing it, so the caller owns it and must close it.
     */
    public static PDDocument loadPDF(String pdfPath, String ownerPassword, String userPassword) throws Exception{
        setupPasswords(ownerPassword, userPassword);

        PDDocument document =  PDDocument.createFromLocator(new FileLocator(pdfPath));

        return document;
    }



    /**
     * Opens the file, saves its pages beside it with API set to false, and closes the document in
     * the finally block even when rendering throws.
     */
    public static void rasterize(String inputPdf, int firstPage, int lastPage,
            int screenWidth, int screenHeight,
            int thumbHeight,
            int extraRotation, boolean outputExactSize,
            String renderFailedImageString,
            String ownerPassword, String userPassword) throws Exception {
        setupPasswords(ownerPassword, userPassword);
        PDDocument document = PDDocument.createFromLocator(new FileLocator(inputPdf));
        try {


        // cacheDir and fileId are for saving the rendered pages
        File inputPdfFile = new File(inputPdf);
        // Output images go into the same directory as the input PDF.
        String cacheDir = inputPdfFile.getParentFile().getPath();

        // filename without the .pdf
        String inputPdfName = inputPdfFile.getName();
        // Drops the last four characters as the extension, so "report.pdf" gives the file id
        // "report".
        String fileId = inputPdfName.substring(0, inputPdfName.length()-4);

        rasterize(document, firstPage, lastPage, screenWidth, screenHeight, thumbHeight, extraRotation, 
        		outputExactSize, renderFailedImageString, ownerPassword, userPassword,
        		cacheDir, fileId, false);
        }
        finally {
            document.close();
        }
    }



    /**
     * Loops over the requested pages and either writes up to three sizes per page or, when API is
     * true, only renders the large size and returns it.
     */
    public static Object rasterize(PDDocument document, int firstPage, int lastPage,
            int screenWidth, int screenHeight,
            int thumbHeight,
            int extraRotation, boolean outputExactSize,
            String renderFailedImageString,
            String ownerPassword, String userPassword, String cacheDir, final String fileId, Boolean API) throws Exception
    {
        setupPasswords(ownerPassword, userPassword);
        Object pimage = null;
        // Normalize extraRotation to be positive and less than 360
        while (extraRotation < 0) {
            // Brings the extra rotation into 0..359, so -90 becomes 270 and 450 becomes 90.
            extraRotation += 360;
        }
        extraRotation %= 360;

        // Render each requested page
        int endPage = Math.min(lastPage, document.getPageTree().getCount());

        // Page numbers are 1-based and the end is clamped to the page count; if firstPage is past
        // the end nothing is rendered and null is returned.
        for (int pageNumber = firstPage; pageNumber <= endPage; pageNumber++)
        {
            PDPage page = document.getPageTree().getPageAt(pageNumber-1);
            CDSRectangle cropBox = page.getCropBox();

            // Take into account that the page may have a rotation,
            // so account for it.
            // A page at 0 or 180 degrees will have it's width as
            // crop box width and it's height as crop box height.
            // A page at 90 or 270 degrees will have it's width as
            // crop box height and it's height as crop box width.
            double rawWidth = page.getRotate() % 180 == 90 ? cropBox.getHeight() : cropBox.getWidth();
            // A page whose own rotation is 90 or 270 swaps the crop box sides, so a 612x792 box
            // rotated 90 is treated as 792 wide and 612 tall.
            double rawHeight = page.getRotate() % 180 == 90 ? cropBox.getWidth() : cropBox.getHeight();

            // Compute DPI needed such that the page covers
            // screenWidth x screenHeight in both dimensions
            int largeDpi = (int) Math.round(Math.max(72 * screenWidth / rawWidth, 72 * screenHeight / rawHeight));

            // Compute DPI needed such that at least one dimension of the page will exactly
            // fit within screenWidth x screenHeight
            int mediumDpi = (int) Math.round(Math.min(72 * screenWidth / rawWidth, 72 * screenHeight / rawHeight));

            // Compute DPI needed for thumbnails
            int smallDpi = (int) Math.round(72 * thumbHeight / rawHeight);

            // For a 612x792 page on a 1024x768 screen, width needs 72*1024/612 = 120.5 and height
            // needs 72*768/792 = 69.8 DPI, so large is 120, medium is 70, and a thumbnail height
            // of 200 gives 72*200/792 = 18.2, so small is 18.
            if (API)
        	{
            	// pimage is overwritten on each pass, so after several pages the image of the last
            	// page is returned; nothing is written to disk in this mode.
            	pimage = renderAndSave(page, extraRotation, largeDpi, pageNumber,
                    cacheDir, fileId, renderFailedImageString, true);
        	}
            else
            {
            	// The largest one needed is always the first one
            	renderAndSave(page, extraRotation, largeDpi, pageNumber,
            		cacheDir, fileId, renderFailedImageString, false);

            	// In exact mode only the large rendering is saved; otherwise the medium and
            	// thumbnail renderings follow, each to its own file name through its DPI.
            	if(!outputExactSize){
            		// Render the medium and thumbnail sizes as well
            		renderAndSave(page, extraRotation, mediumDpi, pageNumber,
            			cacheDir, fileId, renderFailedImageString,false);

            		renderAndSave(page, extraRotation, smallDpi, pageNumber,
                		cacheDir, fileId, renderFailedImageString, false);
            	}
            }
        }
        return pimage;
    }


    /**
     * Renders one page at one DPI, substitutes a placeholder if rendering throws, and writes a
     * JPEG unless API is true; it returns the image either way.
     */
    private static Object renderAndSave(PDPage page, int extraRotation, int dpi,
            int pageNumber, String cacheDir, String fileId,
            String renderFailedImageString, Boolean API) throws Exception {
        // Render the page to an image
        long starttime = System.currentTimeMillis();
        Object pageImage = null;
        try {
            pageImage = renderPage(page, extraRotation, dpi, "AWT");
        }
        catch (Exception e) {
            // Security failures are rethrown before any placeholder is made, whatever handleErrors
            // says.
            Throwable cause = e.getCause();
            if (cause instanceof COSSecurityException) {
                throw e;
            }
            else if (handleErrors) {
                System.err.println("Rasterizer error: fileId = " + fileId);
                e.printStackTrace();
            }

            // The text placeholder is used when no failure image path was given or when called in
            // API mode; otherwise the failure image is scaled onto a gray page of the real size.
            if (renderFailedImageString == null || API)
            {
                // Make a blank white image and write "Render Failed" in black text in the center
                int pageWidth  = (int) (8.5*dpi);
                // Letter-size inches times DPI, whatever the real page size is: at 100 DPI the
                // image is 850x1100.
                int pageHeight = (int) (11*dpi);
                pageImage = new DDBufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_BYTE_GRAY);
                BufferedImage typedPageImage = (BufferedImage)pageImage;
                Graphics g = typedPageImage.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, pageWidth, pageHeight);

                // The font size is a tenth of the image width, 85 points at 100 DPI.
                g.setFont(new Font("Monospaced", Font.BOLD, pageWidth/10));

                FontMetrics fm = g.getFontMetrics();
                String msg = "Render Failed";
                int msg_width = fm.stringWidth(msg);
                int ascent = fm.getMaxAscent();
                int descent = fm.getMaxDescent();

                int msg_x = pageWidth/2  - msg_width/2;
                // x centres the text horizontally; the baseline is moved by half of ascent minus
                // descent so the glyphs sit around the vertical centre.
                int msg_y = pageHeight/2 - descent/2 + ascent/2;

                g.setColor(Color.BLACK);
                g.drawString(msg, msg_x, msg_y);
            }
            else
            {
                // Make a gray image and draw the render failed image on it
                Rectangle2D cropBox = page.getCropBox().toNormalizedRectangle();

                // NOTE: This code is also in renderPage()
                // Combine the extra rotation with the page rotation and negate it
                int rotation = extraRotation;
                // Same combination as in renderPage: extra 90 with page 0 gives -90, which the
                // loop below turns into 270; extra 90 with page 90 gives -180, which becomes 180.
                rotation += page.getRotate();
                rotation *= -1;
                // The result above could be negative (i.e., -90), so if so, add 360
                while (rotation < 0) {
                    rotation += 360;
                }
                // Make sure the result lies between 0 and 360
                rotation %= 360;

                double rawWidth = rotation % 180 == 90 ? cropBox.getHeight() : cropBox.getWidth();
                double rawHeight = rotation % 180 == 90 ? cropBox.getWidth() : cropBox.getHeight();
                // Crop box points converted to pixels at this DPI, so 612 points at 150 DPI give
                // 1275 pixels.
                int pageWidth = (int) ((float) rawWidth / 72 * dpi);
                int pageHeight = (int) ((float) rawHeight / 72 * dpi);
                pageImage = new DDBufferedImage(pageWidth, pageHeight,
                        BufferedImage.TYPE_INT_RGB);

                BufferedImage typedPageImage = (BufferedImage)pageImage;
                Graphics g = typedPageImage.getGraphics();
                g.setColor(Color.GRAY);
                g.fillRect(0, 0, pageWidth, pageHeight);


                BufferedImage renderFailedImage = ImageIO.read(new File(renderFailedImageString));
                int imageWidth = renderFailedImage.getWidth();
                int imageHeight = renderFailedImage.getHeight();
                float widthScale = (float) pageWidth / imageWidth;
                float heightScale = (float) pageHeight / imageHeight;
                // Using the smaller scale keeps the whole failure image inside the page: on a
                // 1275x1650 page a 500x500 image scales by min(2.55, 3.3) = 2.55, is drawn
                // 1275x1275 and is offset 187 pixels down to centre it.
                float scale = Math.min(widthScale, heightScale);
                g.drawImage(renderFailedImage,
                        (int) ((pageWidth - scale * imageWidth) / 2),
                        (int) ((pageHeight - scale * imageHeight) / 2),
                        (int) (scale * imageWidth),
                        (int) (scale * imageHeight),
                        null);
            }

            // The placeholder has been built but is dropped here, and write below is skipped.
            if (!handleErrors)
            {
                throw e;
            }
        }
        // Elapsed time is printed even when a placeholder replaced the rendering.
        System.out.println("Rasterizer: end renderPage " + (System.currentTimeMillis()-starttime));

        if(!API)
        	write(pageImage, cacheDir + File.separator + fileId,
        		Math.round(dpi), pageNumber, extraRotation);

        return pageImage;
    }

    /**
     * Renders a page using currently only AWT. Image is returned.
     */
    protected static Object renderPage(PDPage page, int rotation, float dpi, String mode)
    {
        // Normalized so min and max coordinates are ordered whatever the corner order of the
        // stored box.
        Rectangle2D cropBox = page.getCropBox().toNormalizedRectangle();
        IGraphicsContext graphics = null;

        // NOTE: This code is also in the catch of renderAndSave()
        // Combine the extra rotation with the page rotation and negate it
        rotation += page.getRotate();
        // The extra rotation and the page's own rotation are summed and negated, then brought into
        // 0..359 so only the four right-angle cases below need handling.
        rotation *= -1;
        // The result above could be negative (i.e., -90), so if so, add 360
        while (rotation < 0) {
            rotation += 360;
        }
        // Make sure the result lies between 0 and 360
        rotation %= 360;

        double rawWidth = rotation % 180 == 90 ? cropBox.getHeight() : cropBox.getWidth();
        double rawHeight = rotation % 180 == 90 ? cropBox.getWidth() : cropBox.getHeight();
        int rotatedScaledWidth = (int) ((float) rawWidth / 72 * dpi);
        // At 144 DPI a 612x792 crop box gives a 1224x1584 image; at 90 or 270 the sides swap to
        // 1584x1224.
        int rotatedScaledHeight = (int) ((float) rawHeight / 72 * dpi);

        try
        {
            Object image = null;

            BufferedImage awtImage = new DDBufferedImage(rotatedScaledWidth, rotatedScaledHeight,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) awtImage.getGraphics();
            // The Graphics2D is wrapped so the PDF renderer can draw into the AWT image; the
            // wrapper is disposed in the finally block.
            graphics = new CwtAwtGraphicsContext(g2);
            image = awtImage;

            // Configure for the appropriate dpi and rotation
            AffineTransform transform = graphics.getTransform();

            // Flip the Y-axis and scale up to the image size
            transform.scale(dpi / 72, -dpi / 72);

            // Translate so that 0,0 is the upper-left corner
            transform.translate(-cropBox.getMinX(), -cropBox.getMaxY());

            // Handle rotation
            // All degree cases have been normalized between 0 and 360, so that is the
            // only case required here.
            if (rotation == 90)
            {
                // Rotating about the crop box's top-left corner moves the page out of the image
                // area, and the translate by the box width brings it back into view.
                transform.concatenate(AffineTransform.getRotateInstance(Math.toRadians(rotation),
                    cropBox.getMinX(),
                    cropBox.getMaxY()));
                transform.translate(-cropBox.getWidth(), 0);
            }
            else if (rotation == 180)
            {
                // A half turn about the crop box centre keeps the page on the same area, so no
                // extra translate is needed.
                transform.concatenate(AffineTransform.getRotateInstance(Math.toRadians(rotation),
                    cropBox.getMinX() + cropBox.getWidth()/2,
                    cropBox.getMaxY() - cropBox.getHeight()/2));
            }
            else if (rotation == 270)
            {
                transform.concatenate(AffineTransform.getRotateInstance(Math.toRadians(rotation),
                    cropBox.getMinX(),
                    cropBox.getMaxY()));
                // As in the 90 case, the rotation is about the top-left corner and the translate
                // by the box height moves the page back into the image.
                transform.translate(0, cropBox.getHeight());
            }

            // Transfer the above settings to the graphics context
            graphics.setTransform(transform);

            // Fill the page background with white, then render the content
            graphics.setBackgroundColor(Color.WHITE);
            // Painting the crop box white first means any area the content leaves untouched shows
            // as white paper instead of the image's initial pixels.
            graphics.fill(cropBox);

            CSContent content = page.getContentStream();
            // A page without a content stream comes out as a blank white image.
            if (content != null)
            {
                CSPlatformRenderer renderer = new CSPlatformRenderer(null, graphics);
                renderer.process(content, page.getResources());
            }

            return image;
        }
        finally
        {
            if (graphics != null)
            {
                // Runs even when rendering throws, and the exception still reaches renderAndSave.
                graphics.dispose();
            }
        }
    }

    /**
     * Write the page to an image file
     * @param pageImage
     * @param outputBasePath - this is the path without the extra details needed (such as .pdf)
     * @throws IOException
     */
    private static void write(Object pageImage, String outputBasePath, int dpi, int pageNumber, int rotation) throws IOException
    {
        // With base "/docs/report", DPI 120, page 3 and rotation 90 this gives
        // "/docs/reportx120.00-000003r090.jpg.writing".
        File tempFile = new File(outputBasePath + "x" + dpiFormatter.format(dpi) + "-" + pageNumberFormatter.format(pageNumber) + "r" + rotationFormatter.format(rotation) + ".jpg.writing");
        String tempFilePath = tempFile.getPath();
        // Removing the eight characters of ".writing" gives the final ".jpg" name.
        File finalFile = new File(tempFilePath.substring(0, tempFilePath.length()-8));
        // The image is written under the temporary name first, so a reader never sees a
        // half-written file under the final name.
        DDBufferedImage.write((BufferedImage)pageImage, "jpg", tempFile);
        if (finalFile.exists()) {
            // Any old file is deleted before the rename, because File.renameTo may fail when the
            // target already exists, depending on the platform.
            finalFile.delete();
        }
        tempFile.renameTo(finalFile);  // Rename to the final name once the write has finished
    }


}
