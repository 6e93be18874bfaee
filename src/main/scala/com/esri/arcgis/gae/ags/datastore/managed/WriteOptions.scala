/*
 * Holds write settings: a failure-handling choice that defaults to LogAndContinue when none is
 * given.
 */
package com.esri.arcgis.gae.ags.datastore.managed

case class WriteOptions(failureHandling:FeatureWriteFailureHandling = FeatureWriteFailureHandling.LogAndContinue)

/**
 * Sealed, so the three objects below are its only cases and matches on it can be checked for
 * completeness.
 */
sealed trait FeatureWriteFailureHandling
object FeatureWriteFailureHandling {
  object LogAndContinue extends FeatureWriteFailureHandling
  object IgnoreAndContinue extends FeatureWriteFailureHandling
  object FailAll extends FeatureWriteFailureHandling
}
