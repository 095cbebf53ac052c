/*
 * Orders strings as dates, parsing each with the Date(String) constructor and comparing them
 * chronologically; inputs must be strings in a form that constructor accepts, or it throws.
 */
package com.ca.client.ui;

import java.util.Comparator;
import java.util.Date;

class DateStringComparator
    implements Comparator {
  DateStringComparator(CertificateAuthoritiesPanel parentPanel) {
    this.parentPanel = parentPanel;
  }

  public int compareDates(String first, String second) {
    Date firstDate = new Date(first);
    Date secondDate = new Date(second);
    return firstDate.compareTo(secondDate);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareDates((String) o1, (String) o2);
  }
  final CertificateAuthoritiesPanel parentPanel;
}
