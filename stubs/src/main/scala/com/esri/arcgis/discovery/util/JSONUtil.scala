// Stand-in for the GP server's JSON helpers (com.esri.arcgis.discovery.util).
package com.esri.arcgis.discovery.util

import com.esri.arcgis.discovery.json.JSONObject
import org.json4s._

/** Conversions of JSON objects to plain Java collections. */
object JSONUtil {

  /** The object as a Java map: strings, numbers, booleans, nested maps and lists. */
  def toMap(obj: JSONObject): java.util.Map[String, AnyRef] = {
    val map = new java.util.LinkedHashMap[String, AnyRef]()
    obj.value.obj.foreach { case (k, v) => map.put(k, toJava(v)) }
    map
  }

  private def toJava(v: JValue): AnyRef = v match {
    case o: JObject => toMap(new JSONObject(o))
    case JArray(values) =>
      val list = new java.util.ArrayList[AnyRef]()
      values.foreach(x => list.add(toJava(x)))
      list
    case other => JSONObject.toJava(other)
  }
}
