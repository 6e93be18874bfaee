// Stand-in for the spatiotemporal big data store's connection settings (com.esri.arcgis.bds).
package com.esri.arcgis.bds

/** A store machine: its host and ports. */
class Machine(val hostName: String, val tcpPort: Int, val httpPort: Int) extends Serializable {
  override def toString: String = s"$hostName:$tcpPort/$httpPort"
}

/** How to reach one store cluster: its name, user and machines. */
class ConnectionInfo(clusterName: String, userName: String, password: String) extends Serializable {

  private var machines = Array.empty[Machine]

  def getClusterName: String = clusterName

  def addMachine(host: String, tcpPort: Int, httpPort: Int): Unit = machines :+= new Machine(host, tcpPort, httpPort)

  def getMachines: Array[Machine] = machines

  override def toString: String = s"ConnectionInfo($clusterName, $userName, ${machines.mkString("[", ", ", "]")})"
}
