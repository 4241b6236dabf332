/*
 * Formats today minus one month as dd/MM/yyyy.
 */
package com.ixbedex.ed2eapp.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class get30DaysBeforeDate{
  fun asString(): String {

      val cal = Calendar.getInstance();
      // Calendar month, not 30 days: 31 March clamps to end of February.
      cal.add(Calendar.MONTH, -1);
      val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US);
      val date = sdf.format(cal.time)

      return date.toString();
  }
}
