package com.ca.client.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

/**
 * Shared by all configuration tabs.
 */
class TabShownListener
    extends ComponentAdapter {
  TabShownListener(ConfigurationDialog parentDialog) {
    this.parentDialog = parentDialog;
  }

  /** {@inheritDoc} */
  @Override
  public void componentShown(ComponentEvent e) {
    // Queues the repack on the event thread rather than running it while the show event is
    // being handled.
    SwingUtilities.invokeLater(new RepackTask(this));

  }
  final ConfigurationDialog parentDialog;
}
