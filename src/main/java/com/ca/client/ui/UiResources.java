/*
 * Shared constants for the UI: image resource paths under one images directory, an encoding name
 * and the default font.
 */
package com.ca.client.ui;

import java.awt.Font;

public interface UiResources {
    String ENCODING = "UTF-8";
    /**
     * Every image path below is built from this prefix, so moving the images needs only this value
     * changed.
     */
    String IMAGES_DIR = "/ui/images/";

    String ICON_PATH = IMAGES_DIR + "icon.png";

    String SETTINGS_ICON = IMAGES_DIR + "settings.png";
    String SETTINGS_PRESSED_ICON = IMAGES_DIR + "settings_pressed.png";
    String SETTINGS_SELECTED_ICON = IMAGES_DIR + "settings_selected.png";

    String SEARCH_ICON = IMAGES_DIR + "search.png";

    String CLEAR_ICON = IMAGES_DIR + "clear.png";
    String CLEAR_PRESSED_ICON = IMAGES_DIR + "clear_pressed.png";
    String CLEAR_SELECTED_ICON = IMAGES_DIR + "clear_selected.png";

    String LOAD_ICON = IMAGES_DIR + "load_small.gif";
    String INFO_ICON = IMAGES_DIR + "info.png";
    String INFO_SMALL_ICON = IMAGES_DIR + "info-small.png";

    String ABOUT_ICON = IMAGES_DIR + "about_normal.png";
    String ABOUT_HOVER_ICON = IMAGES_DIR + "about_hover.png";
    String ABOUT_SELECTED_ICON = IMAGES_DIR + "about_selected.png";
    String CHECK_ICON = IMAGES_DIR + "check.png";
    String CROSS_ICON = IMAGES_DIR + "cross.png";
    String LOGO_ICON = IMAGES_DIR + "ca_logo.png";

    String FONT_NAME = "Helvetica";
    /**
     * Created once when the interface is first initialised; bold, 13 points, in the font named
     * above.
     */
    Font DEFAULT_FONT = new Font(FONT_NAME, Font.BOLD, 13);

}
