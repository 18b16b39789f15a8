package com.galdalix.deskpdf.edit.properties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Dialog that floats on the screen under certain conditions.
 */
public class FloatingPropertiesDialog extends JDialog
{
  /**
  * True while the dialog fields are being updated.
  */
  protected boolean updating;

  /**
  * Dimmed alpha.
  */
  private final static float DIM = 0.3f;
  
  /**
  * Selected alpha.
  */
  private final static float SELECTED = 0.8f;
  
  /**
  * JPanel used for all content.
  */
  private JPanel contentPanel;
  
  /**
  * Creates a new properties dialog.
  * 
  * @param frame The parent frame.
  */
  public FloatingPropertiesDialog(JFrame frame)
  {
    // Setup parent class.
    super(frame);
    super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // Window opacity and shape changes through AWTUtilities are only supported on undecorated
    // windows, so decorations are turned off first.
    super.setUndecorated(true);
    // Starts non-focusable so showing the dialog does not take keyboard focus from the parent
    // frame.
    super.setFocusableWindowState(false);
    getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.NONE); // no frame is drawn even under a LAF that draws its own frames
    super.setLayout(new BorderLayout());
    // A fully transparent background and a non-opaque root pane let the rounded corners painted by
    // the content panel show through.
    super.setBackground(new Color(0, 0, 0, 0));
    super.getRootPane().setOpaque(false);

    // Start out as barely visible.
    setAlpha(DIM);
    
