// Stand-in for the analytics engine's field mapping errors (com.esri.arcgis.st.io.discovery).
package com.esri.arcgis.st.io.discovery

/** The geometry mapping cannot be applied (unknown format, missing field...). */
class MappedGeometryInvalid(cause: Throwable) extends Exception("Invalid geometry mapping", cause)

/** A time field without a format whose type is not a date. */
class MappedTimeFormatNeededForFieldType(val field: String)
  extends Exception(s"Time field '$field' needs a format")

/** A time format that cannot be parsed. */
class MappedTimeFormatInvalid(val field: String, val format: String)
  extends Exception(s"Invalid time format '$format' for field '$field'")

/** An interval mapping whose fields lack the start or end role. */
class MappedTimeIntervalMissingRole()
  extends Exception("Interval time mapping needs a start field and an end field")

/** A time field with a format whose type is neither numeric nor string. */
class MappedTimeFormatFieldTypeNotValid(val field: String)
  extends Exception(s"Time field '$field' cannot be read with a format")
