/*
 * Removes expired data from data sources that have retention turned on, in two passes. First it
 * deletes whole indices whose date suffix falls before a per-source index cut-off. Then it runs a
 * delete-by-query on every such source for documents whose timestamp is older than the retention
 * cut-off. The companion object turns index names into instants, always working in UTC, and the
 * class holds the client and the data-source list read once when it is built.
 */
package com.esri.arcgis.bds.utility.purge

import java.time.format.{DateTimeFormatter, DateTimeFormatterBuilder}
import java.time.temporal.{ChronoField, ChronoUnit}
import java.time.{Instant, LocalDate, LocalDateTime, OffsetDateTime, ZoneOffset}

import com.esri.arcgis.bds.elastic.{HttpBDSClient, HttpBDSClientFactory}
import com.esri.arcgis.bds.utility.Messages
import com.esri.arcgis.bds.{BDSClient, ConnectionInfo, Defaults, RollingIndexStrategy}
import org.apache.commons.logging.LogFactory
import org.elasticsearch.index.query.QueryBuilders

object Purger {
  def minus(instant: Instant, amountToSubtract: Long, unit: ChronoUnit): Instant = toInstant(toLocalDateTime(instant).minus(amountToSubtract, unit))
  def toInstant(localDateTime: LocalDateTime): Instant = localDateTime.toInstant(ZoneOffset.UTC)
  def toLocalDateTime(instant: Instant): LocalDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC)
  def toInstant(offsetDateTime: OffsetDateTime): Instant = offsetDateTime.atZoneSameInstant(ZoneOffset.UTC).toInstant
  def toOffsetDateTime(instant: Instant): OffsetDateTime = OffsetDateTime.ofInstant(instant, ZoneOffset.UTC)
  // Falls back to the current instant when the index name carries no parsable date
  def getIndexInstant(indexName: String, rollingIndexStrategy: RollingIndexStrategy, cutOffInstant: Instant): Instant = {
    try {
      val cutOffDateTime = toLocalDateTime(cutOffInstant)
      val cutOffTime = cutOffDateTime.toLocalTime
      // The extractor must match the whole name, and the greedy middle group backtracks so that
      // dateStr is the digit run after the last underscore.
      val indexNamePattern(_, _, dateStr) = indexName
      val time = rollingIndexStrategy match {
        case RollingIndexStrategy.Hourly =>
          LocalDateTime.parse(dateStr, getDateTimeFormatter(rollingIndexStrategy))
            .withMinute(cutOffTime.getMinute).withSecond(cutOffTime.getSecond).withNano(cutOffTime.getNano)
        case RollingIndexStrategy.Daily =>
          LocalDate.parse(dateStr, getDateTimeFormatter(rollingIndexStrategy)).atTime(cutOffTime)
        case RollingIndexStrategy.Monthly =>
          LocalDate.parse(dateStr, getDateTimeFormatter(rollingIndexStrategy)).atTime(cutOffTime).withDayOfMonth(cutOffDateTime.getDayOfMonth)
        case RollingIndexStrategy.Yearly =>
          LocalDate.parse(dateStr, getDateTimeFormatter(rollingIndexStrategy)).atTime(cutOffTime)
            .withDayOfMonth(cutOffDateTime.getDayOfMonth).withMonth(cutOffDateTime.getMonthValue)
        case _ =>
          LocalDate.parse(dateStr, getDateTimeFormatter(rollingIndexStrategy)).atTime(cutOffTime)
      }
      toInstant(time)
    } catch {
      case _: Throwable => Instant.now()
    }
  }
  /**
   * The parse defaults use today's month and day only to complete a valid LocalDate;
   * getIndexInstant then replaces them with the cut-off's values.
   */
  protected[utility] def getDateTimeFormatter(rollingIndexStrategy: RollingIndexStrategy): DateTimeFormatter = {
    rollingIndexStrategy match {
      case RollingIndexStrategy.Hourly => DateTimeFormatter.ofPattern("yyyyMMddHH")
      case RollingIndexStrategy.Daily => DateTimeFormatter.ofPattern("yyyyMMdd")
      case RollingIndexStrategy.Monthly =>
        new DateTimeFormatterBuilder()
          .appendPattern("yyyyMM")
          .parseDefaulting(ChronoField.DAY_OF_MONTH, LocalDate.now().getDayOfMonth)
          .toFormatter
      case _ =>
        new DateTimeFormatterBuilder()
          .appendPattern("yyyy")
          .parseDefaulting(ChronoField.MONTH_OF_YEAR, LocalDate.now().getMonthValue)
          .parseDefaulting(ChronoField.DAY_OF_MONTH, LocalDate.now().getDayOfMonth)
          .toFormatter
    }
  }
  private val indexNamePattern = "([a-zA-Z0-9\\-]+)([a-zA-Z0-9\\_]*)_([0-9]+)".r
}

