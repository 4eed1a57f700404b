package com.esri.arcgis.bds.utility.purge

import java.time.temporal.ChronoUnit
import java.time.Instant

import com.esri.arcgis.bds.RollingIndexStrategy
import com.esri.arcgis.bds.sql.elastic.ElasticsearchExpressionParser
import com.esri.arcgis.bds.utility.Messages
import org.apache.commons.logging.LogFactory
import org.elasticsearch.index.query.QueryBuilder

case class PurgeInfo(dataSourceName: String,
                     indices: Array[String],
                     rollingIndexStrategy: RollingIndexStrategy,
                     cutOffInstant: Instant,
                     indexCutOffInstant: Instant,
                     dataRetentionStrategyPeriod: Long,
                     dataRetentionStrategyUnits: ChronoUnit,
                     dataRetentionWhereClause: Option[String] = None) {

  private val LOGGER = LogFactory.getLog(classOf[PurgeInfo])

  // An empty or unparsable where clause yields no query builder
  lazy val whereQueryBuilder: Option[QueryBuilder] = dataRetentionWhereClause flatMap { whereClause =>
    if (whereClause.nonEmpty) {
      try {
        val sdsSqlParser = new ElasticsearchExpressionParser(null)
        val builder = sdsSqlParser.parse(whereClause)
        // Option turns a null parse result into None.
        Option(builder)
      } catch {
        // Any parse failure is logged and treated like no clause. Being lazy, parsing runs once,
        // so the warning appears at most once per instance.
        case t: Throwable =>
          LOGGER.warn(Messages.getString("PURGER_INVALID_WHERE", whereClause, dataSourceName), t)
          None
      }
    } else None
  }

  /**
   * True only when the clause parsed to a non-null builder; a missing, empty or failed clause all
   * read as false.
   */
  def hasWhereClause: Boolean = whereQueryBuilder.nonEmpty

}
