// Stand-in for the GP server's REST endpoints: the hosted feature services (definitions, layers,
// query, generateRenderer), the geocode service (GeocodeRest), the data items and their manifests;
// service definitions are kept as rest/services/<folder>/<name>.FeatureServer.json in the runtime folder.
package com.esri.arcgis.host

import java.io.File
import java.sql.Timestamp

import com.esri.arcgis.bds.elastic.BDSClient
import com.esri.arcgis.datasourcesGDB.SdeWorkspace
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.dataspace.{DataItem, DataItemFilter, DataItemManifest, DataItemType}
import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.gae.io.sql.WhereClause
import com.esri.arcgis.geodatabase.esriFieldType.esriFieldTypeGeometry
import com.esri.arcgis.geometry.{CoreGeometry, IGeometry}
import com.esri.arcgis.host.RestServer._
import com.esri.arcgis.st.geometry.ImplicitGeometryOps
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema}
import org.json4s._

import scala.collection.JavaConverters._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/** The server's endpoints: hosted feature services under the server URL, data items under its admin URL. */
private[host] object ServerRest {

  private val AdminService = """/rest/admin/services/(?:([^/]+)/)?([^/]+)/FeatureServer(?:/(.+))?""".r
  private val Service = """/rest/services/(?:([^/]+)/)?([^/]+)/FeatureServer(?:/(.+))?""".r
  private val Catalog = """/rest/services/(?:.+/)?([^/]+)/BigDataCatalogServer(?:/.*)?""".r
  private val LayerOp = """(\d+)(?:/([A-Za-z]+))?""".r
  private val ManifestUpdate = """/admin/data/items(/.+)/manifest/update""".r
  private val Manifest = """/admin/data/items(/.+)/manifest""".r
  private val ItemPath = """/admin/data/items(/.+)""".r

  /** What hosted layers get as capabilities when their definition names none. */
  private val LayerCapabilities = "Create,Editing,Query,Update,Delete"

  /** The answer to a server request (path after the server URL). */
  def handle(path: String, req: Request, user: String): JValue = path.stripSuffix("/") match {
    // Only addToDefinition and a layer's updateDefinition are answered; the server's admin API
    // also offers deleteFromDefinition and a service-level updateDefinition, which get 404 here.
    case AdminService(folder, name, op) => op match {
      case null => definition(Option(folder), name)
      case "addToDefinition" => addToDefinition(Option(folder), name, req)
      case LayerOp(id, "updateDefinition") => updateDefinition(Option(folder), name, id.toInt, req)
      case _ => fail(404, "Not found: " + path)
    }
    case Service(folder, name, op) => op match {
      case null => serviceJson(definition(Option(folder), name))
      case LayerOp(id, null) => layerJson(definition(Option(folder), name), id.toInt)
      case LayerOp(id, "query") => query(definition(Option(folder), name), id.toInt, req)
      case LayerOp(id, "generateRenderer") => generateRenderer(definition(Option(folder), name), id.toInt, req)
      case _ => fail(404, "Not found: " + path)
    }
    case geocode if GeocodeRest.isService(geocode) => GeocodeRest.handle(geocode, req)
    case Catalog(share) => catalog(share)
    case "/admin/data/findItems" => findItems(req)
    case ManifestUpdate(itemPath) => updateManifest(dataItem(itemPath), req)
    case Manifest(itemPath) =>
      val manifest = dataspace.getDataItemManifest(dataItem(itemPath).getPath)
      if (manifest == null) fail(404, s"Data item '$itemPath' has no manifest.") else parseJson(manifest.toString, "manifest")
    case ItemPath(itemPath) => itemJson(dataItem(itemPath))
    case _ => fail(404, "Not found: " + path)
  }

  private def serviceFile(folder: Option[String], name: String): File =
    new File(new File(stateDir, "services" + folder.map("/" + _).getOrElse("")), name + ".FeatureServer.json")

  private def serviceUrl(folder: Option[String], name: String): String =
    Site.serverUrl + "/rest/services" + folder.map("/" + _).getOrElse("") + "/" + name + "/FeatureServer"

  /** Creates an empty hosted feature service over the data item at `dataItemPath`; its URL. */
  def createService(folder: String, name: String, itemId: String, capabilities: String, maxRecordCount: Int,
                    dataItemPath: String): String = {
    val file = serviceFile(Some(folder), name)
    if (Option(file.getParentFile.list).exists(_.exists(_.equalsIgnoreCase(file.getName))))
      fail(400, s"Service name '$name' already exists for the organization.")
    writeJson(file, JObject(
      "serviceItemId" -> JString(itemId), "name" -> JString(name), "type" -> JString("FeatureServer"),
      "capabilities" -> JString(capabilities), "maxRecordCount" -> JInt(maxRecordCount),
      "adminServiceInfo" -> JObject("name" -> JString(name), "type" -> JString("FeatureServer"),
        "database" -> JObject("datasource" -> JObject("name" -> JString(dataItemPath)))),
      "layers" -> JArray(Nil), "tables" -> JArray(Nil)))
    serviceUrl(Some(folder), name)
  }

  /** Deletes the hosted service at `url`, if this server has it. */
  def deleteService(url: String): Unit = url.stripPrefix(Site.serverUrl) match {
    case Service(folder, name, null) if url.startsWith(Site.serverUrl) => serviceFile(Option(folder), name).delete()
    case _ =>
  }

  /** The data item path of the site's managed store of that type (`spatiotemporal` or `relational`). */
  def managedStorePath(dataSourceType: String): String = {
    val (typeName, fits) = dataSourceType match {
      case "spatiotemporal" =>
        ("nosql", (i: DataItem) => Option(i.getInfo).exists(_.optString("dsFeature", "").equalsIgnoreCase("spatioTemporal")))
      case "relational" => ("egdb", (_: DataItem) => true)
      case other => fail(400, s"Unsupported dataSourceType '$other'.")
    }
    val managed = new java.util.ArrayList[DataItem]()
    dataspace.getAllItems("/", DataItemFilter.newManagedFilter(true), managed)
    managed.asScala.find(i => i.getType.getName == typeName && fits(i)).map(_.getPath)
      .getOrElse(fail(400, s"The site has no managed $dataSourceType data store."))
  }

  private def definition(folder: Option[String], name: String): JObject = readJson(serviceFile(folder, name)) match {
    case Some(o: JObject) => o
    case _ => fail(404, s"Service '${folder.map(_ + "/").getOrElse("")}$name.FeatureServer' does not exist.")
  }

  private def layers(definition: JValue): List[JObject] =
    ((definition \ "layers").children ++ (definition \ "tables").children).collect { case o: JObject => o }

  private def layer(definition: JValue, id: Int): JObject =
    layers(definition).find(_ \ "id" == JInt(id)).getOrElse(fail(400, s"Invalid layer id: $id"))

  private def set(o: JObject, key: String, value: JValue): JObject =
    if (o.obj.exists(_._1 == key)) JObject(o.obj.map { case (k, v) => k -> (if (k == key) value else v) })
    else JObject(o.obj :+ (key -> value))

  /** Adds the `layers` and `tables` of `addToDefinition` with new ids (0, 1, ...); their ids. */
  private def addToDefinition(folder: Option[String], name: String, req: Request): JValue = {
    val add = parseJson(req.required("addToDefinition"), "addToDefinition")
    var service = definition(folder, name)
    var next = (layers(service).flatMap(l => (l \ "id") match {
      case JInt(i) => Some(i.toInt)
      case _ => None
    }) :+ -1).max + 1
    val added = for (kind <- List("layers", "tables") if (add \ kind) != JNothing) yield {
      val defs = (add \ kind).children.collect { case o: JObject => o }.map { o =>
        val withId = set(o, "id", JInt(next))
        next += 1
        if (o \ "capabilities" == JNothing) set(withId, "capabilities", JString(LayerCapabilities)) else withId
      }
      service = set(service, kind, JArray((service \ kind).children ++ defs))
      kind -> JArray(defs.map(d => JObject("name" -> (d \ "name"), "id" -> (d \ "id"))))
    }
    writeJson(serviceFile(folder, name), service)
    JObject(("success" -> JBool(true)) :: added)
  }

  /** Sets the members of the layer given in `updateDefinition` (e.g. its `drawingInfo`). */
  private def updateDefinition(folder: Option[String], name: String, id: Int, req: Request): JValue = {
    val changes = parseJson(req.required("updateDefinition"), "updateDefinition") match {
      case JObject(fields) => fields
      case _ => fail(400, "'updateDefinition' is not a JSON object")
    }
    val service = definition(folder, name)
    layer(service, id)
    val updated = List("layers", "tables").foldLeft(service) { (s, kind) =>
      set(s, kind, JArray((s \ kind).children.map {
        case l: JObject if l \ "id" == JInt(id) => changes.foldLeft(l) { case (o, (k, v)) => set(o, k, v) }
        case other => other
      }))
    }
    writeJson(serviceFile(folder, name), updated)
    JObject("success" -> JBool(true))
  }

  private def serviceJson(service: JObject): JValue = {
    def summary(kind: String) = JArray((service \ kind).children.map { l =>
      JObject(List("id", "name", "geometryType").map(k => k -> (l \ k)).filter(_._2 != JNothing))
    })
    JObject("serviceItemId" -> (service \ "serviceItemId"), "capabilities" -> (service \ "capabilities"),
      "maxRecordCount" -> (service \ "maxRecordCount"), "layers" -> summary("layers"), "tables" -> summary("tables"))
  }

  /** The layer's definition as a client sees it: without the admin parts. */
  private def layerJson(service: JObject, id: Int): JValue = {
    val l = layer(service, id)
    set(JObject(l.obj.filterNot(f => f._1 == "adminLayerInfo" || f._1 == "datasource")), "maxRecordCount",
      service \ "maxRecordCount")
  }

  /**
   * The features of the layer's table in the data store named by the service, as JSON
   * features (`{"attributes": {...}, "geometry": {...}}`): the one place the hosted layers read
   * their data.
   */
  def readFeatures(item: DataItem, tableName: String): Iterator[JObject] = item.getType.getName match {
    case "nosql" =>
      BDSClient.readFeatures(item.getInfo.getString("clusterName"), tableName).map { f =>
        val attributes = JObject(f.attributes.toList.map { case (name, v) => name -> attribute(v) })
        JObject(("attributes" -> attributes) :: f.geometry.map(g => "geometry" -> parseJson(g, "geometry")).toList)
      }
    case "egdb" =>
      val table = new SdeWorkspace(item.getInfo.getString("connectionString")).openTable(tableName)
      val fields = (0 until table.getFields.getFieldCount).map(table.getFields.getField)
      val (shape, columns) = fields.indices.partition(fields(_).getType == esriFieldTypeGeometry)
      val cursor = table.search(null, false)
      Iterator.continually(cursor.nextFeature()).takeWhile(_ != null).map { row =>
        val geometry = shape.flatMap(i => Option(row.getValue(i))).map(g => "geometry" -> parseJson(
          CoreGeometry.toCore(g.asInstanceOf[IGeometry]).toEsriJson, "geometry"))
        JObject(("attributes" -> JObject(columns.map(i => fields(i).getName -> attribute(row.getValue(i))).toList)) :: geometry.toList)
      }
    case other => fail(400, s"Data item '${item.getPath}' of type '$other' holds no hosted layers.")
  }

  /** An attribute value as JSON: dates as epoch milliseconds. */
  private def attribute(v: Any): JValue = v match {
    case null => JNull
    case t: Timestamp => JInt(t.getTime)
    case d: Double => JDouble(d)
    case f: Float => JDouble(f)
    case n: Number => JInt(n.longValue)
    case b: Boolean => JBool(b)
    case other => JString(other.toString)
  }

  private def layerFeatures(service: JObject, layer: JObject): Iterator[JObject] = {
    val path = string(service \ "adminServiceInfo" \ "database" \ "datasource" \ "name")
      .getOrElse(fail(500, "The service has no data source."))
    val table = string(layer \ "adminLayerInfo" \ "tableName").getOrElse(fail(500, "The layer has no table."))
    readFeatures(dataItem(path), table)
  }

  /** The value of the feature's attribute `name` (matched ignoring case) as a plain value. */
  private def value(feature: JObject, name: String): Any = (feature \ "attributes") match {
    case JObject(fields) => fields.find(_._1.equalsIgnoreCase(name)).map(_._2) match {
      case Some(JString(s)) => s
      case Some(JInt(i)) => i.toLong
      case Some(JLong(l)) => l
      case Some(JDouble(d)) => d
      case Some(JDecimal(d)) => d.toDouble
      case Some(JBool(b)) => b
      case _ => null
    }
    case _ => null
  }

  /**
   * `query`: the features of the layer passing `where` (default all), from `resultOffset`, at most
   * `resultRecordCount` of them (no more than the service's `maxRecordCount`), with the
   * `outFields` (default all) and, unless `returnGeometry` is false, the geometry.
   */
  private def query(service: JObject, id: Int, req: Request): JValue = {
    val l = layer(service, id)
    query(service, l, layerFeatures(service, l), req)
  }

  /** `query` of layer `l` of `service`, over the layer's features `all` (read as the answer needs them). */
  private[host] def query(service: JObject, l: JObject, all: => Iterator[JObject], req: Request): JValue = {
    val fields = (l \ "fields").children.collect {
      case f: JObject if string(f \ "type").exists(_ != "esriFieldTypeGeometry") && string(f \ "name").isDefined => f
    }
    val names = fields.map(f => string(f \ "name").get)
    val outFields = req.param("outFields").getOrElse("*").split(",").map(_.trim).filter(_.nonEmpty).toList match {
      case out if out.contains("*") || out.isEmpty => names
      case out => out.map(n => names.find(_.equalsIgnoreCase(n)).getOrElse(fail(400, "Unable to complete operation.", s"Invalid field: $n")))
    }
    val filter = WhereClause(req.param("where").getOrElse("1=1")) match {
      case Success(where) =>
        try where.createFilter(FeatureSchema(names.map(Attribute(_, AttributeDataType.String)), None, None))
        catch { case NonFatal(e) => fail(400, "Unable to complete operation.", String.valueOf(e.getMessage)) }
      case Failure(e) => fail(400, "Unable to complete operation.", "Invalid where clause: " + e.getMessage)
    }
    def number(name: String, default: Int) = req.param(name).map(s => Try(s.toInt).toOption.filter(_ >= 0)
      .getOrElse(fail(400, s"Invalid $name: $s"))).getOrElse(default)
    val max = service \ "maxRecordCount" match {
      case JInt(n) => n.toInt
      case _ => 2000
    }
    val count = number("resultRecordCount", max).min(max)
    val returnGeometry = !req.param("returnGeometry").exists(_.equalsIgnoreCase("false"))
    // Only where, outFields, resultOffset, resultRecordCount and returnGeometry shape this answer;
    // parameters a real query honors, such as geometry, orderByFields or returnCountOnly, are
    // ignored here.
    val selected = all
      .filter(f => filter.accepts(new Feature(names.map(value(f, _)).toArray[Any], null, null)))
      .drop(number("resultOffset", 0)).take(count + 1).toList
    val features = selected.take(count).map { f =>
      val attributes = JObject(outFields.map(n => n -> ((f \ "attributes") match {
        case JObject(fs) => fs.find(_._1.equalsIgnoreCase(n)).map(_._2).getOrElse(JNull)
        case _ => JNull
      })))
      JObject(("attributes" -> attributes) :: (if (returnGeometry && f \ "geometry" != JNothing) List("geometry" -> (f \ "geometry")) else Nil))
    }
    val spatialReference = Seq(l \ "extent" \ "spatialReference", l \ "adminLayerInfo" \ "tableExtent" \ "spatialReference")
      .find(_.isInstanceOf[JObject]).getOrElse(JNothing)
    JObject(List[JField](
      "objectIdFieldName" -> (l \ "objectIdField"), "globalIdFieldName" -> (l \ "globalIdField"),
      "geometryType" -> (l \ "geometryType"), "spatialReference" -> spatialReference,
      "fields" -> JArray(outFields.map(n => fields(names.indexOf(n)))),
      "features" -> JArray(features), "exceededTransferLimit" -> JBool(selected.size > count)
    ).filter(_._2 != JNothing))
  }

  /**
   * `generateRenderer` for a `classBreaksDef` by natural breaks: a class-breaks renderer over the
   * layer's values of the classification field, each class drawn with the base symbol in a color of
   * the algorithmic (HSV) color ramp.
   */
  private def generateRenderer(service: JObject, id: Int, req: Request): JValue = {
    val definition = parseJson(req.required("classificationDef"), "classificationDef")
    // Only class breaks are generated; a uniqueValueDef, which the server's generateRenderer also
    // accepts, is refused here with 400.
    if (!string(definition \ "type").contains("classBreaksDef")) fail(400, "Only a classBreaksDef is supported.")
    val field = string(definition \ "classificationField").getOrElse(fail(400, "classificationField is required."))
    val method = string(definition \ "classificationMethod").getOrElse("esriClassifyNaturalBreaks")
    // Only natural breaks are computed; methods the server also offers, such as equal interval,
    // quantile and standard deviation, are refused here.
    if (method != "esriClassifyNaturalBreaks") fail(400, s"Classification method '$method' is not supported.")
    val breakCount = definition \ "breakCount" match {
      case JInt(n) if n > 0 => n.toInt
      case _ => 5
    }
    val baseSymbol = definition \ "baseSymbol" match {
      case o: JObject => o
      case _ => fail(400, "baseSymbol is required.")
    }
    val values = layerFeatures(service, layer(service, id)).map(value(_, field)).collect {
      case n: Long => n.toDouble
      case d: Double if !d.isNaN => d
    }.toArray.sorted
    if (values.isEmpty) fail(400, s"Field '$field' has no numeric values to classify.")
    val breaks = naturalBreaks(values, breakCount)
    val colors = colorRamp(definition \ "colorRamp", breaks.size)
    val infos = breaks.indices.map { i =>
      val low = if (i == 0) values.head else breaks(i - 1)
      JObject("classMinValue" -> JDouble(low), "classMaxValue" -> JDouble(breaks(i)),
        "label" -> JString(s"$low - ${breaks(i)}"), "description" -> JString(""), "symbol" -> set(baseSymbol, "color", colors(i)))
    }
    JObject("type" -> JString("classBreaks"), "field" -> JString(field), "classificationMethod" -> JString(method),
      "minValue" -> JDouble(values.head), "classBreakInfos" -> JArray(infos.toList))
  }

  /** The upper bounds of at most `k` classes of the sorted values by Jenks natural breaks (on at most 1000 of them). */
  private def naturalBreaks(sorted: Array[Double], k: Int): Seq[Double] = {
    val distinct = sorted.distinct
    if (distinct.length <= k) distinct.toSeq
    else {
      val data = if (sorted.length <= 1000) sorted
      else (0 until 1000).map(i => sorted((i.toLong * (sorted.length - 1) / 999).toInt)).toArray
      val n = data.length
      val lower = Array.ofDim[Int](n + 1, k + 1)
      val variance = Array.fill(n + 1, k + 1)(Double.PositiveInfinity)
      for (j <- 1 to k) {
        lower(1)(j) = 1
        variance(1)(j) = 0
      }
      for (l <- 2 to n) {
        var (s1, s2, w, v) = (0.0, 0.0, 0, 0.0)
        for (m <- 1 to l) {
          val i3 = l - m + 1
          val x = data(i3 - 1)
          s1 += x
          s2 += x * x
          w += 1
          v = s2 - s1 * s1 / w
          val i4 = i3 - 1
          if (i4 != 0) for (j <- 2 to k if variance(l)(j) >= v + variance(i4)(j - 1)) {
            lower(l)(j) = i3
            variance(l)(j) = v + variance(i4)(j - 1)
          }
        }
        lower(l)(1) = 1
        variance(l)(1) = v
      }
      val breaks = new Array[Double](k)
      breaks(k - 1) = data(n - 1)
      var c = n
      for (j <- k to 2 by -1) {
        breaks(j - 2) = data(lower(c)(j) - 2)
        c = lower(c)(j) - 1
      }
      breaks.toSeq.distinct
    }
  }

  /** `n` colors from `fromColor` to `toColor` of an algorithmic color ramp, interpolated in HSV. */
  private def colorRamp(ramp: JValue, n: Int): Seq[JValue] = {
    // Only an algorithmic ramp is read; a multipart color ramp, which the server also accepts, is
    // refused here with 400.
    if (!string(ramp \ "type").contains("algorithmic")) fail(400, "Only an algorithmic colorRamp is supported.")
    def rgba(key: String): Seq[Double] = (ramp \ key).children.collect {
      case JInt(i) => i.toDouble
      case JDouble(d) => d
    } match {
      case Seq(r, g, b) => Seq(r, g, b, 255.0)
      case c @ Seq(_, _, _, _) => c
      case _ => fail(400, s"colorRamp.$key is not a color.")
    }
    def hsv(c: Seq[Double]): Seq[Double] = {
      val Seq(r, g, b) = c.take(3).map(_ / 255)
      val (max, min) = (r max g max b, r min g min b)
      val d = max - min
      val h = if (d == 0) 0.0 else if (max == r) 60 * (((g - b) / d) % 6) else if (max == g) 60 * ((b - r) / d + 2) else 60 * ((r - g) / d + 4)
      Seq((h + 360) % 360, if (max == 0) 0.0 else d / max, max)
    }
    def rgb(h: Double, s: Double, v: Double): Seq[Double] = {
      val c = v * s
      val x = c * (1 - math.abs((h / 60) % 2 - 1))
      val (r, g, b) = (h / 60).toInt match {
        case 0 => (c, x, 0.0)
        case 1 => (x, c, 0.0)
        case 2 => (0.0, c, x)
        case 3 => (0.0, x, c)
        case 4 => (x, 0.0, c)
        case _ => (c, 0.0, x)
      }
      Seq(r, g, b).map(u => (u + v - c) * 255)
    }
    val (from, to) = (rgba("fromColor"), rgba("toColor"))
    val (hsvFrom, hsvTo) = (hsv(from), hsv(to))
    (0 until n).map { i =>
      val t = if (n == 1) 0.0 else i.toDouble / (n - 1)
      val Seq(h, s, v) = hsvFrom.zip(hsvTo).map { case (a, b) => a + (b - a) * t }
      JArray((rgb(h, s, v) :+ (from(3) + (to(3) - from(3)) * t)).map(c => JInt(math.round(c).toInt)).toList)
    }
  }

  private def dataspace = SiteManager.getInstance().getDataspaceManager

  private def dataItem(path: String): DataItem =
    Option(dataspace.findItemByPath(path)).getOrElse(fail(404, s"Data item '$path' does not exist."))

  /**
   * The item as site.json writes it, without the manifest it was registered with; the folder
   * `path` of a file share's connection string, when relative, is made absolute against the site
   * folder.
   */
  private def itemJson(item: DataItem): JValue = {
    val json = SiteConfig.array(SiteConfig.json, "dataItems").find(d => string(d \ "path").contains(item.getPath)).get
    val folderShare = item.getType.getName == "bigDataFileShare" &&
      string(json \ "info" \ "connectionType").exists(t => t == "fileShare" || t == "hdfs")
    (json removeField (_._1 == "manifest")) transformField {
      case ("connectionString", JString(connection)) if folderShare =>
        "connectionString" -> JString(Try(parseJson(connection, "connectionString")).toOption.map {
          case o: JObject => render(o transformField {
            case ("path", JString(p)) if !p.contains(":") && !new File(p).isAbsolute => "path" -> JString(SiteConfig.resolve(p).getPath)
          })
          case _ => connection
        }.getOrElse(connection))
    }
  }

  /** `findItems`: the items of the `types` given (a comma list), `managed` or not, of the `id` given. */
  private def findItems(req: Request): JValue = {
    val filters = Seq(
      req.param("types").map { types =>
        val known = types.split(",").map(_.trim).flatMap(t => Try(DataItemType.fromName(t)).toOption)
        DataItemFilter.newTypesOnlyFilter(java.util.Arrays.asList(known: _*))
      },
      req.param("managed").map(m => DataItemFilter.newManagedFilter(m.equalsIgnoreCase("true"))),
      req.param("id").map(DataItemFilter.newIdFilter)).flatten
    val all = new java.util.ArrayList[DataItem]()
    dataspace.getAllItems("/", null, all)
    JObject("items" -> JArray(all.asScala.filter(i => filters.forall(_.`match`(i))).map(itemJson).toList))
  }

  /** `manifest/update`: stores the uploaded `manifest` file as the item's manifest. */
  private def updateManifest(item: DataItem, req: Request): JValue = {
    val text = req.files.get("manifest").orElse(req.param("manifest")).getOrElse(fail(400, "'manifest' is required"))
    parseJson(text, "manifest")
    dataspace.putDataItemManifest(new DataItemManifest(text), item.getPath)
    JObject("status" -> JString("success"))
  }

  /** A big data catalog service of a share: the id of the share's data item (the item whose path ends in the share's name). */
  private def catalog(share: String): JValue = {
    val all = new java.util.ArrayList[DataItem]()
    dataspace.getAllItems("/", null, all)
    all.asScala.find(i => i.getType.getName == "bigDataFileShare" && i.getPath.split("/").lastOption.contains(share))
      .map(i => JObject("dataStoreID" -> JString(i.getId))).getOrElse(fail(404, s"No big data file share '$share'."))
  }
}
