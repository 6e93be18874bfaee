package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.ags.WebGISContext
import com.esri.arcgis.gae.gp.fn.GAFunction

/**
 * Information injected into the adapter class, in lieu of dependency injection framework.
 */
private[gp] case class GPAdapterContext(
                                         function: GAFunction,
                                         serviceEnvironment: GPServiceEnvironment,
                                         webgisContext: WebGISContext,
                                         messages: UserMessages,
                                         cleanup: CleanupManager,
                                         gaContextProvider: GAContextProvider,
                                         parameters: GPParameterAdapter,
                                         scratchFolder: String,
                                         isDebug: Boolean
                                       )
