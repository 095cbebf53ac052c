/*
 * Supplies a shared look and a fixed header, body and button-row layout for Swing dialogs, plus
 * static factories that build components in that look. The static block chooses the colors,
 * borders and button UIs once, from HighContrastTheme when high contrast is on and from fixed RGB
 * values otherwise, and every factory reads those shared fields. Subclasses call initDialog, which
 * builds the header, calls their createBody, builds the buttons, runs initComponents and then
 * packs through DialogLayoutTask. Buttons are kept in a map by name, and setFieldsEnabled queues
 * an EnableStateTask that walks the body and the footer. Static helpers also format byte counts,
 * shorten label text and wrap text to a pixel width.
 */
package com.ca.client.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

import com.ca.client.ui.update.UpdateState;

/**
 * Foundation class for various dialogs.
 */
public abstract class BaseDialog extends JDialog
{

    private static final long serialVersionUID = 2388814758565269515L;

    public static final Font helveticaFont;

    public static final Font headingFont;

    public static final Font arialFont;
    public static final Font headingPlainFont;
    public static final Font bodyFont;
    public static final Font captionFont;

    // general color and font definition

    public static Color textColor;
    /**
     * The color fields are public and not final, and are set once in the static block;
     * FlatComboBoxUI, HighlightListCellRenderer and the factories here read them when a component
     * is built or painted.
     */
    public static Color borderColor;
    public static Color disabledColor;
    public static Color accentColor;
    public static Color titleColor;
    public static Color panelColor;
    public static Color highlightColor;
    public static Color lightColor;
    public static Color foregroundColor;

    public static final Border emptyBorder;
    public static Border accentBorder;
    public static Border lineBorder;
    public static Dimension fieldSize;

    /**
     * createButtons gives the first new button the primary UI and all later ones the tertiary UI;
     * createButton(String) uses the secondary UI.
     */
    public static BasicButtonUI primaryButtonUI;
    public static BasicButtonUI secondaryButtonUI;
    public static BasicButtonUI tertiaryButtonUI;

    public static final TextButtonUI textButtonUI;

    // end general color and font definition



    static {
        // The fonts are the same in both themes; only colors, borders and button UIs change with
        // high contrast.
        helveticaFont = new Font("Helvetica", Font.PLAIN, 12);
        headingFont = new Font("Helvetica", Font.BOLD, 13);
        arialFont = new Font("Arial", Font.PLAIN, 12);

        textButtonUI = new TextButtonUI();
        // The derived fonts keep the Helvetica family: headingPlainFont is plain at 13, bodyFont
        // is plain at 12 and captionFont is plain at 11.
        headingPlainFont=headingFont.deriveFont(Font.PLAIN);
        bodyFont=headingFont.deriveFont(Font.PLAIN,12f);
        captionFont=headingFont.deriveFont(Font.PLAIN,11f);

        emptyBorder=BorderFactory.createEmptyBorder(4,16,4,16);

        // In high contrast, the border, disabled, accent and highlight colors all take the theme's
        // one highlight color, lightColor equals panelColor, and all three button styles share
        // TealButtonUI.
        if(HighContrastTheme.getInstance().isHighContrast()){
            textColor=HighContrastTheme.getInstance().getTextColor();
            borderColor=HighContrastTheme.getInstance().getHighlightColor();
            disabledColor=HighContrastTheme.getInstance().getHighlightColor();
            accentColor=HighContrastTheme.getInstance().getHighlightColor();
            titleColor=HighContrastTheme.getInstance().getTextColor();
            panelColor=HighContrastTheme.getInstance().getWindowBackground();
            highlightColor=HighContrastTheme.getInstance().getHighlightColor();
            lightColor=panelColor;
            foregroundColor=textColor;

            accentBorder=BorderFactory.createLineBorder(accentColor);
            lineBorder=BorderFactory.createLineBorder(borderColor);

            fieldSize=new Dimension(160,22);

            primaryButtonUI=new TealButtonUI();
            secondaryButtonUI=new TealButtonUI();
            tertiaryButtonUI=new TealButtonUI();

            // UIManager.put changes look-and-feel defaults for the whole application, so combo
            // boxes built after this point pick up these colors even outside these dialogs.
            UIManager.put("ComboBox.background",panelColor);
            UIManager.put("ComboBox.disabledBackground", panelColor);
            UIManager.put("ComboBox.disabledForeground", textColor);
        }else{
            textColor=new Color(0x44,0x44,0x44);
            borderColor=new Color(0xd8,0xd8,0xd8);
            disabledColor=new Color(0xf4,0xf4,0xf4);
            accentColor=new Color(0x53,0xbb,0xd4);
            titleColor=new Color(0x22,0x46,0x5e);
            panelColor = new Color(0xec,0xf5,0xf7);
            highlightColor=new Color(0xed,0xf8,0xfb);
            lightColor=Color.WHITE;
            foregroundColor=Color.BLACK;

            accentBorder=BorderFactory.createLineBorder(accentColor);
            lineBorder=BorderFactory.createLineBorder(borderColor);

            // fieldSize is 160x22 in both branches; createLabeledRow uses it as the widest allowed
            // field.
            fieldSize=new Dimension(160,22);

            primaryButtonUI=new RoundedButtonUI();
            secondaryButtonUI=new TealButtonUI();
            tertiaryButtonUI=new GrayButtonUI();

            UIManager.put("ComboBox.background",Color.WHITE);
            UIManager.put("ComboBox.disabledBackground", disabledColor);
            UIManager.put("ComboBox.disabledForeground", textColor);
        }
    }



