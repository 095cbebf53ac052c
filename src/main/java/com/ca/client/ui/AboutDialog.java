package com.ca.client.ui;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.model.Version;

/**
 * The AboutDialog class. Displays client version, copyright and contact information.  
 *
 */
public class AboutDialog extends BaseDialog {
  
	private static final long serialVersionUID = -8486235236560175573L;
	
	static final transient Logger LOG = LoggerFactory.getLogger(AboutDialog.class);
    
    /**
     * Read from the local installation once per dialog instance. It feeds both the version label
     * text and its tooltip.
     */
    Version clientVersion = FileSystemInstallationConnector.getClientVersion();
    
    /**
     * Constructor.
     * 
     * @param owner Owner window for the AboutDialog.
     */
    public AboutDialog(Window owner) {
        // Application modal blocks input to every other window of the application while the dialog
        // is open.
        super(
            owner, Dialog.ModalityType.APPLICATION_MODAL, new Dimension(400, 150)
        );
        
        setTitle(Messages.getInstance().
            getMessage("ABOUT_WINDOW_TITLE")
        );
        
        setResizable(false);
        // No body argument and exactly one button caption. initComponents finds the OK button by
        // this same localized caption, so the two must stay identical.
        initDialog(
            null, new String[] {
                Messages.getInstance().
                    getMessage("OK_BUTTON_TEXT")
            }
        );
    }

    /**
     * Initializes dialog buttons action listeners.
     */
    @Override
    protected void initComponents() {
        super.initComponents();
        
        // Looked up by the localized caption, not by a fixed id. A caption that differs from the
        // one given to initDialog would find no button here.
        JButton okButton = buttons.get(
        	Messages.getInstance().getMessage("OK_BUTTON_TEXT")
        );
        
        // One listener instance serves the click, the default-button and the Escape paths, so all
        // three close the dialog the same way.
        CloseDialogListener closeDialogListener = 
            new CloseDialogListener(this);
        
        okButton.addActionListener(closeDialogListener);
        // As default button, OK is triggered by Enter anywhere in the root pane, even while a
        // label has focus.
        getRootPane().setDefaultButton(okButton);
        
        // WHEN_IN_FOCUSED_WINDOW fires Escape whichever component inside the dialog holds focus.
        okButton.registerKeyboardAction(closeDialogListener, 
            KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0, false
            ), 
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );
    }

    /**
     * Creates dialog body component.
     * 
     * @return Body component.
     */
    @Override
    protected JComponent createBody() {
        // A transparent panel lets the dialog background show through. GridBagLayout with column 0
        // and a rising gridy stacks the labels top to bottom.
        JPanel bodyPanel = new JPanel();        
        bodyPanel.setLayout(
        	new GridBagLayout()
        );
        bodyPanel.setOpaque(false);
        
        // One constraints object is reused for every row. GridBagLayout copies the constraints on
        // add, so changing the fields afterwards leaves earlier rows untouched.
        GridBagConstraints constraints = new GridBagConstraints();
        
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridx = 0;
        // Rows start at 1 and go up to 5. Only their relative order matters to the layout.
        constraints.gridy = 1;
        constraints.weightx = 1;
        
		// The text is the localized prefix, a colon, two spaces and the version string.
		JLabel version =
			createLabel(
				Messages.getInstance().getMessage("VERSION") + ":  " + clientVersion.toString(), 
				SwingConstants.LEFT, 
				headingPlainFont, 
				textColor
			);
		
		// Focusable labels let keyboard and screen-reader users step through each line, although
		// none of them is editable.
		version.setFocusable(true);
		// The tooltip holds the full version, because the width cap below can cut the label text.
		version.setToolTipText(
			clientVersion.toString()
		);
		
		Dimension versionSize = version.getPreferredSize();
		
		// The width is capped at the dialog width minus 10 while the height is kept. For example,
		// a preferred width of 450 in a 400-wide dialog becomes 390, and a preferred width of 200
		// stays 200.
		fixSize(
			version, new Dimension(
				Math.min(
					versionSize.width, dialogSize.width - 10
				), versionSize.height
			)
		);
		
		bodyPanel.add(version, constraints);
        
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        
        JLabel copyright =
        	createLabel(
            	Messages.getInstance().getMessage("COPYRIGHT"), 
            	SwingConstants.LEFT, 
            	headingPlainFont, 
            	textColor
        );
        
        copyright.setFocusable(true);
        
        bodyPanel.add(copyright, constraints);

        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);        

        JLabel linkLabel = 
        	createLabel(
            	Messages.getInstance().getMessage("CA_LINK"), 
            	SwingConstants.LEFT, 
            	headingPlainFont, 
            	textColor
       	);
        
        linkLabel.setFocusable(true);
        
        // The accessible name and description let screen readers announce the link's purpose
        // instead of just its raw text.
        linkLabel.getAccessibleContext().
            setAccessibleName(
            	Messages.getInstance().getMessage("CA_WEB")
        );        

        linkLabel.getAccessibleContext().
            setAccessibleDescription(
            	Messages.getInstance().getMessage("CA_WEB_DESCRIPTION")
        );         
        
        // Mouse clicks on the label are handled by HomePageLinkListener. The hand cursor below
        // marks the label as clickable.
        HomePageLinkListener mouseListener = 
        	new HomePageLinkListener(
            	this
        );

        linkLabel.setCursor(
        	new Cursor(
            	Cursor.HAND_CURSOR
            )
        );

        linkLabel.addMouseListener(
            mouseListener
        );
        
        bodyPanel.add(
        	linkLabel, constraints
        );

        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 0, 0); 
        
        JLabel emailLabel = 
        	createLabel(
            	Messages.getInstance().getMessage("CA_EMAIL"), 
            	SwingConstants.LEFT, 
            	headingPlainFont, 
            	textColor
        );
        
        emailLabel.setFocusable(true);
        
        emailLabel.getAccessibleContext().
            setAccessibleName(
            	Messages.getInstance().getMessage("EMAIL_SUPPORT_LABEL")
        ); 

        emailLabel.getAccessibleContext().
            setAccessibleDescription(
            	Messages.getInstance().getMessage("EMAIL_SUPPORT_DESCRIPTION")
        ); 
        
        // The email label gets the same treatment as the web link: its own mouse listener plus a
        // hand cursor.
        MailLinkListener mailMouseListener = 
        	new MailLinkListener(
            	this
            );
        
        emailLabel.setCursor(
        	new Cursor(
            	Cursor.HAND_CURSOR
            )
        );
        
        emailLabel.addMouseListener(
            mailMouseListener
        );

        bodyPanel.add(
        	emailLabel, constraints
        ); 
        
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        
        JLabel phoneLabel = 
        	createLabel(
            	Messages.getInstance().getMessage("PHONE"), 
            	SwingConstants.LEFT, 
            	headingPlainFont, 
            	textColor
        );
        
        // The phone line gets no listener or cursor change, so it can be focused but not clicked.
        phoneLabel.setFocusable(true);
        bodyPanel.add(
        	phoneLabel, constraints
        );

        return bodyPanel;
    }
}
