// Stand-in for the analytics engine's dynamic scope (com.esri.arcgis.st.util.HasScope).
package com.esri.arcgis.st.util

import scala.util.DynamicVariable

/**
 * A value that can be made the current one of its kind for the duration of a block; the kind's
 * companion (a [[HasScope.Companion]]) answers which one is current.
 */
abstract class HasScope[T](companion: HasScope.Companion[T]) {

  /** Takes the companion of `T` from the implicit scope (the companion object of `T`). */
  def this()(implicit companion: HasScope.Companion[T], d: DummyImplicit) = this(companion)

  /** Runs `block` with this as the current value of its kind. */
  def withScope[R](block: => R): R = companion.withValue(this.asInstanceOf[T])(block)
}

/** Scope helpers. */
object HasScope {

  /** Runs `block` with each of `scopes` current, the first outermost. */
  def withScope[R](scopes: HasScope[_]*)(block: => R): R =
    scopes.foldRight(() => block)((scope, inner) => () => scope.withScope(inner()))()

  /**
   * The companion of a scoped kind. The current value is per thread (inherited by threads started
   * inside the scope), or one for the whole JVM when `isSingleton`.
   */
  trait Companion[T] {
    implicit def companionOf: Companion[T] = this

    def isSingleton: Boolean = false

    private val local = new DynamicVariable[Option[T]](None)
    @volatile private var global: Option[T] = None

    def getOption: Option[T] = if (isSingleton) global else local.value

    def get: T = getOption.getOrElse(throw new IllegalStateException(s"No ${getClass.getSimpleName.stripSuffix("$")} in scope"))

    private[util] def withValue[R](value: T)(block: => R): R =
      if (isSingleton) {
        val previous = global
        global = Some(value)
        try block finally global = previous
      } else local.withValue(Some(value))(block)
  }
}
