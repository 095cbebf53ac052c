/*
 * Serializable pair of a name and a list of items, both stored as given with no null check or
 * copy.
 */
package com.ca.client.updater.model;

import java.io.Serializable;
import java.util.List;

public class NamedItems implements Serializable {

    private final String name;
    private final List items;

    public NamedItems(String name, List items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List getItems() {
        return items;
    }
}
