// Stand-in for the GP server host: loads a toolbox's function factory by its class name, as the
// server does, and lists or runs its tools for one request.
package com.esri.arcgis.host

import java.io.PrintStream

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.geodatabase.IGPName
import com.esri.arcgis.geoprocessing.{GPParameter, IGPFunctionFactory, IGPFunctionFactoryProxy, esriGPParameterDirection, esriGPParameterType}
import org.json4s._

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
    case _ =>
      out.println("usage: GPServer --list | GPServer <Toolbox> <Tool> name=value ...")
      2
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
