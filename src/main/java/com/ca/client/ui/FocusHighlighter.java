/*
 * Focus listener that can select a text component's whole text on focus and clear it on blur, and
 * can swap the accent border and the plain line border on the component, on its container, or on
 * both. The three constructor flags pick which of these run, and they are read on every focus
 * event.
 */
package com.ca.client.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class FocusHighlighter extends FocusAdapter {
    boolean selectAll, highlight, highlightParent;

    public FocusHighlighter(boolean selectAllText, boolean highlightCurrent, boolean highlightContainer) {
        selectAll = selectAllText;
        highlight = highlightCurrent;
        highlightParent = highlightContainer;
    }

    protected void setBorderOf(JComponent cmp, Border border) {
        // The parent is null for a component with no container, so that case is skipped.
        if (cmp != null) {
            cmp.setBorder(border);
        }

    }

    /**
     * Only valid for text components: the cast fails for anything else, so selectAll must stay
     * false when this listener is on other components.
     */
    protected void selectAllText(FocusEvent e) {
        JTextComponent cmp = (JTextComponent) e.getComponent();
        cmp.select(0, cmp.getText().length());
    }

    protected void clearSelection(FocusEvent e) {
        JTextComponent cmp = (JTextComponent) e.getComponent();
        cmp.select(0, 0);
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (selectAll) {
            selectAllText(e);
        }
        if (highlight) {
            setBorderOf((JComponent) e.getComponent(), BaseDialog.accentBorder);
        }
        if (highlightParent) {
            setBorderOf((JComponent) e.getComponent().getParent(), BaseDialog.accentBorder);
        }

    }

    @Override
    public void focusLost(FocusEvent e) {
        if (selectAll) {
            clearSelection(e);
        }
        if (highlight) {
            setBorderOf((JComponent) e.getComponent(), BaseDialog.lineBorder);
        }
        if (highlightParent) {
            setBorderOf((JComponent) e.getComponent().getParent(), BaseDialog.lineBorder);
        }
    }
}
