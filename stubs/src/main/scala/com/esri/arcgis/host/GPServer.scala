// Stand-in for the GP server host: loads a toolbox's function factory by its class name, as the
// server does, and lists or runs its tools for one request.
package com.esri.arcgis.host

import java.io.{File, PrintStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.{ByteBuffer, ByteOrder}
import java.util.UUID

import com.esri.arcgis.datasourcesfile.DEFolder
import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.geodatabase.{Field, Fields, GPMessage, GPMessages, GeometryDef, IGPName, IGPValue, QueryFilter, RecordSet, esriFieldType}
import com.esri.arcgis.geometry.{CoreGeometry, TextSpatialReference}
import com.esri.arcgis.geoprocessing._
import com.esri.arcgis.system.{Array => AoArray, EnvironmentManager, PropertySet, ServerEnvironment}
import com.esri.core.{geometry => core}
import org.json4s._
import org.json4s.jackson.JsonMethods

/**
 * The start: `GPServer --list` prints each toolbox's tools and their parameters;
 * `GPServer <Toolbox> <Tool> name=value ...` runs one tool (a value `@file` is read from the file).
 */
object GPServer {

  def main(args: Array[String]): Unit = sys.exit(run(args, System.out))

  /** Runs one request; the result is the process exit code. */
  def run(args: Seq[String], out: PrintStream): Int = args match {
    case Seq("--list") =>
      toolboxes.keys.toSeq.sorted.foreach(list(_, out))
      0
    case Seq(toolbox, tool, values @ _*) if toolboxes.contains(toolbox) =>
      try {
        execute(toolbox, tool, values.map { v =>
          val (name, value) = v.span(_ != '=')
          name -> readValue(value.drop(1))
        }, out)
      } catch {
        case e: Exception =>
          out.println(s"ERROR $e")
          1
      }
    case _ =>
      out.println("usage: GPServer --list | GPServer <Toolbox> <Tool> name=value ...")
      2
  }

  /** The cancelled status code of a job's `status.dat`. */
  val CancelledStatus = 7

  private val RunningStatus = 4

  /**
   * Runs the tool as the GP server runs one job: the job's server environment and token, the
   * parameters, the GP environment, then `execute`; prints the messages as they come and then the
   * outputs. The result is non-zero when the tool reported an error.
   */
  def execute(toolbox: String, tool: String, values: Seq[(String, String)], out: PrintStream): Int = {
    RestServer.start()
    val token = portalToken()
    val service = s"System/$toolbox"
    val jobId = "j" + UUID.randomUUID().toString.replace("-", "")
    val serviceJson = SiteConfig.array(SiteConfig.json, "services").find(s => SiteConfig.string(s, "name") == toolbox).get
    val jobsDir = SiteConfig.resolve(SiteConfig.string(serviceJson \ "properties", "jobsDirectory"))
    val workingFolder = new File(jobsDir, s"${service.toLowerCase}_gpserver/$jobId")
    val scratch = new File(workingFolder, "scratch")
    scratch.mkdirs()
    writeStatus(workingFolder, RunningStatus)

    val properties = new PropertySet
    properties.setProperty("requestProperties", s"""{"token":"$token"}""")
    properties.setProperty("CfgName", service)
    properties.setProperty("CfgType", "GPServer")
    EnvironmentManager.setEnvironment(EnvironmentManager.ServerEnvironmentUID, new ServerEnvironment(properties, jobId))
    val cancel = watchForCancel(workingFolder)
    try {
      val function = factory(toolbox).getFunction(tool)
      if (function == null) throw new IllegalArgumentException(s"unknown tool: $toolbox/$tool")
      val parameterInfo = function.getParameterInfo()
      val parameters = (0 until parameterInfo.getCount()).map(parameterInfo.getElement(_).asInstanceOf[GPParameter])
      val environment = new GPEnvironmentManager
      val scratchFolder = new DEFolder
      scratchFolder.setAsText(scratch.getPath)
      environment.setEnvironment("scratchWorkspace", scratchFolder)
      values.foreach { case (name, value) =>
        parameters.find(_.getName() == name) match {
          case Some(parameter) =>
            parameter.getDomain() match {
              case domain: GPCodedValueDomain =>
                val codes = (0 until domain.getCodeCount()).map(domain.getCodeValue)
                if (!codes.contains(value)) throw new IllegalArgumentException(s"$name: $value is not one of ${codes.mkString(", ")}")
              case _ =>
            }
            setValue(parameter.getValue(), value)
          case None if name == "outputCoordinateSystem" =>
            val coordinateSystem = new GPCoordinateSystem
            coordinateSystem.setAsText(value)
            environment.setEnvironment(name, coordinateSystem)
          case None => throw new IllegalArgumentException(s"$tool has no parameter $name")
        }
      }
      val messages = new GPMessages(m => out.println(messageText(m)))
      function.execute(parameters.foldLeft(new AoArray)((array, p) => { array.add(p); array }), null, environment, messages)
      parameters.filter(_.getDirection() == esriGPParameterDirection.esriGPParameterDirectionOutput)
        .foreach(p => out.println(s"${p.getName()} = ${Option(p.getValue()).map(_.getAsText()).getOrElse("")}"))
      if (messages.isErrored()) 1 else 0
    } finally {
      cancel.interrupt()
      EnvironmentManager.clearEnvironment(EnvironmentManager.ServerEnvironmentUID)
    }
  }

  /** A token of the site's user from the portal's `generateToken`. */
  def portalToken(): String = {
    val user = SiteConfig.json \ "portal" \ "user"
    val form = Seq("username" -> SiteConfig.string(user, "username"), "password" -> SiteConfig.string(user, "password"),
      "referer" -> "GPServer", "expiration" -> "60", "f" -> "json")
      .map { case (k, v) => s"$k=${java.net.URLEncoder.encode(v, "UTF-8")}" }.mkString("&")
    val connection = new java.net.URL(SiteConfig.string(SiteConfig.json \ "portal", "url") + "/sharing/generateToken")
      .openConnection().asInstanceOf[java.net.HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.getOutputStream.write(form.getBytes(StandardCharsets.UTF_8))
    val response = JsonMethods.parse(new String(connection.getInputStream.readAllBytes(), StandardCharsets.UTF_8))
    SiteConfig.string(response, "token")
  }

  private def messageText(message: GPMessage): String =
    if (message.isError()) s"ERROR ${message.getDescription()}"
    else if (message.isWarning()) s"WARNING ${message.getDescription()}"
    else message.getDescription()

  /** A value `@file` is the text of the file. */
  private def readValue(value: String): String =
    if (value.startsWith("@")) new String(Files.readAllBytes(new File(value.drop(1)).toPath), StandardCharsets.UTF_8)
    else value

  /** Writes the job's status as the GP server does: a little-endian int in `status.dat`. */
  def writeStatus(workingFolder: File, status: Int): Unit =
    Files.write(new File(workingFolder, "status.dat").toPath,
      ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(status).array())

  /** While the job runs, a line `cancel` on standard input cancels it. */
  private def watchForCancel(workingFolder: File): Thread = {
    val watcher = new Thread(new Runnable {
      override def run(): Unit = try {
        val in = System.in
        val line = new StringBuilder
        while (!Thread.currentThread().isInterrupted) {
          if (in.available() > 0) {
            in.read() match {
              case -1 => return
              case '\n' =>
                if (line.toString.trim == "cancel") writeStatus(workingFolder, CancelledStatus)
                line.clear()
              case c => line.append(c.toChar)
            }
          } else Thread.sleep(100)
        }
      } catch {
        case _: InterruptedException =>
      }
    }, "cancel-watcher")
    watcher.setDaemon(true)
    watcher.start()
    watcher
  }

  /** Sets a GP value from its command-line text; layers are JSON. */
  private def setValue(gpValue: IGPValue, text: String): Unit = gpValue match {
    case multi: GPMultiValue =>
      JsonMethods.parse(text) match {
        case JArray(layers) => layers.foreach { layer =>
          val member = new GPFeatureRecordSetLayer
          setLayer(member, layer)
          multi.addValue(member)
        }
        case _ => throw new IllegalArgumentException(s"not a JSON array of layers: $text")
      }
    case layer: GPRecordSetValue => setLayer(layer, JsonMethods.parse(text))
    case other => other.setAsText(text)
  }

  /**
   * `{"url": ..., "filter": ...}` is a layer by URL; `{"layerDefinition": ..., "featureSet": ...}` a
   * feature set by value with JSON geometries of the REST API.
   */
  private def setLayer(layer: GPRecordSetValue, json: JValue): Unit = json \ "url" match {
    case JString(url) =>
      layer.setLayerURL(url, null, null)
      json \ "filter" match {
        case JString(where) =>
          val filter = new QueryFilter
          filter.setWhereClause(where)
          layer.setFilterByRef(filter)
        case _ =>
      }
    case _ =>
      val featureSet = json \ "featureSet"
      val srefText = (featureSet \ "spatialReference") match {
        case JNothing => None
        case sr => Some(sr \ "wkid" match {
          case JInt(wkid) => wkid.toString
          case _ => SiteConfig.string(sr, "wkt")
        })
      }
      val fieldList = SiteConfig.array(json \ "layerDefinition", "fields").map { f =>
        (SiteConfig.string(f, "name"), fieldTypes(SiteConfig.string(f, "type").stripPrefix("esriFieldType")))
      }
      val fields = new Fields
      fieldList.foreach { case (name, fieldType) =>
        val field = new Field
        field.setName(name)
        field.setType(fieldType)
        fields.addField(field)
      }
      val geometryType = (json \ "layerDefinition" \ "geometryType", featureSet \ "geometryType") match {
        case (JString(t), _) => Some(t)
        case (_, JString(t)) => Some(t)
        case _ => None
      }
      geometryType.foreach { t =>
        val geometryDef = new GeometryDef
        geometryDef.setGeometryType(geometryTypes(t))
        srefText.foreach(text => geometryDef.setSpatialReferenceByRef(new TextSpatialReference(text)))
        val field = new Field
        field.setName("SHAPE")
        field.setType(esriFieldType.esriFieldTypeGeometry)
        field.setGeometryDefByRef(geometryDef)
        fields.addField(field)
      }
      val rows = SiteConfig.array(featureSet, "features").map { feature =>
        val values = fieldList.map { case (name, fieldType) => attributeValue(feature \ "attributes" \ name, fieldType) }
        val shape = geometryType.map { _ =>
          val geometry = JsonMethods.compact(feature \ "geometry")
          CoreGeometry.fromCore(core.OperatorImportFromJson.local().execute(core.Geometry.Type.Unknown, geometry).getGeometry)
        }
        values ++ shape
      }
      layer.setRecordSetByRef(new RecordSet(fields, rows))
  }

  private val fieldTypes = {
    import esriFieldType._
    Map("SmallInteger" -> esriFieldTypeSmallInteger, "Integer" -> esriFieldTypeInteger,
      "Single" -> esriFieldTypeSingle, "Double" -> esriFieldTypeDouble, "String" -> esriFieldTypeString,
      "Date" -> esriFieldTypeDate, "OID" -> esriFieldTypeOID, "GUID" -> esriFieldTypeGUID,
      "GlobalID" -> esriFieldTypeGlobalID)
  }

  /** The host's geometry type codes of the JSON geometry types. */
  private val geometryTypes = Map("esriGeometryPoint" -> 1, "esriGeometryMultipoint" -> 2,
    "esriGeometryPolyline" -> 3, "esriGeometryPolygon" -> 4)

  /** An attribute as the JVM value of its field type, as the host's rows hold them. */
  private def attributeValue(json: JValue, fieldType: Int): AnyRef = {
    import esriFieldType._
    json match {
      case JNull | JNothing => null
      case JString(text) if fieldType == esriFieldTypeString || fieldType == esriFieldTypeGUID => text
      case JDouble(d) if fieldType == esriFieldTypeDouble => Double.box(d)
      case JDouble(d) if fieldType == esriFieldTypeSingle => Float.box(d.toFloat)
      case JInt(i) => fieldType match {
        case `esriFieldTypeSmallInteger` => Short.box(i.toShort)
        case `esriFieldTypeInteger` | `esriFieldTypeOID` => Int.box(i.toInt)
        case `esriFieldTypeSingle` => Float.box(i.toFloat)
        case `esriFieldTypeDouble` => Double.box(i.toDouble)
        case `esriFieldTypeDate` => new java.sql.Timestamp(i.toLong)
        case _ => i.toString
      }
      case other => throw new IllegalArgumentException(s"attribute value $other does not fit field type $fieldType")
    }
  }

  /** The toolboxes of the site's GP services: name to factory class name. */
  lazy val toolboxes: Map[String, String] = SiteConfig.array(SiteConfig.json, "services").collect {
    case service if (service \ "factory") != JNothing =>
      SiteConfig.string(service, "name") -> SiteConfig.string(service, "factory")
  }.toMap

  /** Creates the toolbox's factory by its class name, handing it the host's proxy. */
  def factory(toolbox: String): IGPFunctionFactory = {
    val className = toolboxes.getOrElse(toolbox, throw new IllegalArgumentException(s"unknown toolbox: $toolbox"))
    val proxy = new IGPFunctionFactoryProxy
    val impl = Class.forName(className).getConstructor(classOf[IGPFunctionFactory]).newInstance(proxy)
      .asInstanceOf[IGPFunctionFactory]
    proxy.attach(impl)
    proxy
  }

  private def list(toolbox: String, out: PrintStream): Unit = {
    val gpFactory = factory(toolbox)
    out.println(toolbox)
    val names = gpFactory.getFunctionNames()
    names.reset()
    Iterator.continually(names.next()).takeWhile(_ != null).foreach { name: IGPName =>
      out.println(s"  ${name.getName()}")
      val parameters = gpFactory.getFunction(name.getName()).getParameterInfo()
      (0 until parameters.getCount()).map(parameters.getElement(_).asInstanceOf[GPParameter]).foreach { p =>
        val direction = if (p.getDirection() == esriGPParameterDirection.esriGPParameterDirectionOutput) "output" else "input"
        val kind = p.getParameterType() match {
          case esriGPParameterType.esriGPParameterTypeRequired => "required"
          case esriGPParameterType.esriGPParameterTypeOptional => "optional"
          case _ => "derived"
        }
        out.println(s"    ${p.getName()}: ${p.getDataType().getClass.getSimpleName} ($direction, $kind)")
      }
    }
  }
}
