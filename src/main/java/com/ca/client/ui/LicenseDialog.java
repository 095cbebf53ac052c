/*
 * Shows license HTML in a read-only, scrolling text pane with agree and do-not-agree buttons. The
 * button listeners set accepted and hide the dialog, so callers read isAccepted once the dialog is
 * hidden. Before display, prepareHtml removes one fixed meta tag and enlarges every point font
 * size by 4.
 */
package com.ca.client.ui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * The LicenseDialog class. Displays client current license agreement.  
 *
 */
public class LicenseDialog extends BaseDialog {
	/**
	 * Matched as an exact literal, so only this spelling of the tag is removed.
	 */
	private final static String META_TAG = 
		"<meta http-equiv=Content-Type " +
		"content=\"text/html; charset=windows-1252\">";
        
        private static Dimension DIALOG_SIZE = new Dimension(680, 475);
        
        private static int FONT_SIZE_INCREASE = 4;
        
        private final String licenseText;
        
        /**
         * Stays false until Agree is pressed. Decline and Escape both set it back to false.
         */
        boolean accepted = false;

    /**
     * Constructor.
     * 
     * @param owner Owner window for the License Dialog.
     * @param licenseText License text in HTML.
     */
    public LicenseDialog(Window owner, String licenseText) {
        super(
            owner, Dialog.ModalityType.APPLICATION_MODAL, DIALOG_SIZE
        );
        this.licenseText = licenseText;
        setTitle(Messages.getInstance().
            getMessage("LICENSE_WINDOW_TITLE")
        );
        
        initDialog(
            null, new String[] {
                Messages.getInstance().
                    getMessage("AGREE_BUTTON_TEXT"), Messages.getInstance().
                        getMessage("DO_NOT_AGREE_BUTTON_TEXT")
            }
        );
    }

    /**
     * Initializes dialog buttons action listeners.
     */
    @Override
    protected void initComponents() {
        super.initComponents();
        
        JButton declineButton = buttons.get(
        	Messages.getInstance().getMessage("DO_NOT_AGREE_BUTTON_TEXT")
        );
        
        
        DeclineListener declineListener = new DeclineListener(this);
        declineButton.addActionListener(declineListener);
        
        // Escape is bound to decline, so dismissing by keyboard counts as not agreeing.
        declineButton.registerKeyboardAction(declineListener, 
            KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0, false
            ), 
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        
        
        JButton acceptButton = buttons.get(
            	Messages.getInstance().getMessage("AGREE_BUTTON_TEXT")
            );        
        acceptButton.addActionListener(new AgreeListener(this));                
        // Enter triggers Agree as the default button.
        getRootPane().setDefaultButton(acceptButton);        
    }
    
    /**
     * Creates dialog body component.
     * 
     * @return Body component.
     */
	@Override
    protected JComponent createBody() {
        HTMLEditorKit editorKit = new HTMLEditorKit();
        StyleSheet styleSheet = editorKit.getStyleSheet();
        // Zero paragraph margins keep the license text compact.
        styleSheet.addRule("p {margin:0px;}");
        Document document = editorKit.createDefaultDocument();
 
        JTextPane textPane = new JTextPane();
        textPane.setOpaque(false);
        textPane.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        textPane.setEditable(false);
        textPane.setEditorKit(editorKit);
        textPane.setDocument(document);
        textPane.setPreferredSize(DIALOG_SIZE);
        textPane.setText(prepareHtml(licenseText));

        JScrollPane pane = new JScrollPane(textPane);
        pane.getViewport().setOpaque(false);
        pane.setOpaque(false);
        pane.setBorder(BorderFactory.createEmptyBorder());
 
        return pane;
    }
    
    public boolean isAccepted() {
		return accepted;
	}
    
    private static String prepareHtml(String htmlText) {
    	// Null, empty or whitespace-only text yields an empty pane.
    	if (htmlText == null || htmlText.trim().isEmpty()) {
    		return "";
    	}
    	int metaTagPos = 
    			htmlText.indexOf(
    					META_TAG
    				);
    	// Only the first occurrence of the tag is cut out.
    	if (metaTagPos != -1) {
    		htmlText =
    			htmlText.substring(
    				0, metaTagPos
    			)
    			+ 
    			htmlText.substring(
    				metaTagPos + META_TAG.length()
    			);
    	}
    	// Locale.US fixes '.' as the decimal mark, and exactly one fraction digit is kept. For
    	// example, 10pt plus 4 formats as "14.0" and 9.5pt becomes "13.5".
    	NumberFormat nf = NumberFormat.getInstance(Locale.US);
    	nf.setMinimumFractionDigits(1);
    	nf.setMaximumFractionDigits(1);
    	// The size group is a lazy run of digits and dots, with optional whitespace after the
    	// colon and before "pt".
    	Pattern pattern = Pattern.compile("font-size:\\s*((\\d|\\.)+?)\\s*pt");
    	Matcher matcher = pattern.matcher(htmlText);
    	// The matcher scans the original text, while htmlText is rewritten as matches are handled.
    	while (matcher.find()) {
    		String fontSizeRule = matcher.group();
    		// replace changes every identical rule at once, so a rule that appears again is
    		// skipped here rather than enlarged twice. For example, two "font-size: 10pt" rules
    		// both become "font-size: 14.0pt".
    		if (!htmlText.contains(fontSizeRule)) {
    			continue;
    		}
    		try {
    			String fs = matcher.group(1);
    			htmlText = 
    					htmlText.replace(
    						fontSizeRule, 
    						fontSizeRule.replace(
    							fs, 
    							nf.format(
    								Double.parseDouble(fs) 
    								+ FONT_SIZE_INCREASE
    							)
    						)
   						);
    		} catch (NumberFormatException e) {
    			// unparsable size, leave it unchanged
    		}
    	}
    	return htmlText;
    }
}
