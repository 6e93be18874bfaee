package com.esri.arcgis.gae.ags.datastore.managed

import scala.util.Try

/** Contract for a ManagedDataStoreWriter.
  * ManagedDataStoreWriter instances should NOT be reused between RDD partitions.
  * Here are some guidelines for implementing classes:
  * <pre>
  * - Writers should be lightweight and serializable
  * - Writers reference a dataset/domain/table name
  * </pre>
  */
trait ManagedDataStoreWriter extends Serializable {

  private var called: Boolean = false

  /** Writes the record batch; may only be called once per writer */
  final def writeAll(): Try[WriteResult] = {
    if (called) {
      throw new UnsupportedOperationException("writeAll() can only be called once per writer")
    }
    // Set before writeOnce, so a failed or throwing write still uses up the writer. A second call
    // throws rather than returning a Failure.
    called = true
    writeOnce()
  }

  /** Writes the record batch */
  protected def writeOnce(): Try[WriteResult]
}
