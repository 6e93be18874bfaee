package com.esri.arcgis.gae.ags.datastore.manifest.gen

import com.esri.arcgis.gae.ags.datastore.manifest.{ManifestFieldRole, ManifestTime}
import com.esri.arcgis.st.time.{TimeFormat, TimeReference, TimeType}
import org.apache.spark.sql.types._

import scala.util.Try

object TimeDiscovery {

  def discover(fields: Seq[StructField], sample: Array[Array[Any]]): Option[ManifestTime] = {
    // Typed Timestamp or Date columns win outright; name matching on the other columns runs only
    // when neither type is present.
    discoverTimeStamp(fields, sample).orElse(discoverFormatted(fields, sample))
  }

  def discoverFormatted(fields: Seq[StructField], sample: Array[Array[Any]]): Option[ManifestTime] = {

    val fieldNames = fields.map(_.name)
    // First, get all the possible candidates by looking for keyword matches in the field names
    val candidatesMatches = getCandidatesFromFieldNames(fieldNames)

    // From those candidates, test the sample data against the possible time formats
    // to find patterns that parse all non-null values (with at least half the values non-null)
    val candidatePatterns = candidatesMatches.flatMap { candidateMatch =>
      // Sample rows are indexed in schema order, and a duplicated name resolves to its first
      // column.
      val fieldIndex = fieldNames.indexOf(candidateMatch.fieldName)
      val fieldSample = sample.map(_(fieldIndex))
      val validPatterns = candidateMatch.matcher.formats.filter(p => testPattern(p, fieldSample))
      if (validPatterns.nonEmpty) {
        // we only choose 1 candidate pattern per field
        val bestPattern = validPatterns.maxBy(p => TimeFormat.getPatternUnits(p).size)
        Seq(CandidateMatchPattern(candidateMatch, bestPattern))
      } else {
        Nil
      }
    }

    if (candidatePatterns.nonEmpty) {
      // Finally, we choose the best matching candidate based number of units in the pattern and
      // number and quality of keyword matches
      val bestCandidate = candidatePatterns.sortWith { (left, right) =>
        // prefer left in left/right comparison if the left score is higher
        var leftScore = 0
        var rightScore = 0

        // if the date units matched are more.. the better!
        val leftPatternUnits = TimeFormat.getPatternUnits(left.pattern)
        val rightPatternUnits = TimeFormat.getPatternUnits(right.pattern)
        if (leftPatternUnits.size > rightPatternUnits.size) {
          leftScore += 5
        } else if (rightPatternUnits.size > leftPatternUnits.size) {
          rightScore += 5
        }
        // more points for the quality of the match
        def score(m: KeywordMatch) = m match {
          case e: KeywordMatch.Exact => 3
          case w: KeywordMatch.Word => 2
          case c: KeywordMatch.Contains => 1
        }
        left.candidateMatch.keywordsMatched.foreach(m => leftScore += score(m))
        right.candidateMatch.keywordsMatched.foreach(m => rightScore += score(m))

        // True means the left candidate sorts first, so head is the top scorer. A pattern with
        // more units gets 5 points plus its keyword scores, for example 5 + 2 = 7 against 2.
        leftScore > rightScore
      }.head

      Some(ManifestTime(
        TimeType.Instant,
        Some(discoverTimeReference(bestCandidate.candidateMatch.fieldName)),
        Some(Seq(ManifestFieldRole(bestCandidate.candidateMatch.fieldName, Some(Seq(bestCandidate.pattern))))))
      )
    } else {
      None
    }
  }

  private def discoverTimeStamp(fields: Seq[StructField], sample: Array[Array[Any]]): Option[ManifestTime] = {
    val candidateField = fields.find(_.dataType.isInstanceOf[TimestampType]) match {
      case Some(field) => Some(field)
      case _ =>
        // as a fallback, choose any date field
        fields.find(f => f.dataType.isInstanceOf[DateType])
    }
    candidateField.map { field =>
      ManifestTime(
        TimeType.Instant,
        Some(discoverTimeReference(field.name)),
        Some(Seq(ManifestFieldRole(field.name, None)))
      )
    }
  }

  private def discoverTimeReference(fieldName: String): TimeReference = {
    // A zone counts only as a word of the name, as keywords do ("updated_est", not "timestamp"),
    // and the first case wins, so a name with both the words "est" and "mst" gets EST.
    def isWord(f: String, zone: String) = KeywordMatch(f, zone).exists(!_.isInstanceOf[KeywordMatch.Contains])
    fieldName.toLowerCase match {
      case f if (isWord(f, "est")) => TimeReference("EST")
      case f if (isWord(f, "mst")) => TimeReference("MST")
      case f if (isWord(f, "hst")) => TimeReference("HST")
      case _ => TimeReference.UTC
    }
  }

