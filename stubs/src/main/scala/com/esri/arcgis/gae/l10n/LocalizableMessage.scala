// Stand-in for the engine's localizable message (com.esri.arcgis.gae.l10n).
package com.esri.arcgis.gae.l10n

import java.util.{MissingResourceException, ResourceBundle}

import scala.util.Failure

/**
 * A message: a key into a resource bundle and the named values of its placeholders.
 *
 * The bundle text names each placeholder in braces, `{name}`; a message built from positional
 * arguments names them by index, `{0}`, `{1}`, .... A placeholder with no value stays as written.
 * A key the bundle lacks (or a missing bundle) gives the key followed by the arguments; formatting
 * never throws.
 *
 * The bundle itself is not serializable: only its base name travels with the message (e.g. inside
 * an exception sent back from a Spark task), and the bundle is loaded again on the other side.
 */
class LocalizableMessage(resourceKey: String, val resourceArgs: Map[String, Any], resources: ResourceBundle)
  extends Serializable {

  private val key: String = resourceKey
  private val baseName: String = if (resources == null) null else resources.getBaseBundleName
  @transient private var bundle: ResourceBundle = resources

  /** The bundle key. */
  def resourceKey(): String = key

  /** The bundle the text comes from (null when there is none). */
  def resourceBundle(): ResourceBundle = {
    if (bundle == null && baseName != null) bundle = LocalizableMessage.loadBundle(baseName)
    bundle
  }

  /** The formatted text. */
  def getMessage: String = {
    val text = Option(resourceBundle()).flatMap { b =>
      try Some(b.getString(key)) catch { case _: MissingResourceException | _: ClassCastException => None }
    }
    text match {
      case Some(t) => LocalizableMessage.format(t, resourceArgs)
      case None if resourceArgs.isEmpty => key
      case None => key + resourceArgs.map { case (k, v) => s"$k=$v" }.mkString(" (", ", ", ")")
    }
  }

  /** An exception carrying this message. */
  def asException(): LocalizableException = new LocalizableException(this, null)

  /** An exception carrying this message, caused by `cause`. */
  def asException(cause: Throwable): LocalizableException = new LocalizableException(this, cause)

  /** A failed `Try` holding `asException()`. */
  def asFailure: Failure[Nothing] = Failure(asException())

  /** A failed `Try` holding `asException(cause)`. */
  def asFailure(cause: Throwable): Failure[Nothing] = Failure(asException(cause))

  override def toString: String = getMessage
}

/** Bundle loading and placeholder filling. */
object LocalizableMessage {
  private val Placeholder = """\{([^{}]+)\}""".r

  /** The bundle of that base name for the default locale, or an empty one of that name when there is none. */
  def loadBundle(baseName: String): ResourceBundle =
    try ResourceBundle.getBundle(baseName) catch { case _: MissingResourceException => new EmptyBundle(baseName) }

  /** A bundle with no keys that still answers its base name. */
  private class EmptyBundle(baseName: String) extends ResourceBundle {
    override def getBaseBundleName: String = baseName
    override protected def handleGetObject(key: String): AnyRef = null
    override def getKeys: java.util.Enumeration[String] = java.util.Collections.emptyEnumeration[String]()
  }

  /** Replaces each `{name}` in `text` by its value in `args`; unknown names stay as written. */
  def format(text: String, args: Map[String, Any]): String =
    Placeholder.replaceAllIn(text, m => {
      val name = m.group(1).trim
      val value = if (args.contains(name)) String.valueOf(args(name)) else m.matched
      java.util.regex.Matcher.quoteReplacement(value)
    })
}