    /**
     * Used as dialogSize by the two-argument constructor and as the reference width for the side
     * padding in addMessage.
     */
    public static final Dimension DEFAULT_SIZE = new Dimension(510, 198);
    private static final int DEFAULT_LABEL_LENGTH = 50;

    /**
     * formatSize indexes this array, so TB is the largest unit it will ever print.
     */
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * Width Integer.MAX_VALUE lets the button row stretch across the dialog while fixSize holds
     * its height at 35 pixels.
     */
    protected static final Dimension buttonRowSize = new Dimension(Integer.MAX_VALUE, 35);
    /**
     * Pixel width that addMessage wraps text to; with the 510-pixel default width it leaves
     * (510-444)/2-3 = 30 pixels of padding on each side.
     */
    private static final int TEXT_WIDTH = 444;



    // Indicates the desired size for the dialog itself, not including effects of the frame wrapper.
    protected final Dimension dialogSize;

    /**
     * The panels stay null until initDialog runs, and DialogLayoutTask and EnableStateTask read
     * them, so packDialog and setFieldsEnabled depend on initDialog having run first.
     */
    protected JPanel rootPanel;
    protected JPanel centerPanel;
    protected JComponent headerPanel;

    protected JComponent centerBox;

    protected JComponent footerPanel;
    protected JLabel titleLabel;

    /**
     * createButtons skips any name that is already present, so each name stays bound to the first
     * button created for it.
     */
    protected final Map<String, JButton> buttons;



    public BaseDialog(Window parent, ModalityType modalityType)
    {
        this(parent, modalityType, DEFAULT_SIZE);
    }

    /**
     * DialogLayoutTask treats dialogSize.height as the target height and pads the body to reach
     * it; it never shrinks anything to meet it.
     */
    public BaseDialog(Window parent, ModalityType modalityType, Dimension dialogSize)
    {
        super(parent, modalityType);
        buttons = new HashMap<>();
        this.dialogSize = dialogSize;
    }

    public void showDialog()
    {
        setVisible(true);
    }

    protected void closeDialog()
    {
        dispose();
    }

