package com.esri.arcgis.gae.ags

/**
 * A client for the portal's and servers' REST services that sends its token and headers with every
 * request. It is serializable, so it can be shipped to Spark tasks.
 */
case class AgsHttpClient(token: Option[String] = None, headers: Map[String, String] = Map.empty) {

  /**
   * Posts the parameters with `f=json` and returns the response text.
   */
  def post(url: String, params: Map[String, String]): String =
    RestUtil.post[String](url, token, None, params + ("f" -> "json"), headers).get
}

object AgsHttpClient {

  def builder: Builder = Builder()

  case class Builder(private val client: AgsHttpClient = AgsHttpClient()) {
    def token(token: String): Builder = Builder(client.copy(token = Option(token)))

    /**
     * A null value leaves the header out.
     */
    def header(name: String, value: String): Builder =
      Builder(client.copy(headers = client.headers ++ Option(value).map(name -> _)))

    def build(): AgsHttpClient = client
  }
}
