// Stand-in for the analytics engine's feature service layer reader (com.esri.arcgis.gae.io.fsvc).
package com.esri.arcgis.gae.io.fsvc

import java.io.IOException
import java.net.{HttpURLConnection, URL, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.geometry.Geometry
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeType}
import com.esri.arcgis.st.{AttributeDataType, Feature, FeatureSchema}
import com.esri.core.geometry.{OperatorImportFromJson, OperatorIntersects, Geometry => CoreGeometry}
import org.apache.spark.{Partition, TaskContext}
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

/**
 * The features of a feature service layer, read through its REST `query` operation in pages
 * (`resultOffset`, `resultRecordCount` of the layer's `maxRecordCount`, while the service says
 * `exceededTransferLimit`), in one partition; nothing is queried before the features are read.
 */
class FeatureServiceLayerRDD private(ga: GAContext, val url: String, schema: FeatureSchema,
                                     query: FeatureServiceLayerRDD.Query) extends FeatureRDD(ga, Nil) {

  override lazy val featureSchema: FeatureSchema = schema

  lazy val metadata: FeatureMetadata = FeatureMetadata.fromFeatureSchema(schema)

  override protected def getPartitions: Array[Partition] = Array(new Partition { val index = 0 })

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = query.features
}

/** Reads the features of a feature service layer through its REST `query` operation. */
object FeatureServiceLayerRDD {

  /**
   * The features of the layer at `url` that `queryFilter` selects (without one, the filter of the
   * URL's own `where` and `outFields`), queried with `token`: the layer definition gives the schema
   * (its attributes cut to the fields asked for, names the layer lacks left to the caller), the
   * where clause and the fields go to the service, the extent is applied to the features read; the
   * time interval is not asked for. `hosted` (the layer is on this site's hosting server) changes
   * nothing in how it is read.
   */
  def apply(ga: GAContext, url: String, queryFilter: Option[QueryFilter], token: Option[String],
            hosted: Boolean = false): FeatureRDD = {
    val layerUrl = url.takeWhile(_ != '?').stripSuffix("/")
    val filter = queryFilter.getOrElse(ServiceLayerURL(url).queryFilter)
    val definitionJson = request(layerUrl, Map("f" -> "json") ++ token.map("token" -> _))
    val definition = FeatureServiceLayerDefinition(definitionJson)
    val visible = definition.visibleFeatureSchema
    val schema = filter.fieldFilter.someFields match {
      case Some(names) => visible.copy(attributes = visible.attributes.filter(a => names.exists(_.equalsIgnoreCase(a.name))))
      case None => visible
    }
    val timeFields = Seq(definition.startTimeFieldName, definition.endTimeFieldName).flatten
      .filter(f => visible.attributeNames.exists(_.equalsIgnoreCase(f)))
    val extent = if (schema.geometry.isEmpty) None else filter.filterExtent.map { e =>
      Option(e.project(schema.sref.orNull).getGeometry).getOrElse(new com.esri.core.geometry.Envelope())
    }
    val pageSize = definitionJson \ "maxRecordCount" match {
      case JInt(n) if n > 0 => Some(n.toInt)
      case _ => None
    }
    new FeatureServiceLayerRDD(ga, layerUrl, schema, Query(layerUrl, token, filter.whereClause.map(_.sql),
      schema, timeFields, definition.startTimeFieldName, definition.endTimeFieldName, extent, pageSize))
  }

