/*
 * Combo-box UI used by BaseDialog.createComboBox. It outlines the drop-down list with a one-pixel
 * accentColor border and uses a white ColoredArrowButton with accentColor as its dark shadow. The
 * create factory ignores its argument and returns a new instance on every call.
 */
package com.ca.client.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

// Flat combo box UI
class FlatComboBoxUI extends BasicComboBoxUI{
    private FlatComboBoxUI(){
    }

    public static ComboBoxUI create(JComponent c){
        return new FlatComboBoxUI();
    }

    private BasicComboPopup popup;

    protected ComboPopup createPopup(){
        popup=(BasicComboPopup)super.createPopup();
        popup.setBorder(BorderFactory.createLineBorder(BaseDialog.accentColor,1));
        return popup;
    }

    protected JButton createArrowButton(){
        return new ColoredArrowButton(BasicArrowButton.SOUTH,Color.white,Color.white,BaseDialog.accentColor,Color.white);
    }

}
