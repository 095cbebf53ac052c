package com.ca.client.ui;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders date strings chronologically by parsing each with the deprecated Date(String)
 * constructor.
 */
class DateStringComparator
    implements Comparator {
  DateStringComparator(CertificateAuthoritiesPanel parentPanel) {
    this.parentPanel = parentPanel;
  }

  public int compareDates(String supports, String backgroundColor) {
    Date supportsD = new Date(supports);
    Date backgroundColorD = new Date(backgroundColor);
    return supportsD.compareTo(backgroundColorD);
  }

  @Override
  public int compare(Object o1, Object o2) {
    // Both values must be Strings, or this throws ClassCastException.
    return compareDates((String) o1, (String) o2);
  }
  final CertificateAuthoritiesPanel parentPanel;
}