case class Purger(connectionInfo: ConnectionInfo) {
  private val name = "Purger"
  private val LOGGER = LogFactory.getLog(classOf[Purger])
  /**
   * The client and the data-source list are fetched once here, so later execute calls on this
   * instance see the same sources.
   */
  private val bdsClient: BDSClient = HttpBDSClientFactory.getClient(connectionInfo)
  private var startTimeInMS: Long = System.currentTimeMillis()
  private val dataSources = bdsClient.getDataSources

  def execute(): Boolean = {
    startTimeInMS = System.currentTimeMillis()
    // Only sources whose dataRetention reads as a boolean true are purged; a missing or
    // non-boolean value throws inside toBoolean and is treated as false.
    val filteredDataSources = dataSources.filter(dataSource => {
      try {
        val expiresStr = dataSource.properties.get("dataRetention")
        expiresStr.toBoolean
      } catch {
        case _: Throwable => false
      }
    })
    var success = true
    val purgeInfos = filteredDataSources.map(dataSource => {
      val name = dataSource.name
      val rollingIndexStrategy = RollingIndexStrategy.getRollingIndexStrategy(dataSource.properties.get("rollingIndexStrategy"))
      // Defaults to 1. A non-numeric value throws out of execute, and units must be a ChronoUnit
      // name in any case, such as DAYS or Months.
      val dataRetentionStrategyPeriod = Option(dataSource.properties.get("dataRetentionStrategy")).map(str => str.toLong).getOrElse(Defaults.DEFAULT_DATA_RETENTION_STRATEGY.toLong)
      val dataRetentionStrategyUnits = Option(dataSource.properties.get("dataRetentionStrategyUnits")).map(value => ChronoUnit.valueOf(value.toUpperCase)).getOrElse(Defaults.DEFAULT_DATA_RETENTION_STRATEGY_UNITS)
      val dataRetentionWhereClause = Option(dataSource.properties.get("dataRetentionWhereClause"))

      // Documents older than this instant are removed by query.
      val cutOffInstant = Purger.minus(Instant.now(), dataRetentionStrategyPeriod, dataRetentionStrategyUnits)
      // The period is subtracted a second time, in the strategy's unit, so whole indices are held
      // longer than single documents. With 7 DAYS and Daily, cutOffInstant is now minus 7 days and
      // the index bound is now minus 14 days.
      val indexCutOffInstant = rollingIndexStrategy match {
        case RollingIndexStrategy.Hourly => Purger.minus(cutOffInstant, dataRetentionStrategyPeriod, ChronoUnit.HOURS)
        case RollingIndexStrategy.Daily => Purger.minus(cutOffInstant, dataRetentionStrategyPeriod, ChronoUnit.DAYS)
        case RollingIndexStrategy.Monthly => Purger.minus(cutOffInstant, dataRetentionStrategyPeriod, ChronoUnit.MONTHS)
        case RollingIndexStrategy.Yearly => Purger.minus(cutOffInstant, dataRetentionStrategyPeriod, ChronoUnit.YEARS)
        case _ => Purger.minus(cutOffInstant, dataRetentionStrategyPeriod, ChronoUnit.MONTHS)
      }
      val indexPrefixName = dataSource.properties.get("indexNamePrefix")
      // The entry equal to the prefix itself is left out, so only suffixed rolling indices are
      // candidates for whole deletion.
      val indices = dataSource.getIndexes.filterNot(p => p == indexPrefixName)
      PurgeInfo(name, indices, rollingIndexStrategy, cutOffInstant, indexCutOffInstant, dataRetentionStrategyPeriod, dataRetentionStrategyUnits, dataRetentionWhereClause)
    })
    val mappedIndices = purgeInfos.flatMap(purgeInfo => {
      purgeInfo.indices.map(indexName => (indexName, purgeInfo))
    })
    // Pairs each index with its source so the source's own strategy and bounds apply. Sources with
    // a where clause never lose whole indices, because the where clause marks documents to keep.
    val indicesToDelete = mappedIndices.filter(p => {
      val purgeInfo = p._2
      val indexName = p._1
      if (purgeInfo.hasWhereClause) {
        false
      } else {
        val indexInstant = Purger.getIndexInstant(indexName, purgeInfo.rollingIndexStrategy, purgeInfo.cutOffInstant)
        indexInstant.compareTo(purgeInfo.indexCutOffInstant) < 0
      }
    }).map(p => p._1)
    // A failed bulk delete only clears success; the delete-by-query pass below still runs.
    if (!indicesToDelete.isEmpty) {
      LOGGER.info(Messages.getString("PURGER_INDICES_TO_DELETE", indicesToDelete.mkString(",")))
      val response = bdsClient.deleteIndices("purger", indicesToDelete)
      if (response.hasFailed) {
        LOGGER.error(Messages.getString("PURGER_DELETE_INDICES_FAILED", indicesToDelete.mkString(",")))
        success = false
      }
    }
    // Runs for every purged source, including those whose old indices were just deleted, to catch
    // documents past the cut-off in indices that remain.
    purgeInfos.foreach(purgeInfo => {
      val timeQuery = QueryBuilders.rangeQuery("---timestamp---").lt(purgeInfo.cutOffInstant.toEpochMilli)
      // With a where clause, old documents that match it are excluded by mustNot and so survive
      // the purge.
      val query = if (purgeInfo.hasWhereClause) {
        val booleanQuery = QueryBuilders.boolQuery()
        booleanQuery.must(timeQuery)
        booleanQuery.mustNot(purgeInfo.whereQueryBuilder.get)
        booleanQuery
      } else {
        timeQuery
      }
      LOGGER.info(s"Delete Query: $query")
      val response = HttpBDSClient.deleteFeatures(connectionInfo, purgeInfo.dataSourceName, Option(query), None)
      if (response.hasFailed) {
        LOGGER.warn(Messages.getString("PURGER_DELETE_BY_QUERY_FAILED", purgeInfo.dataSourceName, response.failureMessage))
        success = false
      } else {
        LOGGER.info(Messages.getString("PURGER_DELETE_BY_QUERY_SUCCESS", response.successCount.toString, purgeInfo.dataSourceName, purgeInfo.dataRetentionStrategyPeriod.toString, purgeInfo.dataRetentionStrategyUnits))
      }
    })
    // True only when every index deletion and every delete-by-query reported no failure.
    success
  }
}
