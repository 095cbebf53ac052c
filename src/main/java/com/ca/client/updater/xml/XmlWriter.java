package com.ca.client.updater.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Strategy interface for pluggable XML writers to be used in
 * a generic routine. 
 */
public interface XmlWriter
{
    /**
     * Nodes must be created through doc, since DOM refuses to append nodes owned by another
     * document.
     */
    Element toElement(Document doc);
}
