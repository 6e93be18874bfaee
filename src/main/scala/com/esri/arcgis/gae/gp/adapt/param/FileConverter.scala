package com.esri.arcgis.gae.gp.adapt.param

import java.io.File

import com.esri.arcgis.datasourcesfile.{DEFile, DEFileType}
import com.esri.arcgis.gae.ags.PortalClient.CreateItemResult
import com.esri.arcgis.gae.gp.fn.{Domain, GPType}
import com.esri.arcgis.gae.gp.{ClientMessages, GPAdapterContext}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.geodatabase.IGPValue
import java.nio.file._
import java.util.regex.{Matcher, Pattern}

/**
  * Converts between a java File and a GPFile.
  */
class FileConverter extends GPInputValueConverter[File] with GPOutputValueConverter[File] {

  private val log = LocalizableLogger.forClass[FileConverter]
  def createGPTypes(domains: Seq[Domain[File]]): Seq[GPType] = {
    Seq(new GPType(new DEFileType, new DEFile))
  }

  override def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[File] = {
    if ("".equals(gpValues.head.getAsText)) None
    else Some(new File(gpValues.head.getAsText))
  }

  override def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: File): Unit = {
    gpValues.head.setAsText(value.toString)
  }

  /**
    *
    * Enables upload of NetCDF files to Portal for Raster Analytics Image Services.
    *
    * OVERVIEW: This involves the following:
    *
    * 1. Get data url path to the local file. This url will be used as the "source path" for Portal's REST "addItem" operation:
    *     https://<org>.maps.arcgis.com/sharing/rest/content/users/<username>/items/<itemId>/addItem
    *
    * 2. Upload the file to Portal.
    *
    * 3. Check the upload status of the file to Portal, and inform the raster analyst / python developer upon failure.
    *
    * ARGS:
    *   ctx         - required by other methods in the value converter (eg. to enable getPortalClientDataUrl as well).
    *   gpValues    - passed on to the upload.
    *   value: File - the file itself.
    *
    */

  /**
    * Coordinates the uploading of netcdf to portal and uses two helper methods depending on the status of the upload
    * @param ctx - aforementioned, required for several methods
    * @param gpValues - aforementioned, required for file upload
    * @param value: File - aforementioned, in this case it will be a NetCDF file
    */
  def netcdfUpload(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: File): Unit = {

    //Val data url for netcdf file on server, val title name for how it will appear in Portal.
    val dataUrl: String = getPortalClientDataUrl(ctx, value)
    val titleName: String = s"${value.getName.replaceFirst(".nc$","")}"

    //Attempt #1. Attempting to upload file to Portal exactly as the user named it to avoid overwriting others files
    try {

      log.debug(s"Attempting to upload file '$value to Portal")

      uploadFileToPortal(dataUrl, titleName, ctx, gpValues, value, "false")
    }
    //Attempt #2. If the first attempt based on filename was unsuccessful, retry by appending jobid to the filename.
    //This should avoid any issues with overwriting files in Portal.
    catch {
      case _: Throwable =>

        try {
          val oldFilePath: String = ctx.scratchFolder + "\\" + value.getName
          val newFileName: String = s"""${value.getName.replaceFirst(".nc$", "")}_${ctx.serviceEnvironment.jobId}.nc"""

          renameDuplicateFileName(oldFilePath, newFileName)

          log.debug("Upload failed, appending jobid and retrying upload")

          //Retry uploading file to Portal using updated parameters.
          val newDataUrl: String = dataUrl.replaceFirst(Pattern.quote(value.getName) + "$", Matcher.quoteReplacement(newFileName))

          uploadFileToPortal(newDataUrl, titleName, ctx, gpValues, value, "true")
        }

        //Failed to upload the NetCDF file to Portal. Logs the failure to upload.
        catch {
          case e: Throwable => log.warn(ClientMessages.NETCDF_FAILED_PORTAL_UPLOAD, e)

        }
    }
  }

  /**
    * Uploads a file to the portal and checks if the file was successfully uploaded
    * @param dataUrl URL of the file
    * @param title title name the file will have
    * @param ctx aforementioned, required to upload to portal and get necessary properties
    * @param gpValues aforementioned, contains the parameter info
    * @param value aforementioned, is the file itself
    * @param overwriteType determines if files with the same name can be overwritten
    */
  def uploadFileToPortal(dataUrl: String, title: String, ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: File, overwriteType: String ): Unit = {
    val portalAddItemResponse: CreateItemResult = ctx.webgisContext.portal.createItem(
      dataUrl = dataUrl,
      fileType = "netCDF",
      title = title,
      tags = s"""file,netcdf,${ctx.function.name.toLowerCase}""",
      overwrite = overwriteType
    )

    checkPortalFileUploadStatus(portalAddItemResponse, ctx)
  }

  /**
    * Renames the file if there was already a file with the same name in portal
    * @param oldFilePath The filepath of the old file
    * @param newFileName The new name the file will have
    * @return The newly renamed file
    */
  def renameDuplicateFileName(oldFilePath: String, newFileName: String) : Path = {
    val file = new File(oldFilePath)

    val fromPath = file.toPath
    Files.move( fromPath , fromPath.resolveSibling(newFileName) )
  }

  /**
    * Constructs the datapath URL used by Portal to know where it will be moving the file from
    * @param ctx aforementioned, needed to get certain values about the context of the server (such as server name)
    * @param value aforementioned, is the file itself
    * @return URL of the file
    */
  def getPortalClientDataUrl(ctx: GPAdapterContext, value: File): String = {
    val serverRestUrl: String = ctx.webgisContext.self.adminUrl.replaceFirst("admin$", "").replaceFirst("/$","")
    val jobsVirtualDirectoryPath: String = ctx.serviceEnvironment.serviceProperties.get("jobsVirtualDirectory").getOrElse("")
    val servicePath: String = s"""/${ctx.serviceEnvironment.serviceName.toLowerCase}_gpserver/"""
    val jobId: String = ctx.serviceEnvironment.jobId
    val scratchFolder: String = "/scratch/"

    serverRestUrl + jobsVirtualDirectoryPath + servicePath + jobId + scratchFolder +  value.getName
  }

  /**
    * Checks to see if the file was successfully uploaded into portal
    * @param portalAddItemResponse aforementioned, is required to get the fileUploadStatus (required to check the status)
    * @param ctx aforementioned, needed for getting the status and for sending messages if the file failed to upload
    */
  def checkPortalFileUploadStatus(portalAddItemResponse: CreateItemResult, ctx: GPAdapterContext): Unit = {
    //Checks to see if the file was uploaded successfully. Timeout = 2 seconds. This is added to avoid 'spinning'.
    val startTime: Long = System.currentTimeMillis()
    var thresholdDuration: Long = 0

    //Status stays unknown until Portal reports the upload as failed
      var uploadStatusUnknown: Boolean = true

    while (thresholdDuration <= 2000 && uploadStatusUnknown) {

      val fileUploadStatus = ctx.webgisContext.portal.getStatus(portalAddItemResponse.id, None)
      if (fileUploadStatus.status == "failed") {
        ctx.messages.warn(ClientMessages.NETCDF_FAILED_PORTAL_UPLOAD)
        uploadStatusUnknown = false
      }

      val currentTime: Long = System.currentTimeMillis()
      thresholdDuration = currentTime - startTime
      Thread.sleep(500) // Pause execution for 1/2 seconds.
    }
  }

}