  /**
   * Matches a field to a datetime representation
   */
  private trait KeywordMatcher {
    /**
     * keywords to associate to this date format
     */
    val keywords: Seq[String]

    /**
     * date time formats to test
     */
    val formats: Seq[String]
  }

  private case object YearMatcher extends KeywordMatcher {
    val keywords = Seq("year")
    val formats = Seq("yyyy", "yy")
  }

  private case object MonthMatcher extends KeywordMatcher {
    val keywords = Seq("month")
    val formats = Seq("MM", "MMM")
  }

  private case object DayMatcher extends KeywordMatcher {
    val keywords = Seq("day")
    val formats = Seq("dd", "ddd")
  }

  private case object DateOnlyMatcher extends KeywordMatcher {
    val keywords = Seq("date")
    val formats = Seq("yyyy/MM/dd", "yyyy-MM-dd", "MM/dd/yyyy", "dd/MM/yyyy", "MM/dd/yy")
  }

  private case object TimeOnlyMatcher extends KeywordMatcher {
    val keywords = Seq("time")
    val formats = Seq("HH:mm:ss.SSS", "hh:mm:ss.SSS a", "HH:mm:ss", "hh:mm:ss a", "HH:mm")
  }

  private case object DateTimeMatcher extends KeywordMatcher {

    private def flattenAllCombinations(seqs: Seq[Seq[String]]): Seq[String] = {
      // Cartesian join in list order: 5 date formats x 2 separators x 5 time formats gives 50
      // patterns, such as "yyyy-MM-dd'T'HH:mm:ss". reduceLeft needs a non-empty input, which the
      // three lists here always give.
      seqs.toBuffer.reduceLeft((x, y) => for (i <- x; j <- y) yield i + j)
    }

    /**
     * A name such as "date_time" matches both keywords here, so this candidate collects two
     * keyword scores against one each for the date-only and time-only candidates.
     */
    val keywords = DateOnlyMatcher.keywords ++ TimeOnlyMatcher.keywords
    val formats = flattenAllCombinations(Seq(DateOnlyMatcher.formats, Seq(" ", "'T'"), TimeOnlyMatcher.formats))
  }

  /**
   * == Candidate Matching Strategy ==
   *
   * A. For each field in schema
   *   1. look at field name for DateTime keywords
   *   1. For each matched field
   *      1. test if all of the non-null values match the pattern
   *      1. if no match found, ignore the field
   *
   * B. For each candidate
   *   1. Score the candidate by number of units in its pattern and number and quality of keyword matches
   *   1. Choose the candidate with the highest score
   *
   */

  private sealed trait KeywordMatch

  private object KeywordMatch {

    def apply(fieldName: String, keyword: String): Option[KeywordMatch] = {
      val lowered = fieldName.toLowerCase
      // The keyword goes straight into a regex, so keywords must stay free of regex
      // metacharacters. \p{Punct} includes '_', so "event_date" is a Word match while "updated" is
      // only a Contains match.
      if (lowered.matches(s"^$keyword$$"))
        Some(Exact(keyword))
      else if (lowered.matches(s".*(^|\\p{Punct}|\\p{Blank})$keyword($$|\\p{Punct}|\\p{Blank}).*"))
        Some(Word(keyword))
      else if (lowered.contains(keyword))
        Some(Contains(keyword))
      else
        None
    }

    case class Exact(keyword: String) extends KeywordMatch

    case class Word(keyword: String) extends KeywordMatch

    case class Contains(keyword: String) extends KeywordMatch

  }

  private case class CandidateMatch(fieldName: String, keywordsMatched: Seq[KeywordMatch], matcher: KeywordMatcher)

  private case class CandidateMatchPattern(candidateMatch: CandidateMatch, pattern: String)

  private val matchers = Seq(YearMatcher, MonthMatcher, DayMatcher, DateOnlyMatcher, TimeOnlyMatcher, DateTimeMatcher)

  private def getCandidatesFromFieldNames(fields: Seq[String]): Seq[CandidateMatch] = {
    fields.flatMap { name =>
      matchers.flatMap { matcher =>
        val matched = matcher.keywords.flatMap(kw => KeywordMatch(name, kw))
        if (matched.nonEmpty) {
          Seq(CandidateMatch(name, matched, matcher))
        } else {
          Nil
        }
      }
    }
  }

  private def testPattern(pattern: String, sample: Array[Any]): Boolean = {
    val format = TimeFormat(Seq(pattern))
    val nonNull = sample.filter(_ != null)
    // test if at least half non-null and all can be parsed
    nonNull.nonEmpty &&
      nonNull.length >= (sample.length / 2) &&
      nonNull.forall(v => Try(format.parseOrNull(Array(v), Array(0))).getOrElse(null) != null)
  }

}
