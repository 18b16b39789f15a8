/*
 * Strategy that paints a page scene's glass pane onto the given graphics.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Graphics2D;

public interface IPageSceneGlassPanePaintStrategy {

    public void paintComponent(Graphics2D g0);

}
