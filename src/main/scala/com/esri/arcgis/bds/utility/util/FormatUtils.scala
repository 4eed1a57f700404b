/*
 * Renders a millisecond duration as zero-padded hours, minutes, seconds and milliseconds text.
 */
package com.esri.arcgis.bds.utility.util

import org.apache.commons.lang3.time.DurationFormatUtils

object FormatUtils {
  def formatMilliseconds(timeInMS: Long): String = {
    // For example, 3723004 becomes "01:02:03,004".
    DurationFormatUtils.formatDuration(timeInMS, "HH:mm:ss,SSS")
  }
}
