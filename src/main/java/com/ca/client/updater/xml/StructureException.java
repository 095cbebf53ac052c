/*
 * Checked exception for failures while reading structure XML, with constructors taking a message,
 * a cause or both.
 */
package com.ca.client.updater.xml;

public class StructureException extends Exception
{

    private static final long SERIAL_VERSION_UID = 3614734677931953022L;

    public StructureException()
    {
        super();
    }

    public StructureException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StructureException(String message)
    {
        super(message);
    }

    public StructureException(Throwable cause)
    {
        // Wrapping a cause copies its message into this exception; a null cause gives the message
        // Null cause.
        super(cause == null ? "Null cause" : cause.getMessage(), cause);
    }

}
