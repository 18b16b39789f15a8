/*
 * Draws a start screen with a gray horizontal gradient, a centered welcome image chosen by the
 * application's short name, and a row of three image buttons. Each button swaps to a hover image
 * under the mouse and runs an ActionListener on click. The constructor decides once whether the
 * create-PDF button replaces the request-feature button, loads every image into a map and builds
 * the buttons. paintComponent then places and draws them on each paint. Mouse and focus listeners
 * update the shared pointer location and pressed flag, which HoverImage reads to choose its
 * picture and to decide whether a release should fire.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.activation.model.MID;
import com.galdalix.deskpdf.license.LicenseManager;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.openide.windows.WindowManager;

public class SplashPanel extends JPanel {

  /**
   * Set once in init. The layout branch in paintComponent must match the button set init built,
   * because it looks buttons up by key and a missing key yields null.
   */
  private boolean allowCreatePDF;

  public SplashPanel(final ActionListener openRecent,
                     final ActionListener createPDF,
                     final ActionListener requestFeature,
                     final ActionListener checkUpdates)
  {
    init(openRecent, createPDF, requestFeature, checkUpdates);
  }

  protected @Override void paintComponent(final Graphics g) {
    final Graphics2D g2d = (Graphics2D)g;

    // Horizontal gradient from gray 162 at the left edge to gray 140 at the right edge. It is
    // rebuilt on every paint so it follows the current width.
    final GradientPaint gp = new GradientPaint(
       0f, 0f, new Color(162, 162, 162), getWidth(),       0f, new Color(128+12, 128+12, 128+12));
    g2d.setPaint(gp);
    final Rectangle bounds = getBounds();
    g2d.fill(bounds);

    final BufferedImage splash = images.get("welcome_main_" + ModuleLifecycle.getShortAppName());
    // The >> 1 halves the free space to center the image: a width of 1000 and an image width of
    // 600 give x = 200. The image is then pushed 20 pixels down.
    int x = (bounds.width  - splash.getWidth()) >> 1;
    int y = (bounds.height - splash.getHeight()) >> 1;
    y += 20;
    g2d.drawRenderedImage(splash, AffineTransform.getTranslateInstance(x, y));

    // The button row sits 300 pixels above the image's bottom edge and starts 220 pixels left of
    // the panel's center, with buttons 150 pixels apart. When create-PDF is allowed, open-file
    // gets 15 extra pixels. The small vertical offsets of -6 and +4 align images of different
    // heights.
    y += splash.getHeight() - 300;
    int bx = (bounds.width >> 1) - 220;
    final int step = 150;
    if (allowCreatePDF) {
      hovers.get("create_pdf_file").setLocation(bx, y - 6);
      hovers.get("open_file"      ).setLocation(bx + step + 15, y - 6);
      hovers.get("check_updates"  ).setLocation(bx + (step) * 2, y);
    } else {
      hovers.get("open_file"      ).setLocation(bx, y - 6);
      hovers.get("request_feature").setLocation(bx + step, y + 4);
      hovers.get("check_updates"  ).setLocation(bx + (step) * 2, y);
    }
    // HashMap iteration order does not matter here, because each button's position was already set
    // by its key above.
    for (final HoverImage hi : hovers.values()) {
      hi.draw(g2d);
    }
  }

  /**
   * Keyed by resource base name. A name whose load failed has no entry.
   */
  private Map<String,BufferedImage> images = new HashMap<String,BufferedImage>();

  /**
   * Reads /resources/<name>.png from the classpath. Any failure while reading, including a missing
   * resource, is printed and leaves the map without that key, so later lookups return null.
   */
  private void initImage(final String name) {
    try {
      final InputStream is = this.getClass().getResourceAsStream("/resources/" + name + ".png");
      try {
        final BufferedImage img = ImageIO.read(is);
        images.put(name, img);
      } finally {
        if (is != null) {
          is.close();
        }
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * One clickable image. Hit-testing uses the normal image's size for both states. Its location is
   * only set by the first paint, so until then it is never hit.
   */
  private class HoverImage {
    private BufferedImage normal;
    private BufferedImage hover;
    private ActionListener actionListener;
    private Point location;
    HoverImage(final BufferedImage normal,
               final BufferedImage hover,
               final ActionListener actionListener)
    {
      this.normal = normal;
      this.hover  = hover;
      this.actionListener = actionListener;
    }
    final void setLocation(int x, int y) {
      location = new Point(x, y);
    }
    final void draw(final Graphics2D g2d) {
      final BufferedImage image = isHit() ? hover : normal;
      g2d.drawRenderedImage(image, AffineTransform.getTranslateInstance(location.x, location.y));
    }
    final void execute() {
      if (isHit()) {
        // The listener receives a null event, so it must not read it.
        actionListener.actionPerformed(null);
      }
    }
    private boolean isHit() {
      // While the mouse button is held, no image counts as hit, so the pressed state shows the
      // normal picture.
      if (location != null && mouseLoc != null && !mousePressed) {
        final Rectangle r = new Rectangle(location.x, location.y, normal.getWidth(), normal.getHeight());
        return r.contains(mouseLoc);
      }
      return false;
    }
  }

  private Point mouseLoc;
  private boolean mousePressed;
  private Map<String,HoverImage> hovers = new HashMap<String,HoverImage>();

  private void init(final ActionListener openRecent,
                    final ActionListener createPDF,
                    final ActionListener requestFeature,
                    final ActionListener checkUpdates)
  {
    // Create-PDF is offered only on Windows. When an AppPath preference is stored, it is also
    // offered only if the named executable exists in that folder; without the preference it stays
    // allowed.
    allowCreatePDF = MID.getOS() == MID.OS.WINDOWS;
    if (allowCreatePDF) {
      final String appPath = LicenseManager.getPreferences().get("AppPath");
      if (appPath != null) {
        final File deskAppEXE = new File(new File(appPath), "deskApp.exe");
        if (!deskAppEXE.exists()) {
          allowCreatePDF = false;
        }
      }
    }

    initImage("check_updates");
    initImage("check_updates_hover");
    initImage("open_file");
    initImage("open_file_hover");
    initImage("create_pdf_file");
    initImage("create_pdf_file_hover");
    initImage("request_feature");
    initImage("request_feature_hover");

    // Loaded after the button images. paintComponent reads this same key on every paint.
    initImage("welcome_main_" + ModuleLifecycle.getShortAppName());

    // open file button
    hovers.put("open_file"      , new HoverImage(images.get("open_file"        ), images.get("open_file_hover"        ), openRecent   ));
    if (allowCreatePDF) {
      hovers.put("create_pdf_file", new HoverImage(images.get("create_pdf_file"  ), images.get("create_pdf_file_hover"  ), createPDF    ));
    } else {
      hovers.put("request_feature", new HoverImage(images.get("request_feature"  ), images.get("request_feature_hover"  ), requestFeature));
    }
    hovers.put("check_updates"  , new HoverImage(images.get("check_updates"    ), images.get("check_updates_hover"    ), checkUpdates ));

    // One adapter serves as both mouse and motion listener, so all its handlers share mouseLoc and
    // mousePressed.
    final MouseAdapter mouseAdapter = new MouseAdapter() {
      public final @Override void mousePressed(final MouseEvent e) {
        mousePressed = true;
        repaint();
      }
      public final @Override void mouseReleased(final MouseEvent e) {
        // The flag is cleared before execute runs, because isHit returns false while it is set.
        // The actions run later through invokeLater, after this event finishes dispatching, and
        // each fires only if the pointer is still over it.
        mousePressed = false;
        repaint();
        SwingUtilities.invokeLater(new Runnable() {
          public final @Override void run() {
            for (final HoverImage hi : hovers.values()) {
              hi.execute();
            }
          }
        });
      }
      public final @Override void mouseMoved(final MouseEvent e) {
        mouseLoc = e.getPoint();
        repaint();
      }
    };
    addMouseListener(mouseAdapter);
    addMouseMotionListener(mouseAdapter);
    // When the main window loses focus, the pointer location is cleared so no button stays
    // highlighted.
    WindowManager.getDefault().getMainWindow().addFocusListener(new FocusAdapter() {
      public final @Override void focusLost(final FocusEvent focusEvent) {
        mouseLoc = null;
        repaint();
      }
    });
  }
}
