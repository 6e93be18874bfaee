// Stand-in for the analytics engine's message aggregator (com.esri.arcgis.gae.util.MessageAggregator).
package com.esri.arcgis.gae.util

import com.esri.arcgis.gae.GAContext
import org.apache.spark.{Accumulable, AccumulableParam}

import scala.collection.mutable

/**
 * Counts messages by key, across the tasks of a job, keeping the first `maxTexts` texts (non-null)
 * of each key. Used as the value of a Spark accumulable that takes `(key, text)` pairs.
 */
class MessageAggregator(val maxTexts: Long) extends Serializable {

  private val stats = mutable.LinkedHashMap[Any, MessageAggregator.Stats]()

  /** The count and kept texts of each key seen. */
  def map: Map[Any, MessageAggregator.Stats] = stats.toMap

  def add(key: Any, text: String): MessageAggregator = {
    val s = stats.getOrElse(key, MessageAggregator.Stats(0L, Vector.empty))
    val texts = if (text != null && s.texts.size < maxTexts) s.texts :+ text else s.texts
    stats(key) = MessageAggregator.Stats(s.count + 1, texts)
    this
  }

  def merge(other: MessageAggregator): MessageAggregator = {
    other.stats.foreach { case (key, o) =>
      val s = stats.getOrElse(key, MessageAggregator.Stats(0L, Vector.empty))
      stats(key) = MessageAggregator.Stats(s.count + o.count, (s.texts ++ o.texts).take(maxTexts.toInt))
    }
    this
  }
}

object MessageAggregator {

  /** How often a key was seen, and the texts kept for it. */
  case class Stats(count: Long, texts: Seq[String])

  /** How a Spark accumulable adds to and merges aggregators. */
  class Param extends AccumulableParam[MessageAggregator, (Any, String)] {
    override def addAccumulator(r: MessageAggregator, t: (Any, String)): MessageAggregator = r.add(t._1, t._2)
    override def addInPlace(r1: MessageAggregator, r2: MessageAggregator): MessageAggregator = r1.merge(r2)
    override def zero(initialValue: MessageAggregator): MessageAggregator = new MessageAggregator(initialValue.maxTexts)
  }

  /** The texts kept per key when not said otherwise. */
  val DefaultMaxTexts: Long = 10L

  /** A new accumulable aggregator of the context's Spark context, keeping up to `maxTexts` texts per key. */
  def apply(ga: GAContext, maxTexts: Long = DefaultMaxTexts): Accumulable[MessageAggregator, (Any, String)] =
    ga.sparkContext.accumulable(new MessageAggregator(maxTexts))(new Param)
}