    // Create the content panel.
    contentPanel = new JPanel()
    {
      @Override
      protected final void paintComponent(Graphics g)
      {
        // Paints a horizontal gray gradient, 64 at the left edge to 128 at the right edge per
        // channel, inside a rounded rectangle with 15-pixel arcs.
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        GradientPaint gp = new GradientPaint(0, 0, new Color(64, 64, 64), this.getWidth(), 0, new Color(128, 128, 128));
        g2d.setPaint(gp);
        g2d.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 15, 15);
      }
    };
    super.add(contentPanel, BorderLayout.CENTER);
    contentPanel.setOpaque(true);
    super.add(contentPanel, BorderLayout.CENTER);
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    contentPanel.setLayout(new BorderLayout(2, 2));
    
    // Mouse events.
    this.addMouseListener(new MouseAdapter()
    {
          @Override
      public final void mouseReleased(MouseEvent e)
      {
        startDragPoint = null;
        startLocation = null;
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }

          @Override
      public final void mousePressed(MouseEvent e)
      {
        // Both the screen point and the window location are recorded at press, so dragging works
        // from screen offsets and stays correct while the window moves under the pointer.
        startDragPoint = e.getLocationOnScreen();
        startLocation = getLocation();
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
      }

          @Override
      public final void mouseExited(MouseEvent e)
      {
        // Exit events also fire when the pointer moves onto a child component; only dim when the
        // exit point lies on or beyond the dialog's edges.
        Point pt = e.getPoint();
        if (pt.x <= 0 || pt.y <= 0 || pt.x >= getWidth() || pt.y >= getHeight())
        {
          setAlpha(DIM);
        }
      }

          @Override
      public final void mouseEntered(MouseEvent e)
      {
        setAlpha(SELECTED);
      }
    });
    this.addMouseMotionListener(new MouseMotionListener()
    {
          @Override
      public final void mouseMoved(MouseEvent e)
      {
        Point pt = e.getPoint();
        if (pt.x >= 0 || pt.y >= 0 || pt.x < getWidth() || pt.y < getHeight())
          setAlpha(SELECTED);
      }
      
          @Override
      public final void mouseDragged(MouseEvent e)
      {
        Point pt = e.getLocationOnScreen();
        // A drag that had no press on this window has no start points and is ignored.
        if (startDragPoint == null || startLocation == null || pt == null)
          return;
        // Example: press at (100,100) with the window at (400,300); dragging to (130,90) moves the
        // window to (430,290).
        int xoff = pt.x - startDragPoint.x;
        int yoff = pt.y - startDragPoint.y;
        setLocation(startLocation.x + xoff, startLocation.y + yoff);
      }
    });
    
    // Start up the timer to check for the mouse position periodically. If the mouse is
    // over the dialog box, then the dialog goes solid. Otherwise, it becomes near
    // invisible.
    timer = new Timer(500, null);
    // Polling every 500 ms catches pointer moves that mouse events miss; it stops when the window
    // is hidden, closing or disposed and starts again when it is shown.
    timer.addActionListener(new ActionListener()
    {
          @Override
      public final void actionPerformed(ActionEvent e)
      {
        checkMousePosition();
      }
    });
    timer.start();

    // Get rid of the window border and add rounded corners; failures are ignored.
    try
    {
      getRootPane().setOpaque(false);
      RoundRectangle2D rrect = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 15f, 15f);
      setShape(rrect);
      // The size is still 0 x 0 here, so the shape follows every later resize.
      addComponentListener(new ComponentAdapter()
      {
        @Override
        public final void componentResized(ComponentEvent ce)
        {
          setShape(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 15f, 15f));
        }

        @Override
        public final void componentShown(ComponentEvent ce)
        {
          timer.start();
        }

        @Override
        public final void componentHidden(ComponentEvent ce)
        {
          timer.stop();
        }
      });
    }
    catch (Exception ex)
    {
    }
    
    // If the dialog is closing, stop the timer.
    this.addWindowListener(new WindowAdapter()
    {
          @Override
      public void windowOpened(WindowEvent we) { }

          @Override
      public final void windowClosing(WindowEvent we)
      {
        // Stops the polling timer so it does not keep firing on a closed dialog.
        timer.stop();
      }
    });
  }
  
  /**
  * Keeps the dialog at the selected alpha while set.
  * 
  * @param val true if the forced visibility is on.
  */
  public final void setForceVisible(boolean val)
  {
    // Turning forced visibility off does not dim at once; the next timer tick or mouse exit does.
    this.forceVisible = val;
    if (val)
    {
      setAlpha(SELECTED);
    }
  }
  
  /**
  * Get the content panel. Use this method to add elements to the property dialog.
  */
  public final JPanel getContentPanel()
  {
    return contentPanel;
  }
  
  /**
  * Returns true if the dialog is not at the selected alpha.
  */
  public final boolean isDimmed()
  {
    return currentOpacity != SELECTED;
  }
  
  /**
  * Returns true if the dialog is currently being updated.
  */
  public final boolean isUpdating()
  {
    return updating;
  }
  
  /**
  * Screen point where the current drag started.
  */
  private Point startDragPoint = null;
  
  /**
  * Dialog location when the current drag started.
  */
  private Point startLocation = null;
  
  /**
   * Current opacity.
   */
  private float currentOpacity = 0.0f;
  
  /**
  * Timer used for fading to see when the dialog needs to be fully opaque.
  */
  private Timer timer;

  /**
  * True if the dialog must stay at the selected alpha.
  */
  private boolean forceVisible;
  
  /**
   * Sets the window opacity.
   * @param alpha The new alpha value.
   */
  private void setAlpha(float alpha)
  {
    // Don't dim if we need to stay visible.
    if (alpha == FloatingPropertiesDialog.DIM && forceVisible)
      return;

    // The timer calls this every tick, so unchanged values skip the native opacity call.
    if (alpha == currentOpacity)
      return;
    currentOpacity = alpha;
    if (getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT))
      setOpacity(alpha);
    // Dimming always makes the window non-focusable again, undoing focusability granted for text
    // entry.
    if (currentOpacity == FloatingPropertiesDialog.DIM)
      this.setFocusableWindowState(false);
  }

  /**
   * Checks the mouse position to see if it is within the dialog.
   */
  private void checkMousePosition()
  {
    // Forced visibility overrides the pointer check.
    if (forceVisible)
    {
      setAlpha(SELECTED);
      return;
    }
    PointerInfo pi = MouseInfo.getPointerInfo();
    if (pi == null)
      return;
    Point p = pi.getLocation();
    if (p == null)
      return;
    // Converts to dialog coordinates so the pointer can be tested against a rectangle at the
    // origin with the dialog's size.
    SwingUtilities.convertPointFromScreen(p, this);
    Rectangle rect = new Rectangle(getSize());
    if (rect.contains(p))
      setAlpha(SELECTED);
    else
      setAlpha(DIM);
  }
  
}
