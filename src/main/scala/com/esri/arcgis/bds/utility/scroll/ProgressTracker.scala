package com.esri.arcgis.bds.utility.scroll

/** Handles <code>Progress</code>.
  *
  */
trait ProgressTracker {

  /** Called when scrolling starts.
    *
    * @param progress Progress
    */
  def start(progress: Progress): Unit

  /** Called after each batch is read.
    *
    * @param progress Progress
    */
  def update(progress: Progress): Unit

  /** Called when scrolling is done.
    *
    * @param progress Progress
    */
  def done(progress: Progress): Unit
}
