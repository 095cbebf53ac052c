/*
 * Supplies the colours and CSS for high-contrast display through a lazily created singleton. On
 * Windows the constructor reads the desktop's high-contrast flag and the system window, text and
 * highlight colours; elsewhere the flag is false and fixed colours are used. getStyle fills a CSS
 * template resource with these colours.
 */
package com.ca.client.ui;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

public class HighContrastTheme {
  private HighContrastTheme() {
    final Object onAttribute =
        Platform.isWindows()
        ? Toolkit.getDefaultToolkit().getDesktopProperty(
        "win.highContrast.on") : Boolean.FALSE;

    // A missing desktop property counts as off.
    highContrastOn = onAttribute != null ? (Boolean) onAttribute : false;

    windowBackground =
        Platform.isWindows() ? new Color(SystemColor.window.getRGB())
        : new Color(
        0, 0, 0);
    textColor = Platform.isWindows() ? new Color(SystemColor.windowText.getRGB())
        : new Color(
        128, 255, 128);

    highlightColor =
        Platform.isWindows() ? new Color(SystemColor.textHighlight.getRGB())
        : new Color(
        77,
        166, 255);
  }

  public static HighContrastTheme getInstance() {
    // Double-checked locking on the volatile field creates exactly one instance even when first
    // called from several threads.
    if (instance == null) {
      synchronized (HighContrastTheme.class) {
        if (instance == null) {
          instance = new HighContrastTheme();
        }
      }
    }
    return instance;
  }

  public boolean isHighContrast() {
    return highContrastOn;
  }

  public Color getWindowBackground() {
    return windowBackground;
  }

  public Color getTextColor() {
    return textColor;
  }

  public Color getHighlightColor() {
    return highlightColor;
  }

  public String getStyle() {
    return buildStyle(getWindowBackground(), getTextColor(), getHighlightColor
                      ());
  }

  private String buildStyle(Color windowBackground, Color textColor, Color
                            highlightColor) {
    // MessageFormat treats braces as argument delimiters, so CSS braces are quoted and a brace is
    // kept only beside a digit: body {color:{1}} becomes body '{'color:{1}'}', which then formats
    // to body {color:rgb(...)}. CSS braces must therefore never sit next to digits.
    final String openBracePattern = "\\{(?=[^0-9])";
    final String closeBracePattern = "(?<=[^0-9])\\}";

    final String quotedOpenBrace = "'{'";
    final String quotedCloseBrace = "'}'";

    String template = readStylePattern()
        .replaceAll(openBracePattern, quotedOpenBrace)
        .replaceAll(closeBracePattern, quotedCloseBrace);

    // Arguments 0, 1 and 2 are the window background, text and highlight colours.
    return MessageFormat
        .format(template, toCssRgb(windowBackground), toCssRgb(textColor), toCssRgb(highlightColor));
  }

  private String toCssRgb(Color color) {
    return String.format("rgb(%d, %d, %d)", color.getRed(),
                         color
                         .getGreen(), color.getBlue());
  }

  private String readStylePattern() {
    // The path has no leading slash, so it resolves relative to this class's package.
    final InputStream inputStream = getClass().getResourceAsStream(
        "bundle/ContrastStylePattern.css");
    final StringBuilder contrastStylePattern = new StringBuilder();

    try (BufferedReader br = new BufferedReader(new InputStreamReader(
        inputStream))) {
      String line;
      // Lines are joined without line breaks; after a read error, the text read so far is
      // returned.
      while ((line = br.readLine()) != null) {
        contrastStylePattern.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return contrastStylePattern.toString();
  }

  private final boolean highContrastOn;
  private final Color windowBackground;
  private final Color textColor;
  private final Color highlightColor;

  private static volatile HighContrastTheme instance;
}