  /** A query of the layer's features, page by page, and their reading into features of `schema`. */
  private case class Query(layerUrl: String, token: Option[String], where: Option[String], schema: FeatureSchema,
                           timeFields: Seq[String], startField: Option[String], endField: Option[String],
                           extent: Option[Geometry], pageSize: Option[Int]) {

    private def params(offset: Int): Map[String, String] = {
      val outFields = (schema.attributeNames ++ timeFields.filterNot(t => schema.attributeNames.exists(_.equalsIgnoreCase(t)))).distinct
      Map("f" -> "json", "where" -> where.getOrElse("1=1"),
        "outFields" -> (if (outFields.isEmpty) "*" else outFields.mkString(",")),
        "returnGeometry" -> schema.geometry.isDefined.toString, "resultOffset" -> offset.toString) ++
        pageSize.map("resultRecordCount" -> _.toString) ++ token.map("token" -> _)
    }

    /** The features of every page, each page asked for when the one before it is used up. */
    def features: Iterator[Feature] = {
      var offset = 0
      var more = true
      Iterator.continually(more).takeWhile(identity).flatMap { _ =>
        val page = request(layerUrl + "/query", params(offset))
        val features = (page \ "features").children
        offset += features.size
        more = page \ "exceededTransferLimit" == JBool(true) && features.nonEmpty
        features
      }.map(feature).filter(keep)
    }

    private def keep(f: Feature): Boolean =
      extent.forall(e => !Geometry.isNullOrEmpty(f.geometry) && OperatorIntersects.local().execute(f.geometry, e, schema.sref.orNull, null))

    private def feature(json: JValue): Feature = {
      val attributes = json \ "attributes" match {
        case JObject(fields) => fields
        case _ => Nil
      }
      def value(name: String): JValue = attributes.find(_._1.equalsIgnoreCase(name)).map(_._2).getOrElse(JNull)
      val values: Array[Any] = schema.attributes.map(a => typed(value(a.name), a.dataType)).toArray
      val geometry = json \ "geometry" match {
        case g: JObject if schema.geometry.isDefined =>
          OperatorImportFromJson.local().execute(CoreGeometry.Type.Unknown, compact(render(g))).getGeometry
        case _ => null
      }
      def millis(field: Option[String]): Option[Long] = field.flatMap(f => number(value(f))).map(_.longValue)
      val time: Time = schema.timeType match {
        case Some(TimeType.Interval) => (millis(startField), millis(endField)) match {
          case (Some(s), Some(e)) => Interval(Instant(s), Instant(e))
          case _ => null
        }
        case Some(_) => millis(startField).map(Instant(_)).orNull
        case None => null
      }
      new Feature(values, geometry, time)
    }
  }

  private def number(v: JValue): Option[java.lang.Number] = v match {
    case JInt(i) => Some(i)
    case JLong(l) => Some(l)
    case JDouble(d) => Some(d)
    case JDecimal(d) => Some(d)
    case JString(s) => scala.util.Try(BigDecimal(s.trim)).toOption
    case _ => None
  }

  /** A JSON attribute value as the value of an attribute of type `t`. */
  private def typed(v: JValue, t: AttributeDataType): Any = v match {
    case JNull | JNothing => null
    case _ => t match {
      case AttributeDataType.String => v match {
        case JString(s) => s
        case other => number(other).map(_.toString).getOrElse(compact(render(other)))
      }
      case AttributeDataType.Date => number(v).map(n => new java.sql.Timestamp(n.longValue)).orNull
      case AttributeDataType.Int8 => number(v).map(_.byteValue).orNull
      case AttributeDataType.Int16 => number(v).map(_.shortValue).orNull
      case AttributeDataType.Int32 => number(v).map(_.intValue).orNull
      case AttributeDataType.Int64 => number(v).map(_.longValue).orNull
      case AttributeDataType.Float32 => number(v).map(_.floatValue).orNull
      case AttributeDataType.Float64 => number(v).map(_.doubleValue).orNull
    }
  }

  /**
   * POSTs the form `params` to `url` and returns the JSON answer; throws an IOException with the
   * service's message and details when it answers with an error.
   */
  private def request(url: String, params: Map[String, String]): JValue = {
    val body = params.map { case (k, v) => URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    try {
      connection.setRequestMethod("POST")
      connection.setDoOutput(true)
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      connection.getOutputStream.write(body.getBytes(UTF_8))
      val status = connection.getResponseCode
      val stream = if (status < 400) connection.getInputStream else connection.getErrorStream
      val text = if (stream == null) "" else try new String(stream.readAllBytes(), UTF_8) finally stream.close()
      if (status >= 400) throw new IOException(s"$url answered HTTP $status")
      val json = parse(text)
      json \ "error" match {
        case error: JObject =>
          val details = (error \ "details").children.collect { case JString(d) => d }
          val message = error \ "message" match {
            case JString(m) => m
            case _ => "error"
          }
          throw new IOException(s"$url: $message" + (if (details.isEmpty) "" else details.mkString(" (", "; ", ")")))
        case _ => json
      }
    } finally connection.disconnect()
  }
}
