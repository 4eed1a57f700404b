package com.esri.arcgis.bds.utility

/**
 * Exception thrown when initialization fails.
 *
 * @param errorMessage error message
 */
case class InitializationException(errorMessage: String) extends Throwable(errorMessage)
