package com.esri.arcgis.bds.utility.purge

import java.time.temporal.ChronoUnit
import java.time.Instant

import com.esri.arcgis.bds.RollingIndexStrategy
import com.esri.arcgis.bds.sql.elastic.ElasticsearchExpressionParser
import com.esri.arcgis.bds.utility.Messages
import org.apache.commons.logging.LogFactory
import org.elasticsearch.index.query.{QueryBuilder, QueryBuilders}

case class PurgeInfo(dataSourceName: String,
                     indices: Array[String],
                     rollingIndexStrategy: RollingIndexStrategy,
                     cutOffInstant: Instant,
                     indexCutOffInstant: Instant,
                     dataRetentionStrategyPeriod: Long,
                     dataRetentionStrategyUnits: ChronoUnit,
                     dataRetentionWhereClause: Option[String] = None) {

  private val LOGGER = LogFactory.getLog(classOf[PurgeInfo])

  // An empty where clause yields no query builder, and an unparsable one a query that keeps everything
  lazy val whereQueryBuilder: Option[QueryBuilder] = dataRetentionWhereClause flatMap { whereClause =>
    if (whereClause.nonEmpty) {
      try {
        val sdsSqlParser = new ElasticsearchExpressionParser(null)
        val builder = sdsSqlParser.parse(whereClause)
        // Option turns a null parse result into None.
        Option(builder)
      } catch {
        // Any parse failure is logged and the clause keeps every document, so nothing of the data
        // source is purged. Being lazy, parsing runs once, so the warning appears at most once per
        // instance.
        case t: Throwable =>
          LOGGER.warn(Messages.getString("PURGER_INVALID_WHERE", whereClause, dataSourceName), t)
          Some(QueryBuilders.matchAllQuery())
      }
    } else None
  }

  /**
   * True when the clause parsed to a non-null builder or failed to parse; a missing or empty clause
   * reads as false.
   */
  def hasWhereClause: Boolean = whereQueryBuilder.nonEmpty

}
