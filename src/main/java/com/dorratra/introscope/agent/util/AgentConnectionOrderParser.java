package com.dorratra.introscope.agent.util;

import com.dorratra.util.WilyStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns collector URLs whose text ends in ".<number>" into a sorted, comma-separated list of those
 * numbers, e.g. ["a.3", "b.1", "c.3"] gives "1,3".
 */
public class AgentConnectionOrderParser
{
  private static final String listSeparator = ",";

  /**
   * Parse the agent connection url list and build the connection order list
   * string.  The connection order is expected to be specified by concluding
   * numbers separated by a decimal.
   * This value is then used to order the list of available collectors.
   *
   * @param urls the collector URL list
   * @return the connection order string
   */
  @SuppressWarnings("rawtypes")
  public static String buildConnectionOrder(List urls)
    throws Exception
  {
    String connectionOrder = null;
    int size = urls.size();

    // An empty URL list skips parsing and returns null.
    if (size > 0) {
      try {
        List orderList = new ArrayList(size);
        String orderString;
        String entry;
        int index;
        Integer urlNumber;

        for (int i = 0; i < size; i++)
        {
          try {
            entry = (String)urls.get(i);
            index = entry.lastIndexOf(".");

            // Requires at least one character after the last dot; "host." and "host" are skipped.
            if (index != -1 && index < entry.length() -1)
            {
              orderString = entry.substring(index + 1).trim();
              urlNumber = new Integer(orderString);

              // Only positive numbers are kept, and each number only once.
              if (urlNumber.intValue() >= 1 && !orderList.contains(urlNumber)) {
                orderList.add(urlNumber);
              }
            }
          }
          catch (NumberFormatException nfe) {
          }
          catch (IndexOutOfBoundsException ioob) {
          }
        }

        if (size > 1) {
          Collections.sort(orderList);
        }

        connectionOrder = buildConnectionOrderString(orderList);
      }
      catch (IndexOutOfBoundsException iob) {
        throw iob;
      }
      catch (Exception ex) {
        throw ex;
      }
    }

    return connectionOrder;
  }

  /**
   * Builds the connection order string from the connection order list.
   *
   * @param connectionOrderList the connection order numbers
   * @return the comma-separated connection order, or null if empty
   */
  @SuppressWarnings("rawtypes")
  private static String buildConnectionOrderString(List connectionOrderList)
  {
    WilyStringBuilder connectionOrderString = new WilyStringBuilder();

    for (int i = 0; i < connectionOrderList.size(); i++)
    {
      String item = ((Integer)connectionOrderList.get(i)).toString();

      if ((null == item) || (0 == item.length())) {
        continue;
      }
      else {
        connectionOrderString.append(item);

        // The separator goes only between items, so there is never a trailing comma.
        if (i < connectionOrderList.size() - 1) {
          connectionOrderString.append(listSeparator);
        }

      }

    }

    return (0 < connectionOrderString.length()) ?
      connectionOrderString.toString() : null;
  }
}
