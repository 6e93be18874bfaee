// Stand-in for the analytics engine's distance (com.esri.arcgis.st.geometry.Distance) and its units.
package com.esri.arcgis.st.geometry

/** A unit of distance by its unit id (9001 metre ...); `factor` is metres (or degrees) per unit. */
case class DistanceUnit(getID: Int, name: String, factor: Double, isLinear: Boolean)

/** The distance units. */
object DistanceUnit {
  val Meters = DistanceUnit(9001, "Meters", 1.0, isLinear = true)
  val Feet = DistanceUnit(9002, "Feet", 0.3048, isLinear = true)
  val USSurveyFeet = DistanceUnit(9003, "USSurveyFeet", 1200.0 / 3937.0, isLinear = true)
  val NauticalMiles = DistanceUnit(9030, "NauticalMiles", 1852.0, isLinear = true)
  val Miles = DistanceUnit(9035, "Miles", 1609.344, isLinear = true)
  val Kilometers = DistanceUnit(9036, "Kilometers", 1000.0, isLinear = true)
  val Yards = DistanceUnit(9096, "Yards", 0.9144, isLinear = true)
  val Degrees = DistanceUnit(9102, "Degrees", 1.0, isLinear = false)

  val values: Seq[DistanceUnit] = Seq(Meters, Feet, USSurveyFeet, NauticalMiles, Miles, Kilometers, Yards, Degrees)

  def fromId(id: Int): Option[DistanceUnit] = values.find(_.getID == id)

  /** By name, case-insensitive, singular or plural (`"Kilometers"`, `"meter"`, `"feet"`). */
  def fromName(name: String): Option[DistanceUnit] = {
    val n = Option(name).getOrElse("").trim.toLowerCase.replace("_", "").replace(" ", "")
    values.find(u => u.name.toLowerCase == n || u.name.toLowerCase.stripSuffix("s") == n) orElse
      (if (n == "foot") Some(Feet) else if (n == "mile") Some(Miles) else None)
  }
}

/** A distance in a unit; with no unit it is in the units of the data's spatial reference. */
case class Distance(distance: Double, unit: Option[DistanceUnit]) {

  def this(distance: Double, unitWkid: Int) = this(distance, DistanceUnit.fromId(unitWkid))

  def isLinear: Boolean = unit.exists(_.isLinear)

  def isNegative: Boolean = distance < 0

  def *(k: Double): Distance = copy(distance = distance * k)

  /** The value in the linear units of `sref` (metres without one; degrees along the equator for a geographic one). */
  def convertTo(sref: Option[SpatialReference]): Double = unit match {
    case None => distance
    case Some(u) if !u.isLinear =>
      if (sref.exists(SpatialReferences.isGCS)) distance * u.factor
      else throw new IllegalArgumentException(s"Cannot convert $this to a linear unit")
    case Some(u) =>
      val meters = distance * u.factor
      sref match {
        case None => meters
        case Some(sr) if SpatialReferences.isGCS(sr) => meters / (Projection.A * math.Pi / 180.0)
        case Some(sr) => meters / SpatialReferences.metersPerUnit(sr)
      }
  }

  override def toString: String = s"$distance ${unit.map(_.name).getOrElse("")}".trim
}

/** Distance factories. */
object Distance {
  /** `Distance(5, "Kilometers")`; an unknown unit name gives no unit. */
  def apply(distance: Double, unitName: String): Distance = Distance(distance, DistanceUnit.fromName(unitName))

  /** Whether distances can be measured in the units of `sref` (a projected system). */
  def isLinear(sref: SpatialReference): Boolean = SpatialReferences.isProjected(sref)
}
