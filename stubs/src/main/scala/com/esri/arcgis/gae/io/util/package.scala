// Stand-in for the analytics engine's I/O helpers (com.esri.arcgis.gae.io.util).
package com.esri.arcgis.gae.io

import org.apache.hadoop.fs.{Path, PathFilter}
import org.apache.spark.sql.types.StructType

/** Small helpers of the readers and writers: schema name lookups, resource loans, path filters. */
package object util {

  /** Name lookups on a Spark schema of attribute columns. */
  implicit class SchemaOps(val schema: StructType) extends AnyVal {

    /**
     * `name` if no field of the schema has it (ignoring case), else the first of `name_1`,
     * `name_2`, ... that is free. A null name stays null.
     */
    def uniqueName(name: String): String = {
      if (name == null) null
      else {
        val taken = schema.fieldNames.map(_.toLowerCase).toSet
        if (!taken.contains(name.toLowerCase)) name
        else Iterator.from(1).map(i => s"${name}_$i").find(n => !taken.contains(n.toLowerCase)).get
      }
    }

    /** The index of each name in the schema, ignoring case; -1 for a name it lacks. */
    def indexesOfIgnoreCase(names: Seq[String]): Seq[Int] = {
      val lower = schema.fieldNames.map(_.toLowerCase)
      names.map(n => if (n == null) -1 else lower.indexOf(n.toLowerCase))
    }
  }

  /** Runs `f` on `resource` and closes the resource afterwards, also when `f` throws. */
  def using[R <: AutoCloseable, A](resource: R)(f: R => A): A = {
    try f(resource)
    finally if (resource != null) resource.close()
  }

  /** Accepts paths whose name does not start with `.` or `_` (hidden and marker files). */
  object HiddenPathFilter extends PathFilter {
    override def accept(path: Path): Boolean = {
      val name = path.getName
      !name.startsWith(".") && !name.startsWith("_")
    }
  }
}
