/*
 * Holds what every update wizard page shares: the UpdateState, a header, the action button's text
 * and command, and an optional back callable. load() hands the page to the state holder, brings
 * the window forward, then runs the postLoad hook, so subclasses fill in their data after they are
 * shown. getContent builds the Swing content once and caches it. back() calls the back callable
 * and loads the page it returns.
 */
package com.ca.client.ui.update;

import java.io.Serializable;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePage implements Serializable {

    private static final transient Logger LOG = LoggerFactory.getLogger(BasePage.class);
    protected final UpdateState stateHolder;

    /**
     * A null callable disables Back; isBackEnabled reports exactly this.
     */
    private final Callable backAction;

    private final String header;
    private final String actionButtonText;
    private final String actionButtonCommand;
    private JComponent component;

    public BasePage(UpdateState stateHolder, String actionButtonText, String actionButtonCommand, Callable backAction, String header) {
        this.stateHolder = stateHolder;
        this.actionButtonText = actionButtonText;
        this.actionButtonCommand = actionButtonCommand;
        this.backAction = backAction;
        this.header = header;
    }

    public void back() {
        if (backAction != null) {
            try {
                // The callable must return a BasePage or null; any other type throws a
                // ClassCastException here, which the catch below logs.
                BasePage page = (BasePage) backAction.call();
                if (page != null) {
                    page.load();
                }
            } catch (Exception exception) {
                // Failures are only logged, so the current page stays on screen.
                LOG.error("", exception);
            }
        }
    }

    /**
     * Final, so the order showPage, requestFocus, postLoad holds for every subclass.
     */
    public final void load() {
        stateHolder.showPage(this);
        requestFocus();
        postLoad();
    }

    protected void postLoad() {
        // for subclasses
    }

    /**
     * Synchronized so concurrent callers get the same instance, and createContent runs at most
     * once per page.
     */
    public final synchronized JComponent getContent() {
        if (component == null) {
            component = createContent();
        }
        return component;
    }

    public abstract JComponent createContent();

    public abstract void action();

    public abstract void onError();

    public void requestFocus() {
        // On Linux the window is set always-on-top rather than moved to the front, and any failure
        // there is ignored.
        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            try {
                stateHolder.getWindow().setAlwaysOnTop(true);
            } catch (Exception e) {
                // ignored
            }
        } else {
            stateHolder.getWindow().toFront();
        }
        stateHolder.getWindow().requestFocus();
    }

    public boolean isBackEnabled() {
        return backAction != null;
    }

    public String getHeader() {
        return header;
    }

    public String getActionButtonText() {
        return actionButtonText;
    }

    public String getActionButtonCommand() {
        return actionButtonCommand;
    }

}
