/*
 * Joins a second feature dataset onto a target dataset by any mix of spatial, temporal and
 * attribute relationships. execute first optionally removes and renames join fields from a JSON
 * list, then turns the relationship choice strings into relate predicates and appends an optional
 * expression condition. It validates the combined relationship against both schemas, and finally
 * either summarizes matches (one-to-one) or groups them (one-to-many). Input errors are raised as
 * client message exceptions before the join is built. The result is written to the output
 * parameter with a default renderer added.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.op.join.WrapFeatureJoin
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.relate
import com.esri.arcgis.st.MissingFieldsException
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.spark.join._
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.Duration
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods._

import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object FnFeatureJoin extends GAFunction {

  override val name = "JoinFeatures"

  override val description = "Join Features"

  override val category = "Analysis"

  sealed trait JoinOperation extends ParamEnumeration

  object JoinOperation extends ParamEnumeration.Companion[JoinOperation] {

    case object JoinOneToOne extends JoinOperation

    case object JoinOneToMany extends JoinOperation

    override def values: Seq[JoinOperation] = Seq(
      JoinOneToOne,
      JoinOneToMany
    )
  }

  /**
   * One entry of the joinFields JSON, e.g.
   * [{"action":"remove","field":"a"},{"action":"rename","field":"b","to":"c"}]. The action is
   * compared case-insensitively with "remove" and "rename", and other actions pass the existence
   * check but change nothing. The to value is read only for rename.
   */
  case class AlterJoinField(action: String, field: String, to: Option[String] = None)

  /**
   * These choices match the cases in execute one for one. Near and NearGeodesic also need
   * pSpatialDistance.
   */
  val pSpatialRelationship = InputParam[String]("spatialRelationship", "Spatial Relationship", required = false).withChoiceList(Seq(
    "Equals", "Intersects", "Contains", "Within", "Crosses", "Touches", "Overlaps", "Near", "NearGeodesic"))
  /**
   * Near, NearBefore and NearAfter also need pTemporalDistance, or execute throws
   * MISSING_TEMPORAL_NEAR_DISTANCE.
   */
  val pTemporalRelationship = InputParam[String]("temporalRelationship", "Temporal Relationship", required = false).withChoiceList(Seq(
    "Equals", "Intersects", "During", "Contains", "Finishes", "FinishedBy", "Meets", "MetBy", "Overlaps",
    "OverlappedBy", "Starts", "StartedBy", "Near", "NearBefore", "NearAfter"))

  val pTargetFeatures = InputParam[FeatureRDD]("targetLayer", "Target Features", required = true).
    domainAnyGeometryRequiredIfDefined(pSpatialRelationship).domainAnyTimeRequiredIfDefined(pTemporalRelationship)
  val pJoinFeatures = InputParam[FeatureRDD]("joinLayer", "Join Features", required = true).
    domainAnyGeometryRequiredIfDefined(pSpatialRelationship).domainAnyTimeRequiredIfDefined(pTemporalRelationship)
  val pJoinOperation = InputParam[JoinOperation]("joinOperation", "Join Operation", required = true).withDefault(JoinOperation.JoinOneToOne)
  val pJoinFields = InputParam[String]("joinFields", "Join Fields", required = false)
  val pSummaryStatistics = InputParam[Seq[SummaryStatistic]]("summaryFields", "Summary Statistics", required = false).
    domainFieldsExistInInput(pJoinFeatures)
  val pSpatialDistance = InputParam[Distance]("spatialNearDistance", "Near Spatial Distance", required = false)
  val pTemporalDistance = InputParam[Duration]("temporalNearDistance", "Near Temporal Distance", required = false)
  val pAttributeRelationships = InputParam[String]("attributeRelationship", "Attribute Relationships", required = false)
  val pOutputFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  /**
   * execute validates this expression against both schemas and adds it to the attribute
   * relationships. $target and $join name the two schemas when its errors are reported.
   */
  val pJoinCondition = InputParam[String]("joinCondition", "Join Condition", required = false)

  val parameters: Seq[Param[_]] = Seq(
    pTargetFeatures,
    pJoinFeatures,
    pJoinOperation,
    pJoinFields,
    pSummaryStatistics,
    pSpatialRelationship,
    pSpatialDistance,
    pTemporalRelationship,
    pTemporalDistance,
    pAttributeRelationships,
    pJoinCondition,
    pOutputFeatures
  )

  def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {

    val target = args.required(pTargetFeatures)
    var join = args.required(pJoinFeatures)
    // join is replaced by the altered dataset. Every later step, including condition validation
    // and default summary statistics, sees the removed and renamed fields, so conditions must use
    // the new names.
    join = args(pJoinFields) match {
      case Some(json) =>
        implicit val formats = DefaultFormats
        // Any JSON parse or extraction failure is reported as an invalid joinFields parameter.
        val alters = Try(parse(json).extract[Seq[AlterJoinField]]) match {
          case Success(value) => value
          case Failure(_) => throw INVALID_PARAMETER(pJoinFields.name).asException
        }

        var altered = join
        // fail fast if a field doesn't exist
        FunctionUtil.assertFieldsExist(altered.featureSchema, alters.map(_.field).distinct)

        // Names are lowercased on both sides, so removal ignores case: "Speed" drops an attribute
        // named "speed".
        val remove = alters.filter(_.action.equalsIgnoreCase("remove")).map(_.field.toLowerCase)
        if (remove.nonEmpty) {
          val keep = altered.featureSchema.attributeNames // preserve original order
            .filter(f => !remove.contains(f.toLowerCase))
          altered = altered.select(keep)
        }

        // Runs after removal, so a field that is both removed and renamed ends up dropped. A
        // rename entry without "to" is an invalid joinFields parameter. With duplicate entries for one
        // field, the last wins in the map.
        val rename = alters.filter(_.action.equalsIgnoreCase("rename"))
          .map(a => (a.field, a.to.getOrElse(throw INVALID_PARAMETER(pJoinFields.name).asException))).toMap
        if (rename.nonEmpty) {
          // Each attribute is looked up in the rename map ignoring case, and only its name is
          // changed. With b -> c, attribute "B" becomes "c", while unmatched attributes keep their
          // names and the attribute count and order stay the same.
          val renamedAttributes = altered.featureSchema.attributes.map { attribute =>
            (attribute, rename.find { case (name, _) => name.equalsIgnoreCase(attribute.name) })
          } map {
            case (attribute, Some((_, newName))) => attribute.copy(name = newName)
            case (attribute, None) => attribute
          }
          val newSchema = altered.featureSchema.copy(attributes = renamedAttributes)
          // The rows are paired with the renamed schema. Because renaming maps attributes one to
          // one, positions still line up.
          altered = FeatureRDD(altered, newSchema)
        }
        altered
      case None => join
    }

    // None leaves the spatial part of the relationship empty. Any value outside the listed choices
    // throws INVALID_PARAMETER.
    val spatialRelationship = args(pSpatialRelationship).map {
      case "Equals" => relate.xy.equal
      case "Intersects" => relate.xy.intersects
      case "Contains" => relate.xy.contains
      case "Within" => relate.xy.within
      case "Crosses" => relate.xy.crosses
      case "Touches" => relate.xy.touches
      case "Overlaps" => relate.xy.overlaps
      // Without a distance this throws a plain IllegalArgumentException, not a client message.
      case "NearGeodesic" =>
        val distance = args(pSpatialDistance).getOrElse(
          throw new IllegalArgumentException("Near spatial relationship requires a distance"))
        relate.xy.nearGeodesic(distance)
      // Near is measured in planar units, so the target's spatial reference must exist and be
      // projected, or DATASET_NOT_PROJECTED is thrown. NearGeodesic has no such check.
      case "Near" =>
        val distance = args(pSpatialDistance).getOrElse(
          throw new IllegalArgumentException("Near spatial relationship requires a distance"))
        // fail fast if not projected
        if (!target.featureSchema.sref.exists(_.isProjected)) {
          throw DATASET_NOT_PROJECTED(pTargetFeatures.name).asException()
        }
        relate.xy.nearPlanar(distance)
      case _ => throw INVALID_PARAMETER(pSpatialRelationship.name).asException
    }

    // This mirrors the spatial mapping: None leaves time out of the relationship, and an unknown
    // value is INVALID_PARAMETER.
    val temporalRelationship = args(pTemporalRelationship).map {
      case "Equals" => relate.time.equals
      case "Intersects" => relate.time.intersects
      case "During" => relate.time.during
      case "Contains" => relate.time.contains
      case "Finishes" => relate.time.finishes
      case "FinishedBy" => relate.time.finishedBy
      case "Meets" => relate.time.meets
      case "MetBy" => relate.time.metBy
      case "Overlaps" => relate.time.overlaps
      case "OverlappedBy" => relate.time.overlappedBy
      case "Starts" => relate.time.starts
      case "StartedBy" => relate.time.startedBy
      case "Near" =>
        val duration = args(pTemporalDistance).getOrElse(throw MISSING_TEMPORAL_NEAR_DISTANCE.asException)
        relate.time.near(duration)
      case "NearBefore" =>
        val duration = args(pTemporalDistance).getOrElse(throw MISSING_TEMPORAL_NEAR_DISTANCE.asException)
        relate.time.nearBefore(duration)
      case "NearAfter" =>
        val duration = args(pTemporalDistance).getOrElse(throw MISSING_TEMPORAL_NEAR_DISTANCE.asException)
        relate.time.nearAfter(duration)
      case _ => throw INVALID_PARAMETER(pTemporalRelationship.name).asException
    }

    // This is a var because the join condition may append one more relationship. Parse errors from
    // any entry fail the whole parameter, keeping the cause.
    var attributeRelationship = try {
      args(pAttributeRelationships).map(AttributeRelationship(_)).getOrElse(Nil)
    } catch {
      case NonFatal(e) =>
        throw INVALID_PARAMETER(pAttributeRelationships.name).asException(e)
    }

    args(pJoinCondition).foreach { expression =>
      val relationship = new ExpressionRelationship(expression)
      // The condition is validated on its own here, so its errors go through the Arcade error
      // formatter rather than the generic relationship messages below.
      relationship.validate(target.featureSchema, join.featureSchema) match {
        case Success(_) => attributeRelationship :+= relationship
        case Failure(e) => throw FunctionUtil.improveArcadeExpressionError(pJoinCondition.name, e,
          profileFeatures = Map("$target" -> target.featureSchema, "$join" -> join.featureSchema)
        )
      }
    }

    val relationship = new FeatureRelationship(spatialRelationship, temporalRelationship, attributeRelationship)

    // fail fast if relationship is empty
    if (relationship.xy.isEmpty && relationship.time.isEmpty && relationship.attributes.isEmpty) {
      throw RELATIONSHIP_REQUIRED_FOR_JOIN.asException
    }
    // fail fast if relationship is invalid
    relationship.validate(target.featureSchema, join.featureSchema) foreach {
      case Failure(e: MissingFieldsException) => throw FIELDS_NOT_IN_DATASET(e.fields).asException
      case Failure(e: InvalidRelationshipException) =>
        throw FEATURE_RELATIONSHIP_INVALID(
          e.operator.toLowerCase(), formatTypeString(e.targetType), formatTypeString(e.joinType)).asException
      case Failure(e) => throw GENERIC_INVALID_RELATIONSHIP.asException(e)
      case Success(_) =>
    }

    // When no statistics are given, defaults are derived from the altered join schema. Only the
    // one-to-one branch uses them.
    val summaryStatistics = FunctionUtil.getSummaryStatisticsOrDefault(
      args(pSummaryStatistics), join.featureSchema)

    val featureJoin = WrapFeatureJoin(target, join, relationship)
    // One-to-one summarizes the matches with the statistics. One-to-many groups them and converts
    // the result back into a FeatureRDD.
    val joined = args.required(pJoinOperation) match {
      case JoinOperation.JoinOneToOne => featureJoin.summarize(summaryStatistics)
      case JoinOperation.JoinOneToMany => featureJoin.group().toFeatureRDD()
    }

    args(pOutputFeatures) = FunctionUtil.addDefaultRendererForRecordCount(joined)
  }

  // maps internal field type names to the names shown in relationship errors
  private def formatTypeString(typeString: String): String = typeString.toLowerCase() match {
    // The lookup lowercases first, so "FLOAT64" is shown as "double". Names without a mapping pass
    // through lowercased, e.g. "String" becomes "string".
    case "float32" => "float"
    case "float64" => "double"
    case "int32" => "int"
    case "int16" => "smallint"
    case "date" => "timestamp"
    case value => value
  }

}
