// Stand-in for the engine's message factory base (com.esri.arcgis.gae.l10n).
package com.esri.arcgis.gae.l10n

import java.util.ResourceBundle

/**
 * A family of messages from one resource bundle, named by its base name. Arguments are given by
 * name (a `Map`, or a function giving one) or by position (a `Seq`, or several values), the latter
 * filling the placeholders `{0}`, `{1}`, ....
 */
abstract class LocalizableMessages(bundleBaseName: String) {

  /** Loaded on first use; an empty bundle when it is missing (messages then show their keys). */
  private lazy val bundle: ResourceBundle = LocalizableMessage.loadBundle(bundleBaseName)

  def apply(key: String): LocalizableMessage = new LocalizableMessage(key, Map.empty, bundle)

  def apply(key: String, args: Map[String, Any]): LocalizableMessage = new LocalizableMessage(key, args, bundle)

  def apply(key: String, args: () => Map[String, Any]): LocalizableMessage = apply(key, args())

  def apply(key: String, args: Seq[Any]): LocalizableMessage =
    apply(key, args.zipWithIndex.map { case (v, i) => i.toString -> v }.toMap)

  def apply(key: String, first: Any, more: Any*): LocalizableMessage = apply(key, first +: more)
}
