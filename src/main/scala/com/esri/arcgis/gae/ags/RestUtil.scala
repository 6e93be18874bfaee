/*
 * Sends form-encoded or multipart HTTP requests to a REST endpoint and turns the response into a
 * typed value. post turns a parameter map into form fields and hands them to call. call opens the
 * connection, adds the handler's extra fields and an optional token, picks the body encoding,
 * writes the body, checks the status and passes the response stream to an implicitly chosen
 * ResponseHandler. The JSON handler runs assertResponseSuccess, which throws ServerException when
 * the body reports an error. Any non-fatal failure is logged and returned as a Failure rather than
 * thrown.
 */
package com.esri.arcgis.gae.ags

import java.io._
import java.net.{HttpURLConnection, URL}
import javax.net.ssl._

import com.esri.arcgis.gae.l10n.LocalizableLogger
import org.json4s.JsonAST.JObject
import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.collection.mutable.ArrayBuffer
import scala.io.Source
import scala.reflect.classTag
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

private[gae] object RestUtil {

  private val log = LocalizableLogger.forClass(classTag[RestUtil.type])

  /**
   * A single FormPlainTextFileEntity among the entities switches the whole request body to
   * multipart encoding.
   */
  sealed trait PostEntity
  case class FormFieldEntity(name:String, value:String) extends PostEntity
  case class FormPlainTextFileEntity(name:String, fileName:String, fileData:String) extends PostEntity

  /**
   * The same fixed value is declared in the Content-Type header and written between parts, so both
   * places must stay in step.
   */
  private val multiPartBoundary = "----------------a34v0da"

  /**
   * The implementation is picked by implicit resolution on T, and its extraEntities are appended
   * to every request it handles.
   */
  trait ResponseHandler[T]{
    def handleResponse(response:InputStream):T
    def extraEntities:Seq[FormFieldEntity] = Nil
  }

  object ResponseHandler {
    /**
     * Parses the whole stream as JSON and throws ServerException if the body signals an error; the
     * added f=json field asks the server for a JSON reply.
     */
    implicit object jsonResponseHandler extends ResponseHandler[JValue] {
      override def handleResponse(response:InputStream):JValue = {
        val json = parse(response)
        assertResponseSuccess(json)
        json
      }
      override def extraEntities = Seq(FormFieldEntity("f","json"))
    }
    /**
     * Reads the entire body as UTF-8 text and adds no extra form fields.
     */
    implicit object stringResponseHandler extends ResponseHandler[String] {
      override def handleResponse(response:InputStream):String = {
        Source.fromInputStream(response, "UTF-8").mkString
      }
    }
  }

  /**
   * Body fields are ordered as parameters, then handler fields, then the token; for example
   * post[JValue](u, Some("abc"), postParams = Map("q" -> "1")) sends q=1&f=json&token=abc.
   */
  def post[T](url:String,
              token:Option[String] = None,
              referrer:Option[String] = None,
              postParams:Map[String,String] = Map.empty,
              headers:Map[String,String] = Map.empty,
              ignoreCert:Boolean = false)(implicit handler:ResponseHandler[T]):Try[T] = {
    val entities = postParams.map{case (key,value) => FormFieldEntity(key, value)}
    call[T](url, "POST", token, referrer, entities.toSeq, headers, ignoreCert)
  }

  private[ags] def call[T](urlString:String,
              method:String,
              token:Option[String],
              referrer:Option[String],
              entities:Seq[PostEntity],
              headers:Map[String,String],
              ignoreCert:Boolean)
             (implicit handler:ResponseHandler[T]): Try[T] = {
    try {
      // percent-encode characters above 128 as UTF-8, a run at a time so that surrogate pairs stay whole
      val unicodeEscapedUrlString = "[^\\x00-\\x80]+".r.replaceAllIn(urlString, m => java.net.URLEncoder.encode(m.matched, "UTF-8"))
      val url = new URL(unicodeEscapedUrlString)
      // The cast assumes an http or https URL; any other scheme throws, and the exception is
      // caught below.
      val connection = url.openConnection.asInstanceOf[HttpURLConnection]
      connection.setRequestMethod (method)
      connection.setDoInput (true)
      connection.setDoOutput (true)
      if ("https" == url.getProtocol) {
        val sconn = connection.asInstanceOf[HttpsURLConnection]
        // The server's certificate is always checked against the trust store, ignoreCert or not.
        SSLUtil.getContext.foreach(sslcx => sconn.setSSLSocketFactory(sslcx.getSocketFactory))
      }
      headers.foreach(t => {
        val (key,value) = t
        connection.setRequestProperty(key, value)
      })
      // The value is sent under both header spellings.
      referrer foreach {x =>
        connection.setRequestProperty("referrer", x)
        connection.setRequestProperty("referer", x)
      }

      val post = new ArrayBuffer[PostEntity]
      post ++= entities
      post ++= handler.extraEntities
      token foreach {t => post += FormFieldEntity("token", t)}
      val isMultiPart = post.exists(x => x.isInstanceOf[FormPlainTextFileEntity])
      if (isMultiPart) connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + multiPartBoundary)
      else connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      // Connect and read timeouts are each 60 seconds.
      connection.setConnectTimeout(60000)
      connection.setReadTimeout(60000)

      // The body must be fully written and the output stream closed before getInputStream reads
      // the reply.
      val stream = connection.getOutputStream
      try {
        if (isMultiPart) writeMultipartFormData(stream, post)
        else writeFormData(stream, post)
      }
      finally {
        stream.close()
      }

      // For status codes of 400 or above, getInputStream throws IOException itself; the match
      // below catches the remaining codes outside 2xx.
      val responseStream = connection.getInputStream
      try {
        connection.getResponseCode match {
          case httpCode if httpCode < 200 || httpCode >= 300 =>
            throw HttpException(httpCode)
          case _ => // ok
        }
        Success(handler.handleResponse(responseStream))
      }
      finally {
        if (responseStream != null) responseStream.close()
      }
    }
    catch {
      // This branch catches HttpException and ServerException as well as I/O errors, logs them
      // with the URL as it was passed in, and returns them as Failure.
      case NonFatal(e) =>
        log.error(Messages("AGS_REST_ERROR", Map("url" -> urlString, "reason" -> e.getMessage)), e)
        Failure(e)
    }
  }

  /**
   * Keys and values are URL-encoded as UTF-8 and joined as key=value with "&"; a null value
   * produces "key=".
   */
  private def writeFormData(stream:OutputStream, entities:Seq[PostEntity]): Unit = {
    val postData = entities.map {
      case FormFieldEntity(key, value:String) => java.net.URLEncoder.encode(key, "UTF-8") + "=" + java.net.URLEncoder.encode(value, "UTF-8")
      case FormFieldEntity(key, null) => java.net.URLEncoder.encode(key, "UTF-8") + "="
      case _ =>
    }.mkString("&")
    stream.write(postData.getBytes("UTF-8"))
    stream.flush()
  }

  /**
   * Each part starts with a boundary line and ends with CRLF, and the body ends with
   * "--boundary--". The writer is flushed but not closed, because call closes the underlying
   * stream.
   */
  private def writeMultipartFormData(stream:OutputStream, entities:Seq[PostEntity]): Unit = {
    val writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"))
    for (entity <- entities) {
      writer.write("--" + multiPartBoundary + "\r\n")
      entity match {
        case FormFieldEntity(name, value) =>
          writer.write("Content-Disposition: form-data; name=\""+name+"\"\r\n")
          writer.write("\r\n")
          writer.write(value)
        case FormPlainTextFileEntity(name, fileName, text) =>
          writer.write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""+fileName+"\"\r\n")
          writer.write("Content-Type: application/octet-stream\r\n")
          writer.write("\r\n")
          writer.write(text)
      }
      writer.write("\r\n")
    }
    writer.write("--" + multiPartBoundary + "--\r\n")
    writer.flush()
  }

  /**
   * Checks in turn for an "error" object, then "success": false, then "status": "error". For
   * example, {"success":false,"messages":["a","b"]} throws ServerException(Seq("a","b")).
   */
  private[ags] def assertResponseSuccess(returnValue:JValue): Unit = {
    var isError:Boolean = returnValue \ "error" match {
      case JObject(_) => true
      case _ => false
    }
    // a failed operation may also report "success": false or "status": "error"

    if(!isError) {
      isError = returnValue \ "success" match {
        case JBool(b) => !b
        case _ => false
      }
    }
    if (!isError) {
      isError = returnValue \ "status" match {
        case JString("error") => true
        case _ => false
      }
    }
    if (isError) {
      // Searches the whole tree depth-first and stops at the first "message" or "messages" field.
      // A string value gives one message, an array gives each element's values as text, and any
      // other value gives none.
      val messages = returnValue.findField {
        case JField("message", _) => true
        case JField("messages", _) => true
        case _ => false
      } match {
        case Some(JField(_, JString(v))) => Seq(v)
        case Some(JField(_, JArray(v))) => v.map(_.values.toString).toSeq
        case _ => Nil
      }
      throw ServerException(messages)
    }
  }

  /**
   * With messages Seq("a","b"), the exception text is "Server returned error: [a,b]".
   */
  case class ServerException(messages:Seq[String] = Nil, details:Seq[String] = Nil)
    extends Exception("Server returned error: " + messages.mkString("[", ",", "]"))
  case class HttpException(httpCode: Int) extends Exception

}
