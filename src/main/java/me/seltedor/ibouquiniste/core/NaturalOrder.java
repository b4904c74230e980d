/*
 * Compares strings so that embedded numbers order by value, putting file9 before file10, while
 * other characters compare one by one ignoring case. When every compared part ties, the shorter
 * remainder comes first, and a plain case-sensitive compareTo then breaks the tie, so only
 * identical strings compare as 0.
 */
package me.seltedor.ibouquiniste.core;

import java.util.Comparator;

/// Numeric-aware, case-insensitive string order.
public final class NaturalOrder implements Comparator<String> {
  @Override
  public int compare(String left, String right) {
    int leftIndex = 0;
    int rightIndex = 0;
    while (leftIndex < left.length() && rightIndex < right.length()) {
      var a = left.charAt(leftIndex);
      var b = right.charAt(rightIndex);
      if (Character.isDigit(a) && Character.isDigit(b)) {
        var leftEnd = leftIndex;
        while (leftEnd < left.length() && Character.isDigit(left.charAt(leftEnd))) leftEnd++;
        var rightEnd = rightIndex;
        while (rightEnd < right.length() && Character.isDigit(right.charAt(rightEnd))) rightEnd++;
        // Leading zeros are stripped but a lone zero is kept. A longer stripped run is the larger
        // number, and equal lengths compare digit by digit, so numbers of any size work with no
        // parsing overflow. For example, 007 and 7 tie here and fall through to the final
        // compareTo.
        var leftNumber = left.substring(leftIndex, leftEnd).replaceFirst("^0+(?!$)", "");
        var rightNumber = right.substring(rightIndex, rightEnd).replaceFirst("^0+(?!$)", "");
        var order = Integer.compare(leftNumber.length(), rightNumber.length());
        if (order == 0) order = leftNumber.compareTo(rightNumber);
        if (order != 0) return order;
        leftIndex = leftEnd;
        rightIndex = rightEnd;
        continue;
      }
      var order = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
      if (order != 0) return order;
      leftIndex++;
      rightIndex++;
    }
    var order = Integer.compare(left.length() - leftIndex, right.length() - rightIndex);
    return order != 0 ? order : left.compareTo(right);
  }
}
