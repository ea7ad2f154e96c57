/*
 * Draws a 2-pixel rounded border in the branding's main colour over the panel's normal painting.
 */
package com.talratia.unieq;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JPanel;

public class RoundedRectPanel extends JPanel {
    
	private Color roundedRectColor = null;
	
    public RoundedRectPanel(BrandingManager brandingManager) {
    	roundedRectColor = brandingManager.getMainColor();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D graphics = (Graphics2D) g;
        graphics.setBackground(Color.WHITE);
        graphics.setColor(roundedRectColor);
        Stroke stroke = new BasicStroke(2f);
        graphics.setStroke(stroke);
        // The border is inset by 3 pixels and has 8-pixel arcs, so a 200x100 panel gets a
        // rectangle at (3,3) of size 194x94.
        graphics.drawRoundRect(3, 3, getWidth() - 6, getHeight() - 6, 8, 8);
    }
}
