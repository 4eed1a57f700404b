/*
 * Thrown by ObjectIdGenerator.getObjectId; the cause may be null.
 */
package com.esri.arcgis.bds

class ObjectIdException(message: String, cause: Throwable = null) extends Exception(message, cause)
