/*
 * Renders list and combo-box entries in the shared foregroundColor. The selected entry gets
 * highlightColor as its background instead of the default selection color, and all other entries
 * take the list's own background.
 */
package com.ca.client.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

final class HighlightListCellRenderer extends DefaultListCellRenderer{

    public Component getListCellRendererComponent(JList list, Object value, int index,boolean isSelected, boolean cellHasFocus){
        JLabel component=(JLabel)super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
        setForeground(BaseDialog.foregroundColor);
        if(isSelected){
            setBackground(BaseDialog.highlightColor);
        }else{
            setBackground(list.getBackground());
        }
        return component;
    }
}
