/*
 * Paints a combo-box arrow with no border. It fills all but a one-pixel edge with the background
 * color and draws a centered triangle, shifted one pixel down and right while pressed. When either
 * side is under 5 pixels, only the fill is drawn.
 */
package com.ca.client.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicArrowButton;

class ColoredArrowButton extends BasicArrowButton{
    public ColoredArrowButton(int direction,Color background,Color shadow,Color darkShadow,Color highlight){
        super(direction,background,shadow,darkShadow,highlight);
    }

    @Override
    public void paint(Graphics g){
        int w=getSize().width;
        int h=getSize().height;
        Color saveColor=g.getColor();
        boolean isPressed=getModel().isPressed();
        boolean isEnabled=isEnabled();

        g.setColor(getBackground());
        g.fillRect(1,1,w-2,h-2);

        // If there's no room to draw arrow, bail
        if(h < 5 || w < 5){
            g.setColor(saveColor);
            return;
        }

        if(isPressed){
            g.translate(1,1);
        }

        // The triangle is a third of the smaller inner side and never under 2 pixels; a 20x16
        // button gives max(min(4,5),2) = 4.
        int size=Math.max(Math.min((h-4)/3,(w-4)/3),2);
        // Draw the arrow
        paintTriangle(g,(w-size)/2,(h-size)/2,size,direction,isEnabled);

// Reset the Graphics back to it's original settings

        if(isPressed){
            g.translate(-1,-1);
        }
        g.setColor(saveColor);
    }

}
