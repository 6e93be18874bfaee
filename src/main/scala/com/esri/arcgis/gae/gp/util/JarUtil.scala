/*
 * Finds jar files whose base name, with any version suffix removed, fully matches one of the given
 * regex patterns, and expands a jar manifest's Class-Path entries. The directory and class-loader
 * variants each build a list of Paths and pass it to the Seq[Path] matcher.
 */
package com.esri.arcgis.gae.gp.util

import java.io.File
import java.net.{URLClassLoader, URLDecoder}
import java.nio.file._
import java.util.jar._

import scala.collection.JavaConversions._

object JarUtil {

  private def systemClassLoader = ClassLoader.getSystemClassLoader.asInstanceOf[java.net.URLClassLoader]

  // group 1 is the library name, group 2 an optional version suffix
  private val jarLib = s"(.+?)([-_][0-9].*?)?.jar".r

  def findLibraryJars(libraryNamePatterns: Seq[String], paths: Seq[Path]): Seq[String] = {
    // Anchoring makes each pattern match the whole name and not a substring.
    val libraryNamesRegex = libraryNamePatterns.map("^" + _ + "$" r)
    paths filter { path =>
      val fileName = path.getFileName.toString
      fileName match {
        // For "spark-core_2.11-1.6.0.jar" the lazy group 1 gives "spark-core", because "_2" starts
        // the version group.
        case jarLib(name, _*) =>
          libraryNamesRegex.exists(_.findFirstIn(name).isDefined)
        case _ => false
      }
    } map { _.toString }
  }

  def findLibraryJarsInPath(libraryNamePatterns: Seq[String], path: Path): Seq[String] = {
    val list = Files.list(path)
    // The stream is read into a List before close, and it is closed even if iteration throws.
    val paths = try list.iterator().toList finally list.close()
    findLibraryJars(libraryNamePatterns, paths)
  }

  def findLibraryJars(libraries: Seq[String],
                      classLoader: URLClassLoader = systemClassLoader): Seq[String] = {
    val urlPaths: Seq[Path] = classLoader.getURLs.seq collect {
      // Seq[java.net.URL] => Seq[java.nio.file.Path]
      case url if url.getProtocol == "file" =>
        // Only file URLs are kept, and decoding turns escapes such as %20 back into spaces.
        new File(URLDecoder.decode(url.getFile, "UTF-8")).toPath
    }
    findLibraryJars(libraries, urlPaths)
  }

  def readManifestClassPath(jarPath: Path): Seq[String] = {
    val jarFile = new JarFile(jarPath.toString)
    val jarFileParent = jarPath.getParent
    val jarsRelativePaths: Seq[String] = try Option(jarFile.getManifest) match {
      case Some(manifest) =>
        Option(manifest.getMainAttributes.getValue("Class-Path")) match {
          // Entries are split on single spaces, and a missing manifest or attribute gives an empty
          // result.
          case Some(cp) => cp.split(" ")
          case None => Seq()
        }
      case None => Seq()
    } finally jarFile.close()
    // Relative entries resolve against the jar's own directory.
    jarsRelativePaths map {
      jarFileParent.resolve(_)
    } map (_.normalize.toString)
  }

}
