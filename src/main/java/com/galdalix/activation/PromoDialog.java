/*
 * Builds the dialog content from the promotion, then, when the display time is positive, blocks
 * closing until a one-shot Swing timer fires. A go button, shown only when there is button text
 * and a URL base, opens the promotions page in the desktop browser and closes the dialog. The page
 * URL is the base plus the URL-encoded promotion id and partner id.
 */
package com.galdalix.activation;

import com.galdalix.activation.model.Promotion;
import com.galdalix.activation.model.Promotions;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.swingapp.widget.TitleAreaDialog;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Modal dialog showing one promotion: its header, its HTML sub-header, its image from the promo
 * zip and a button that opens the promotions page for it. Close is enabled after the promotion's
 * display time (seconds).
 */
public class PromoDialog extends TitleAreaDialog {

  private final AppPreferences prefs;
  private final Promotions promotions;
  private final Promotion promotion;
  private final String partnerId;
  private JButton closeButton;

  /**
   * closeButton is assigned only in createDialogArea, so the code below relies on create having
   * built the dialog area first.
   */
  public PromoDialog(JFrame parent, AppPreferences prefs, Promotions promotions, Promotion promotion, String partnerId) {
    super(parent, "deskpdf:promotion");
    this.prefs = prefs;
    this.promotions = promotions;
    this.promotion = promotion;
    this.partnerId = partnerId;
    create(promotion.getHeader() == null ? "" : promotion.getHeader());
    pack();
    setLocationRelativeTo(null);

    // Display time is in seconds; for example 5 gives a 5000 ms timer, during which both the
    // window close and the Close button do nothing.
    int displayTime = promotion.getDisplayTime();
    if (displayTime > 0) {
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      closeButton.setEnabled(false);
      Timer timer = new Timer(displayTime * 1000, new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          closeButton.setEnabled(true);
          setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }
      });
      // One-shot: after firing once, the dialog stays closable.
      timer.setRepeats(false);
      timer.start();
    } else {
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }
  }

  protected final void createDialogArea(JPanel parent) {
    if (promotion.getHeader() != null) {
      parent.add(new JLabel("<html><body><h2>" + promotion.getHeader() + "</h2></body></html>"));
    }
    if (promotion.getSubHeader() != null) {
      JLabel sub = new JLabel("<html><body><div width=450>" + promotion.getSubHeader() + "</div></body></html>");
      parent.add(sub);
    }
    byte[] image = promotion.getImageData(prefs);
    if (image != null) {
      parent.add(new JLabel(new ImageIcon(image)));
    }

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
    parent.add(buttons);
    String buttonText = promotion.getButtonText();
    // Without button text or a URL base, no go button is shown and Close is the only button.
    if (buttonText != null && !buttonText.trim().isEmpty() && promotions.getURLBase() != null) {
      JButton go = createButton(buttons, buttonText);
      go.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          launch(getPromotionURL());
          dispose();
        }
      });
      // Enter activates the go button instead of Close.
      getRootPane().setDefaultButton(go);
    }
    closeButton = createButton(buttons, "&Close");
    closeButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    setMinimumSize(new Dimension(400, 200));
  }

  /**
   * The separator depends on whether the base already has a query: base "b?x=1" with id 7 and a
   * null partner gives "b?x=1&id=7&pid=". A null id or partner id is sent as an empty value.
   */
  private String getPromotionURL() {
    String base = promotions.getURLBase();
    try {
      return base + (base.contains("?") ? "&" : "?")
          + "id=" + URLEncoder.encode(promotion.getID() == null ? "" : promotion.getID(), "UTF-8")
          + "&pid=" + URLEncoder.encode(partnerId == null ? "" : partnerId, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this fallback to the bare base is not expected
      // to run.
      return base;
    }
  }

  /**
   * Without browse support the method returns quietly, and the go handler still disposes the
   * dialog.
   */
  private void launch(String uri) {
    if (uri == null || !Desktop.isDesktopSupported()
        || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      return;
    }
    try {
      Desktop.getDesktop().browse(URI.create(uri));
    } catch (Exception e) {
    }
  }
}
