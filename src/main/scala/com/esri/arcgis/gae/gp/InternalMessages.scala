/*
 * Builds geoprocessing, Spark and feature-service messages by passing a fixed key, plus named
 * placeholder values where a message needs them, to the inherited apply of the
 * "com.esri.arcgis.gae.messages" catalogue.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.l10n.LocalizableMessages

object InternalMessages extends LocalizableMessages("com.esri.arcgis.gae.messages") {

  def GP_INTERNAL_ERROR(reason: String) =
    apply("GP_INTERNAL_ERROR", Map("reason" -> reason))

  /**
   * Only getMessage fills the reason, so the exception's type and stack trace are dropped.
   */
  def GP_INTERNAL_ERROR(e: Throwable) =
    apply("GP_INTERNAL_ERROR", Map("reason" -> e.getMessage))

  def GP_TOOL_FAILED(jobId: String, toolName: String, reason: String) =
    apply("GP_TOOL_FAILED", Map("jobId" -> jobId, "toolName" -> toolName, "reason" -> reason))

  /**
   * Keys without placeholders call apply with no map.
   */
  def SPARK_SERVICE_DEFINITION_MISSING =
    apply("SPARK_SERVICE_DEFINITION_MISSING")

  def SPARK_SERVICE_NOT_STARTED =
    apply("SPARK_SERVICE_NOT_STARTED")

  def SPARK_CONTEXT_CREATE_ERROR(reason: String) =
    apply("SPARK_CONTEXT_CREATE_ERROR", Map("reason" -> reason))

  def SPARK_UNEXPECTED_ERROR(reason: String) =
    apply("SPARK_UNEXPECTED_ERROR", Map("reason" -> reason))

  def FEATURE_SERVICE_CREATE_ERROR(reason: String) =
    apply("FEATURE_SERVICE_CREATE_ERROR", Map("reason" -> reason))

  def FEATURE_SERVICE_LAYER_CREATED(serviceUrl: String) =
    apply("FEATURE_SERVICE_LAYER_CREATED", Map("serviceUrl" -> serviceUrl))
}
