/*
 * Unit tests of the string rules in ServerUtil and RestServiceUtil. They map a layer or service
 * URL to its base service, admin and REST admin URLs, tell the service type, and build dataset
 * URLs; no server is contacted.
 */
package com.esri.arcgis.gae.ags

import org.junit.Assert._
import org.junit.Test

/** The URL rules the layer input handlers and the DataFrame source rest on. */
class ServiceUrlTest {

  private val server = "https://host.example/server"

  @Test def serverUtilMapsLayerAndServiceUrlsWithAndWithoutAFolder(): Unit = {
    assertEquals(s"$server/rest/services/Hosted/trips/FeatureServer",
      ServerUtil.getServiceBaseURL(s"$server/rest/services/Hosted/trips/FeatureServer/0/query"))
    assertEquals(s"$server/rest/services/trips/MapServer", ServerUtil.getServiceBaseURL(s"$server/rest/services/trips/MapServer/2"))
    assertEquals(s"$server/rest/admin/services/Hosted/trips/FeatureServer/0",
      ServerUtil.getRestAdminURL(s"$server/rest/services/Hosted/trips/FeatureServer/0"))
    assertEquals(s"$server/rest/admin/services/trips/FeatureServer", ServerUtil.getRestAdminURL(s"$server/rest/services/trips/FeatureServer"))
    // The admin URL joins the service name and type with a dot, as in
    // "Hosted/trips.FeatureServer". The REST admin URL keeps slashes and any layer index.
    assertEquals(s"$server/admin/services/Hosted/trips.FeatureServer", ServerUtil.getAdminURL(s"$server/rest/services/Hosted/trips/FeatureServer"))
    // The admin base is the server root plus "/admin", whatever follows it in the input.
    assertEquals(s"$server/admin", ServerUtil.getAdminBaseURL(s"$server/rest/services/Hosted/trips/FeatureServer/0"))
    // a service URL is no layer URL, and an image service neither
    for (bad <- Seq(s"$server/rest/services/Hosted/trips/FeatureServer", s"$server/rest/services/trips/ImageServer/0"))
      // failed.get itself throws when the call succeeds, so a URL that is wrongly accepted also
      // fails the test.
      assertTrue(scala.util.Try(ServerUtil.getServiceBaseURL(bad)).failed.get.isInstanceOf[IllegalArgumentException])
  }

  @Test def restServiceUtilTellsTheServiceTypeAndWhatIsSupported(): Unit = {
    assertEquals(Some(ServiceType.FeatureServer), RestServiceUtil.getServiceType(s"$server/rest/services/Hosted/trips/FeatureServer/0"))
    assertEquals(Some(ServiceType.MapServer), RestServiceUtil.getServiceType(s"$server/rest/services/trips/MapServer"))
    assertEquals(None, RestServiceUtil.getServiceType(s"$server/rest/services/trips/ImageServer"))
    // A data store catalog path counts as supported; a bare 32-character hex string with no URL
    // around it does not.
    assertTrue(RestServiceUtil.isGASupportedService(s"$server/rest/services/DataStoreCatalogs/bdfs/BigDataCatalogServer/trips"))
    assertFalse(RestServiceUtil.isGASupportedService("0123456789abcdef0123456789abcdef"))
    // The dataset id is appended after a slash, here giving layer 3.
    assertEquals(s"$server/rest/services/trips/FeatureServer/3", RestServiceUtil.mkServiceDatasetUrl(s"$server/rest/services/trips/FeatureServer", "3"))
  }
}
