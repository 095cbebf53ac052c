/*
 * Checked exception that carries the port number it relates to; toString adds that number at the
 * end.
 */
package com.ca.client.updater.connectors;

/**
 * Exception that carries the port number it relates to.
 */
public class PortException extends Exception {
    private static final long serialVersionUID = 2114689066228144532L;

    private final int port;

    public PortException(int port) {
        this.port = port;
    }

    public PortException(String message, Throwable cause, int port) {
        super(message, cause);
        this.port = port;
    }

    public PortException(String message, int port) {
        super(message);
        this.port = port;
    }

    public PortException(Throwable cause, int port) {
        // A null cause is allowed here and gives an empty message.
        super(cause == null ? "" : cause.getMessage(), cause);
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // For example, "…PortException: refused; Port = 8080".
        return super.toString() + "; Port = " + port;
    }
}
