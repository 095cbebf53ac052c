/*
 * Empty package-private class with no members or behavior.
 */
package com.ca.client.updater;

class Placeholder {
}
