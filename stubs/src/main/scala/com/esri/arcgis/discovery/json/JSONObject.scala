// Stand-in for the GP server's JSON object class (com.esri.arcgis.discovery.json), over json4s.
package com.esri.arcgis.discovery.json

import org.json4s._
import org.json4s.jackson.JsonMethods

/**
 * A JSON object read by key. `getX` throws when the key is absent; `optString` gives a default.
 */
class JSONObject private[discovery] (private[discovery] val value: JObject) extends Serializable {

  def this(json: String) = this(JSONObject.parseObject(json))

  private def field(key: String): JValue = value \ key match {
    case JNothing => throw new NoSuchElementException("JSONObject[\"" + key + "\"] not found")
    case v => v
  }

  /** The value at `key` as text (a number or boolean as written). */
  def getString(key: String): String = field(key) match {
    case JString(s) => s
    case v @ (JInt(_) | JLong(_) | JDouble(_) | JDecimal(_) | JBool(_)) => JsonMethods.compact(JsonMethods.render(v))
    case v => throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a string: " + v)
  }

  def getJSONObject(key: String): JSONObject = field(key) match {
    case o: JObject => new JSONObject(o)
    case v => throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not an object: " + v)
  }

  def getJSONArray(key: String): JSONArray = field(key) match {
    case a: JArray => new JSONArray(a)
    case v => throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not an array: " + v)
  }

  /** The value at `key` as text, or `default` when absent or null. */
  def optString(key: String, default: String): String = value \ key match {
    case JNothing | JNull => default
    case _ => getString(key)
  }

  override def toString: String = JsonMethods.compact(JsonMethods.render(value))
}

object JSONObject {
  private[discovery] def parseObject(json: String): JObject = JsonMethods.parse(json) match {
    case o: JObject => o
    case v => throw new IllegalArgumentException("not a JSON object: " + json)
  }

  /** A JSON value as a plain Java value: String, Long, Double, Boolean, JSONObject, JSONArray or null. */
  private[discovery] def toJava(v: JValue): AnyRef = v match {
    case JString(s) => s
    case JInt(i) => if (i.isValidLong) java.lang.Long.valueOf(i.toLong) else i.bigInteger
    case JLong(l) => java.lang.Long.valueOf(l)
    case JDouble(d) => java.lang.Double.valueOf(d)
    case JDecimal(d) => d.bigDecimal
    case JBool(b) => java.lang.Boolean.valueOf(b)
    case o: JObject => new JSONObject(o)
    case a: JArray => new JSONArray(a)
    case _ => null
  }
}

/** A JSON array read by index. */
class JSONArray private[discovery] (private[discovery] val value: JArray) extends Serializable {

  def length(): Int = value.arr.length

  /** The element at `i` as a plain Java value (objects as [[JSONObject]], arrays as [[JSONArray]]). */
  def get(i: Int): AnyRef = JSONObject.toJava(value.arr(i))

  override def toString: String = JsonMethods.compact(JsonMethods.render(value))
}
