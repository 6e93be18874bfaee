// Stand-in for the GP server's log writer (com.esri.arcgis.discovery.logging).
package com.esri.arcgis.discovery.logging

import java.io.{File, FileOutputStream, OutputStreamWriter, PrintWriter}
import java.nio.charset.StandardCharsets
import java.time.Instant

import com.esri.arcgis.discovery.util.SiteConfig
import org.json4s.JString

/**
 * A server log: appends each message at or above its level as one line (time, level, code,
 * message, then any stack trace) to `<logHome>/<name>.log`.
 */
class Logger(name: String, logHome: String, level: Level) {

  private val file = new File(logHome, name.replaceAll("""[\\/:*?"<>|]""", "_") + ".log")

  def getLevel: Level = level

  def log(level: Level, code: LogCode): Unit = log(level, code, null)

  def log(level: Level, code: LogCode, t: Throwable): Unit = {
    if (level.severity >= this.level.severity) LoggerFactory.synchronized {
      file.getParentFile.mkdirs()
      val out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))
      try {
        out.println(s"${Instant.now} ${level.name} ${code.value} ${code.message}")
        if (t != null) t.printStackTrace(out)
      } finally out.close()
    }
  }
}

/** Server logs by name, at the level `logLevel` of site.json. */
object LoggerFactory {

  def getLogger(name: String, logHome: String, etcDir: String, statsDir: String): Logger = {
    val level = SiteConfig.json \ "logLevel" match {
      case JString(s) => Level.fromName(s)
      case _ => Level.INFO
    }
    new Logger(name, logHome, level)
  }
}
