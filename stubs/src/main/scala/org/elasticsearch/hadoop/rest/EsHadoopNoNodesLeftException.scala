// Stand-in for the search-cluster connector's "no nodes left" failure (org.elasticsearch.hadoop.rest).
package org.elasticsearch.hadoop.rest

/** Thrown when every node of the store's cluster has failed during a job. */
class EsHadoopNoNodesLeftException(message: String, cause: Throwable) extends RuntimeException(message, cause)