    /**
     * A null title hides the header panel but still creates an empty titleLabel, so titleLabel is
     * never null after this call.
     */
    protected JComponent createHeader(String titleString)
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
        panel.setOpaque(false);
        if (titleString == null)
        {
            panel.setVisible(false);
            titleString = "";
        }
        titleLabel = createLabel(titleString, JLabel.CENTER, headingFont, textColor);
        panel.add(titleLabel);
        return panel;
    }

    protected abstract JComponent createBody();

    /**
     * Each new button's preferred width and height are tracked, and then every button in the map,
     * including those from earlier calls, gets that size as its minimum. MinSizeButton turns this
     * into the preferred size. For example, widths 70 and 95 give both buttons width 95. With no
     * names, the buttons already in the map get a 0x0 minimum.
     */
    protected JComponent createButtons(final String... buttonNames)
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
        panel.setOpaque(false);
        fixSize(panel, buttonRowSize);
       
        BasicButtonUI nextUI = primaryButtonUI;
        int maxWidth = 0;
        int maxHeight = 0;
        for(String buttonName:buttonNames) {
        	
        	// A name that is already present does not move nextUI on, so the first name that is
        	// actually new still gets the primary UI.
        	if(buttons.containsKey(buttonName)){
        		continue;
        	}
        	
        	JButton button = createButton(buttonName, nextUI);
            maxWidth = Math.max(button.getPreferredSize().width, maxWidth);
            maxHeight = Math.max(button.getPreferredSize().height, maxHeight);
            panel.add(button);
            buttons.put(buttonName, button);
            nextUI = tertiaryButtonUI;
        }
        Dimension buttonSize = new Dimension(maxWidth, maxHeight);
        for (Iterator<JButton> itr = buttons.values().iterator(); itr.hasNext();) {
            itr.next().setMinimumSize(buttonSize);
        }
        return panel;
    }

    protected void initComponents()
    {
    }

    /**
     * The steps run in a fixed order. centerBox must exist before setBody is called. createBody
     * runs inside this call, so anything it reads must be ready before initDialog is called.
     * initComponents runs after the buttons map is filled but before the content pane is set and
     * packed.
     */
    protected void initDialog(String titleString, String... buttonNames)
    {
        rootPanel = new JPanel(new BorderLayout(0, 0));
        rootPanel.setBackground(panelColor);
        rootPanel.setPreferredSize(dialogSize);
        centerPanel = new JPanel(new BorderLayout(0, 0));
        centerPanel.setOpaque(false);
        centerBox = Box.createVerticalBox();
        centerPanel.add(centerBox, BorderLayout.CENTER);
        headerPanel = createHeader(titleString);
        setBody(createBody());
        footerPanel = createButtons(buttonNames);
        rootPanel.add(headerPanel, BorderLayout.NORTH);
        rootPanel.add(centerPanel, BorderLayout.CENTER);
        rootPanel.add(footerPanel, BorderLayout.SOUTH);
        initComponents();
        setContentPane(rootPanel);
        // Packs at once and centers the dialog on the screen, so the dialog is sized before
        // showDialog makes it visible.
        packDialog(true);
    }

    /**
     * Initializes the body area of this dialog with the given content. The dialog will center the given content.
     */
    protected void setBody(JComponent content)
    {
        // removeAll lets setBody be called again to replace the body. Vertical glue above and
        // below centers the content in any extra height that DialogLayoutTask adds. After a
        // replacement, packDialog must run for the dialog to resize.
        centerBox.removeAll();
        centerBox.add(Box.createVerticalGlue());
        if (content != null) {
            centerBox.add(content);
        }
        centerBox.add(Box.createVerticalGlue());
    }

    /**
     * When immediate is true, the layout runs on the calling thread and the dialog is re-centered
     * on the screen. When it is false, the task is queued on the event thread and the position is
     * left alone.
     */
    protected void packDialog(boolean immediate)
    {
        Runnable packTask = new DialogLayoutTask(this);
        if (immediate) {
            packTask.run();
            setLocationRelativeTo(null);
        } else {
            SwingUtilities.invokeLater(packTask);
        }
    }

    /**
     * The change is queued on the event thread and reaches only centerBox and footerPanel; the
     * header is never touched.
     */
    protected void setFieldsEnabled(boolean enabled, JComponent... exceptions)
    {
        Runnable enableTask = new EnableStateTask(this, exceptions, enabled);
        SwingUtilities.invokeLater(enableTask);
    }

    /**
     * Recursively updates the enabled state according to the provided parameters, but ignores any components for which
     * an instance exists in the exceptions list.
     */
    void setEnabledRecursive(JComponent current, boolean enabled, List exceptions)
    {
        // Only JButton, JTextField (which includes JPasswordField), JComboBox and JCheckBox have
        // their enabled state set. Any other component is only searched for such children and
        // never changed itself. Exceptions are matched with List.contains, and a listed component
        // is skipped but not searched.
        if ((!(current instanceof JButton)) && (!(current instanceof JTextField)) && (!(current instanceof JComboBox)) &&
            (!(current instanceof JCheckBox)))
        {
            Component children[] = current.getComponents();
            if (children != null)
            {
                for (int i = 0; i < children.length; i++)
                {
                    Component child = children[i];
                    if (child instanceof JComponent)
                    {
                        setEnabledRecursive((JComponent)child, enabled, exceptions);
                    }
                }
            }
        } else
        if (!exceptions.contains(current))
        {
            current.setEnabled(enabled);
        }
    }

    /**
     * Returns 0 for null, so a missing header or footer takes no height in the DialogLayoutTask
     * total.
     */
    protected static int heightWithInsets(JComponent comp)
    {
        if (comp == null)
        {
            return 0;
        } else
        {
            return comp.getPreferredSize().height + comp.getInsets().top + comp.getInsets().bottom;
        }
    }

    public static JPanel createLabeledRow(JLabel label, JComponent component)
    {
        return createLabeledRow(label, component, fieldSize);
    }

    public static JPanel createRow(int alignment, JComponent... comps)
    {
        JPanel panel = new JPanel(new FlowLayout(alignment, 10, 2));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.setOpaque(false);
        for (int i = 0; i < comps.length; i++)
            panel.add(comps[i]);

        return panel;
    }

    /**
     * The field width is capped at fieldSize.width, and the Dimension passed in is changed in
     * place when it is wider. The right padding grows by the shortfall so that fields line up on
     * the left: a 100-wide field gives extraSpace 60 and a padding of 70, and 70+100 matches
     * 10+160. With null, the shared static fieldSize object itself is handed to fixSize.
     */
    public static JPanel createLabeledRow(JLabel label, JComponent component, Dimension fixedFieldSize)
    {
        if (fixedFieldSize == null)
        {
            fixedFieldSize = fieldSize;
        } else
        if (fixedFieldSize.width > fieldSize.width)
        {
            fixedFieldSize.width = fieldSize.width;
        }
        int extraSpace = fieldSize.width - fixedFieldSize.width;
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 2));
        row.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10 + extraSpace));
        row.setOpaque(false);
        fixSize(component, fixedFieldSize);
        row.add(label);
        row.add(component);
        return row;
    }

    /**
     * Sets the background to lightColor and the foreground to foregroundColor as well as the font.
     */
    public static void applyFont(JComponent component, Font font)
    {
        setColors(component, lightColor, foregroundColor);
        component.setFont(font);
    }

    private static void styleInputField(JComponent component, Font font)
    {
        applyFont(component, font);
        component.setBorder(lineBorder);
        component.addFocusListener(new FocusHighlighter(true, true, false));
    }

    /**
     * Returns true when the field is empty. In that case it writes the VLD_FIELD_EMPTY message
     * with the field's component name into error, colors the message red and moves focus to the
     * field.
     */
    protected static boolean validateNotEmpty(JTextField field, JTextPane error)
    {
        boolean empty = false;
        if (field.getText().isEmpty())
        {
            empty = true;
            error.setText(Messages.getInstance().getMessage("VLD_FIELD_EMPTY", new Object[] {
                field.getName()
            }));
            error.setForeground(Color.red);
            field.requestFocus();
        }
        return empty;
    }

    /**
     * Same contract as the text-field version, but the selected item is cast to String, so a combo
     * box holding non-String items throws ClassCastException here.
     */
    protected static boolean validateNotEmpty(JComboBox field, JTextPane error)
    {
        boolean empty = false;
        Object value = field.getSelectedItem();
        if (value == null || ((String)value).isEmpty())
        {
            empty = true;
            error.setText(Messages.getInstance().getMessage("VLD_FIELD_EMPTY", new Object[] {
                field.getName()
            }));
            error.setForeground(Color.red);
            field.requestFocus();
        }
        return empty;
    }

    /**
     * The resource name is resolved through Class.getResource, so it is relative to this class's
     * package unless it starts with '/'.
     */
    public static ImageIcon loadIcon(String resourceName)
    {
        return new ImageIcon(BaseDialog.class.getResource(resourceName));
    }

    public static JLabel createLabel(String text, int horizontalAlignment, Font font, Color color)
    {
        JLabel l = new JLabel();
        l.setText(text);
        l.setHorizontalAlignment(horizontalAlignment);
        l.setFont(font);
        l.setForeground(color);
        return l;
    }

    public static JTextArea createTextArea(String text, Font font, Color foreground)
    {
        JTextArea t = new JTextArea(text);
        t.setFont(font);
        t.setForeground(foreground);
        t.setEditable(false);
        t.setOpaque(false);
        return t;
    }

    /**
     * The button text is the message for key, formatted with no arguments. Only high contrast sets
     * the background color, even though the button is non-opaque.
     */
    public static JRadioButton createRadioButton(String key){
        JRadioButton rb=new JRadioButton(Messages.getInstance().getMessage(key,new Object[]{}));
        rb.setFont(UiResources.DEFAULT_FONT);
        rb.setOpaque(false);
        if(HighContrastTheme.getInstance().isHighContrast()){
            setColors(rb,panelColor,textColor);
        }else{
            rb.setForeground(textColor);
        }
        return rb;
    }

    public static JTextField createTextField()
    {
        JTextField field = new JTextField();
        styleInputField(field, captionFont);
        return field;
    }

    public static JButton createButton(String text)
    {
        return createButton(text, secondaryButtonUI);
    }

    /**
     * In high contrast, a line border with 5/15 padding is added, and a ButtonFocusListener
     * captures the UI already installed so it can restore it, together with this border, when
     * focus leaves.
     */
    public static JButton createButton(String text, ButtonUI ui)
    {
        JButton b = new MinSizeButton(text);
        b.setOpaque(false);
        b.setFont(helveticaFont);
        b.setUI(ui);
        setColors(b, panelColor, textColor);

        if(HighContrastTheme.getInstance().isHighContrast()){
            CompoundBorder border=new CompoundBorder(new LineBorder(textColor),new EmptyBorder(5, 15, 5, 15));
            final ButtonUI originalUI = b.getUI();
            b.setBorder(border);
            b.addFocusListener(new ButtonFocusListener(b, originalUI, border));
        }
        return b;
    }

    /**
     * The three icon names are loaded through loadIcon. The content area and border are not
     * painted, so only the icons show. TooltipFocusListener shows the tooltip when focus arrives
     * from the keyboard.
     */
    public static JButton createIconButton(String icon, String pressedIcon, String rolloverIcon, String tooltip)
    {
        JButton button = new JButton(loadIcon(icon));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setOpaque(false);
        button.setBackground(Color.WHITE);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setPressedIcon(loadIcon(pressedIcon));
        button.setRolloverIcon(loadIcon(rolloverIcon));
        button.setToolTipText(tooltip);
        button.addFocusListener(new TooltipFocusListener());
        return button;
    }

    public static JPasswordField createPasswordField()
    {
        JPasswordField field = new JPasswordField();
        styleInputField(field, arialFont);
        return field;
    }

    public static JCheckBox createCheckBox(String text, Font font, Color textColor)
    {
        JCheckBox box = new JCheckBox(text);
        box.setOpaque(false);
        box.setFont(font);
        box.setForeground(textColor);
        return box;
    }


    /**
     * Unlike createTextArea(String, Font, Color), which makes a read-only label-like area, this
     * makes an editable input styled like a text field.
     */
    public static JTextArea createTextArea(int rows, int columns)
    {
        JTextArea area = new JTextArea(rows, columns);
        styleInputField(area, captionFont);
        if(HighContrastTheme.getInstance().isHighContrast()){
            setColors(area, panelColor, textColor);
        }
        return area;
    }

    /**
     * For an editable box the focus listener goes on the editor component, because that is what
     * receives focus; otherwise it goes on the box itself.
     */
    public static JComboBox createComboBox(Object values[], boolean editable)
    {
        JComboBox box = new JComboBox(values);
        applyFont(box, captionFont);
        box.setEditable(editable);
        box.setBorder(lineBorder);
        box.setUI(FlatComboBoxUI.create(box));
        box.setRenderer(new HighlightListCellRenderer());
        if (editable)
        {
            box.getEditor().getEditorComponent().addFocusListener(new FocusHighlighter(true, false, true));
        } else
        {
            box.addFocusListener(new FocusHighlighter(false, true, false));
        }
        return box;
    }

    /**
     * The size is fixed at the spinner's preferred size for its initial model, so later value
     * changes do not resize it.
     */
    public static JSpinner createSpinner(SpinnerModel model)
    {
        JSpinner spinner = new JSpinner(model);
        spinner.setOpaque(false);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().addFocusListener(new FocusHighlightListener());
        fixSize(spinner, spinner.getPreferredSize());
        spinner.setBorder(lineBorder);
        return spinner;
    }

    public static JProgressBar createProgressBar()
    {
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(400, 20));
        progressBar.setUI(new CustomProgressBarUI());
        return progressBar;
    }

    public static JProgressBar createIndeterminateProgressBar(String text){
        JProgressBar bar=createProgressBar();
        bar.setIndeterminate(true);
        bar.setString(text);
        return bar;
    }

    /**
     * The same Dimension object becomes the preferred, minimum and maximum size, so changing that
     * object later changes all three.
     */
    public static void fixSize(Component component, Dimension size)
    {
        component.setPreferredSize(size);
        component.setMinimumSize(size);
        component.setMaximumSize(size);
    }

    public static JPanel wrapComponent(JComponent component)
    {
        return wrapComponent(component, FlowLayout.LEFT);
    }

    /**
     * The wrapper is fixed at the component's preferred size at the time of wrapping and does not
     * follow later changes.
     */
    public static JPanel wrapComponent(JComponent component, int align)
    {
        JPanel wrapper = new JPanel(new FlowLayout(align, 0, 0));
        wrapper.setOpaque(false);
        wrapper.add(component);
        fixSize(wrapper, component.getPreferredSize());
        return wrapper;
    }

    public static void setTruncatedText(JLabel label, String text)
    {
        setTruncatedText(label, text, DEFAULT_LABEL_LENGTH);
    }

    /**
     * Text longer than maxLength becomes the first maxLength-3 characters plus "...", and the full
     * text becomes the tooltip. For example, 60 characters with the default 50 give 47 characters
     * plus "...". A maxLength below 3 with longer text makes substring throw.
     */
    public static void setTruncatedText(JLabel label, String text, int maxLength)
    {
        if (text.length() > maxLength)
        {
            label.setText(text.substring(0, maxLength - 3) + "...");
            label.setToolTipText(text);
        } else
        {
            label.setText(text);
        }
    }

    /**
     * The loop always divides at least once, so bytes are never printed: 500 gives "0.49 KB".
     * 5,000,000 gives 4882.81 after the first division, which is still over 1024, so it divides
     * again to reach "4.77 MB". String.format uses the default locale, so the decimal separator
     * can vary.
     */
    public static String formatSize(long value)
    {
        double size = value;
        int unit = 0;
        do
        {
            size /= 1024D;
            unit++;
        } while (unit < UNITS.length - 1 && size > 1024D);

        return String.format("%.2f %s", new Object[] {
            Double.valueOf(size), UNITS[unit]
        });
    }

    /**
     * Wraps greedily at whitespace, measuring pixel widths with g's current font metrics.
     * lastWordEndIdx holds the last space seen in the current line. While the line has no space
     * yet, the width is checked at every character and the line is cut at the character that
     * reaches the width. Once the line has a space, the width is checked only at whitespace and
     * the line breaks at the previous space. An explicit '\n' always ends a line. Empty text
     * returns "".
     */
    public static String wrapText(String text, Graphics g, int width)
    {
        StringBuilder lines = new StringBuilder(text.length() + 30);
        char chars[] = text.toCharArray();
        int lineStartIdx = 0;
        int lastWordEndIdx = lineStartIdx;
        int i = 0;
        while (i < chars.length)
        {
            if (i == chars.length - 1) // last character
            {
                // At the last character, if the line has a space and is already too wide, it is
                // broken at that space before the remainder, including this character, is
                // appended.
                if (lineStartIdx < lastWordEndIdx && g.getFontMetrics().charsWidth(chars, lineStartIdx, i - lineStartIdx) >= width)
                {
                    lines.append(chars, lineStartIdx, lastWordEndIdx - lineStartIdx).append('\n');
                    lineStartIdx = lastWordEndIdx + 1;
                }
                lines.append(chars, lineStartIdx, (i + 1) - lineStartIdx);
                lineStartIdx = i + 1;
            } else
            {
            	
	            if ((lastWordEndIdx <= lineStartIdx) && g.getFontMetrics().charsWidth(chars, lineStartIdx, i - lineStartIdx) >= width)
	            {
	                lines.append(chars, lineStartIdx, i - lineStartIdx).append('\n');
	                lineStartIdx = i;
	            }
	            else if (Character.isWhitespace(chars[i]))
	            {
		            // A newline resets both indexes past itself, so the next line starts with no
		            // recorded space.
		            if (chars[i] == '\n')
		            {
		                lines.append(chars, lineStartIdx, i - lineStartIdx).append('\n');
		                lastWordEndIdx = i + 1;
		                lineStartIdx = i + 1;
		            }
		            else if(g.getFontMetrics().charsWidth(chars, lineStartIdx, i - lineStartIdx) >= width){
		            	lines.append(chars, lineStartIdx,  lastWordEndIdx - lineStartIdx)
		                     .append('\n');
		                lineStartIdx = lastWordEndIdx + 1;
		            }	
		            else
		            {
		                lastWordEndIdx = i;
		            }
            	}
            }

            i++;
        }
        return lines.toString();
    }

    /**
     * A null message adds nothing. <br/> tags with optional trailing whitespace become newlines
     * before wrapping. The window must be displayable, because Component.getGraphics returns null
     * otherwise and wrapText would dereference it.
     */
    public static void addMessage(UpdateState state, JPanel panel, Object message)
    {
        if (message != null)
        {
            JTextArea messageArea = createTextArea(wrapText(message.toString().replaceAll("<br\\s*/>\\s*", "\n"), 
                state.getWindow().getGraphics(), TEXT_WIDTH), bodyFont, foregroundColor);
            messageArea.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
            int pad = (DEFAULT_SIZE.width - TEXT_WIDTH) / 2 - 3;
            JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            innerPanel.setOpaque(false);
            innerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, pad, 0, pad), BorderFactory.createLineBorder(Color.WHITE, 1)));
            innerPanel.add(messageArea);
            panel.add(innerPanel);
        }
    }

    private static void setColors(JComponent comp, Color bgColor, Color fgColor){
        comp.setBackground(bgColor);
        comp.setForeground(fgColor);
    }


}
