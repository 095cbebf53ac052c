/*
 * Serializable source of ByteSink instances, handed out on request.
 */
package com.ca.client.updater;

import java.io.Serializable;

public interface ByteSinkProvider extends Serializable{
    
    ByteSink getSink();
}
