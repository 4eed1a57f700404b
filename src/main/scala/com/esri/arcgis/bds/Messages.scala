package com.esri.arcgis.bds

import java.text.MessageFormat
import java.util.ResourceBundle

/**
  * Formats messages defined in the message resource bundle. One would have to explicitly call the appropriate method
  * to get a particular resource.
  */
object Messages {
  private val BUNDLE_NAME: String = "com.esri.arcgis.bds.Messages"
  /**
   * Loaded once when Messages is first used. A missing bundle fails that initialization.
   */
  private val BUNDLE: ResourceBundle = ResourceBundle.getBundle(BUNDLE_NAME)

  /**
    * Returns the message for the specified key.
    *
    * @param key key
    * @return message for the specified key
    */
  def getString(key: String): String = {
    try {
      BUNDLE.getString(key)
    } catch {
      // A missing key yields "!key!" instead of throwing, so the gap shows up in the output.
      case _: Exception => '!' + key + '!'
    }
  }

  /**
    * Returns formatted message with parameters applied.
    *
    * @param key key
    * @param params message parameters
    * @return formatted message with parameters applied.
    */
  def getString(key: String, params: AnyRef*): String = {
    try {
      val message: String = BUNDLE.getString(key)
      formatMessage(message, params: _*)
    } catch {
      case _: Exception => '!' + key + '!'
    }
  }

  private def formatMessage(message: String, params: AnyRef*): String = {
    try {
      MessageFormat.format(message, params: _*)
    } catch {
      // A malformed pattern falls back to the unformatted text.
      case _: Exception => message
    }
  }
}
