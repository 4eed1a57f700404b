/*
 * Translates SQL-like where clauses into Elasticsearch queries and checks them by the ids they hit
 * in a five-document index. The companion object builds that index once, lazily, and every test
 * shares it; malformed clauses must throw.
 */
package com.esri.arcgis.bds.sql.elastic

import com.esri.arcgis.bds.TestNode
import org.junit.Assert.{assertEquals, fail}
import org.junit.Test

class ElasticsearchExpressionParserTest {

  private val index = ElasticsearchExpressionParserTest.index

  private def hits(where: String): Set[String] =
    // The parser gets a null constructor argument; the default search size of 10 covers all five
    // documents.
    TestNode.client().prepareSearch(index).setQuery(new ElasticsearchExpressionParser(null).parse(where)).get()
      .getHits.getHits.map(_.getId).toSet

  @Test
  def whereClauseFindsItsDocuments(): Unit =
    // AND binds tighter than OR, so this reads as n = 1 OR (n >= 2 AND (name = 'beta' OR name IS
    // NULL)). That gives 1, then 2 by name and 4 by its null name. Grouping the OR first would
    // lose 1.
    assertEquals(Set("1", "2", "4"), hits("n = 1 OR n >= 2 AND (name = 'beta' OR name IS NULL)"))

  @Test
  def eachFormMatchesAsInSql(): Unit = {
    Seq(
      "n = 2" -> Set("2"), "n <> 2" -> Set("1", "3", "4", "5"), "2 < n" -> Set("3", "4", "5"), "n <= 2" -> Set("1", "2"),
      "n IN (1, 3)" -> Set("1", "3"), "n NOT IN (1, 3)" -> Set("2", "4", "5"),
      "n BETWEEN 2 AND 3" -> Set("2", "3"), "n NOT BETWEEN 2 AND 3" -> Set("1", "4", "5"),
      "name LIKE '_eta'" -> Set("2"), "name NOT LIKE '%a'" -> Set("4", "5"), "name = 'it''s'" -> Set("5"),
      "name IS NULL" -> Set("4"), "name IS NOT NULL" -> Set("1", "2", "3", "5"),
      "UPPER(name) = 'ALPHA'" -> Set("1"), "lower(name) LIKE 'g%'" -> Set("3"), "UPPER(name) IN ('BETA', 'gamma')" -> Set("2", "3"),
      "1 = 1" -> Set("1", "2", "3", "4", "5"), "1 > 2" -> Set()
    ).foreach { case (where, expected) => assertEquals(where, expected, hits(where)) }
  }

  @Test
  def badClauseThrows(): Unit =
    // The clauses in turn lack an operand, trail a token, use an unknown operator, compare two
    // fields, and give a bare field. The AssertionError from fail is not a RuntimeException, so
    // the catch cannot swallow it.
    Seq("n =", "n = 1 name", "n # 1", "n = name", "name").foreach { where =>
      try {
        new ElasticsearchExpressionParser(null).parse(where)
        fail(where)
      } catch {
        case _: RuntimeException =>
      }
    }
}

object ElasticsearchExpressionParserTest {
  /**
   * Because the value is lazy, the index is created only once; a second prepareCreate on an
   * existing index would throw.
   */
  lazy val index: String = {
    val client = TestNode.client()
    // Because name is a keyword field, matches are exact and case-sensitive.
    client.admin().indices().prepareCreate("sql-where").addMapping("doc", "name", "type=keyword", "n", "type=long").get()
    // Each document's id is its n; document 4 is indexed with an explicit null name, the only one
    // IS NULL should find.
    Seq[(String, Int)]("Alpha" -> 1, "beta" -> 2, "Gamma" -> 3, (null, 4), "it's" -> 5).foreach { case (name, n) =>
      client.prepareIndex("sql-where", "doc", n.toString).setSource("name", name, "n", Int.box(n)).get()
    }
    client.admin().indices().prepareRefresh("sql-where").get()
    "sql-where"
  }
}
