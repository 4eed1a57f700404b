/*
 * Lexes and parses a where clause with ExprParser, with the error listeners replaced so that a
 * syntax error throws ParseCancellationException. A QueryListener walk then gives each node a Term
 * from its children's terms, stored in a ParseTreeProperty. Names become Column, flagged
 * case-insensitive under UPPER or LOWER. Constants become Literal, and comparisons and connectives
 * become Query. The root has to end as a Query, and any node whose children carry the wrong kinds
 * of term throws IllegalArgumentException with the node's text.
 */
package com.esri.arcgis.bds.sql.elastic

import com.esri.arcgis.bds.sql.ExprParser._
import com.esri.arcgis.bds.sql.{ExprBaseListener, ExprLexer, ExprParser}
import org.antlr.v4.runtime._
import org.antlr.v4.runtime.misc.ParseCancellationException
import org.antlr.v4.runtime.tree.{ParseTreeProperty, ParseTreeWalker, TerminalNode}
import org.elasticsearch.index.query.QueryBuilders._
import org.elasticsearch.index.query.{MatchNoneQueryBuilder, QueryBuilder}

import scala.collection.JavaConverters._
import scala.util.Try

/**
  * Turns an SQL where clause into an Elasticsearch query.
  *
  * @param context not read; the callers pass null
  */
class ElasticsearchExpressionParser(context: AnyRef) {

  import ElasticsearchExpressionParser._

  /**
    * Parses the where clause; a clause that does not parse, or that compares what Elasticsearch
    * cannot (two columns, a column alone), throws.
    */
  def parse(where: String): QueryBuilder = {
    val lexer = new ExprLexer(CharStreams.fromString(where))
    val parser = new ExprParser(new CommonTokenStream(lexer))
    Seq(lexer, parser).foreach { recognizer =>
      // Without this, ANTLR's default listener would print errors and keep going instead of
      // throwing.
      recognizer.removeErrorListeners()
      recognizer.addErrorListener(ThrowingErrorListener)
    }
    val tree = parser.expr()
    // the one rule stops at the first token it cannot take: the rest of the clause is an error
    if (parser.getCurrentToken.getType != Token.EOF)
      // notifyErrorListeners reaches ThrowingErrorListener, so trailing text such as "a = 1 )"
      // throws here.
      parser.notifyErrorListeners(parser.getCurrentToken, s"extraneous input '${parser.getCurrentToken.getText}'", null)
    val listener = new QueryListener
    ParseTreeWalker.DEFAULT.walk(listener, tree)
    // A clause that reduces to a bare column or literal has no Query at its root and is rejected.
    listener.query(tree)
  }
}

object ElasticsearchExpressionParser {

  private sealed trait Term
  private case class Column(name: String, ignoreCase: Boolean = false) extends Term
  private case class Literal(value: AnyRef) extends Term
  private case class Query(builder: QueryBuilder) extends Term

  private object ThrowingErrorListener extends BaseErrorListener {
    override def syntaxError(recognizer: Recognizer[_, _], offendingSymbol: Any, line: Int,
                             charPositionInLine: Int, msg: String, e: RecognitionException): Unit =
      throw new ParseCancellationException(s"line $line:$charPositionInLine $msg", e)
  }

  /** Builds each node's term on exit, from the terms of its children. */
  private class QueryListener extends ExprBaseListener {
    private val terms = new ParseTreeProperty[Term]

    private def put(ctx: ExprContext, query: QueryBuilder): Unit = terms.put(ctx, Query(query))

    /**
     * Every connective calls this on its children, so a column used alone inside AND fails at that
     * node.
     */
    def query(ctx: ExprContext): QueryBuilder = terms.get(ctx) match {
      case Query(builder) => builder
      case _ => unsupported(ctx)
    }

    private def column(ctx: ExprContext): Column = terms.get(ctx) match {
      case c: Column => c
      case _ => unsupported(ctx)
    }

    private def literal(ctx: ExprContext): AnyRef = terms.get(ctx) match {
      case Literal(value) => value
      case _ => unsupported(ctx)
    }

    override def exitCOLUMN_EXPR(ctx: COLUMN_EXPRContext): Unit = terms.put(ctx, Column(ctx.getText))

    override def exitLIT_EXPR(ctx: LIT_EXPRContext): Unit = terms.put(ctx, Literal(value(ctx.getStart)))

    /**
     * UPPER and LOWER both only mark the column caseless. Equality and IN then use
     * case-insensitive regexps, and ranges are rejected.
     */
    override def exitUPPER_EXPR(ctx: UPPER_EXPRContext): Unit = terms.put(ctx, column(ctx.expr).copy(ignoreCase = true))

    override def exitLOWER_EXPR(ctx: LOWER_EXPRContext): Unit = terms.put(ctx, column(ctx.expr).copy(ignoreCase = true))

    /**
     * Parentheses pass their child's term up unchanged, so "(x)" still counts as a column.
     */
    override def exitBRACK_EXPR(ctx: BRACK_EXPRContext): Unit = terms.put(ctx, terms.get(ctx.expr))

    override def exitAND_EXPR(ctx: AND_EXPRContext): Unit =
      put(ctx, boolQuery().must(query(ctx.expr(0))).must(query(ctx.expr(1))))

    override def exitOR_EXPR(ctx: OR_EXPRContext): Unit =
      // A bool query with only should clauses matches when either side matches.
      put(ctx, boolQuery().should(query(ctx.expr(0))).should(query(ctx.expr(1))))

    override def exitLES_MOR_EXPR(ctx: LES_MOR_EXPRContext): Unit = {
      val op = ctx.op.getText
      (terms.get(ctx.expr(0)), terms.get(ctx.expr(1))) match {
        // Two constants are decided at once, so "1 < 2" becomes match-all and "'a' = 'b'" becomes
        // match-none. Numbers compare as doubles and anything else compares as strings.
        case (Literal(a), Literal(b)) =>
          val order = (a, b) match {
            case (x: Number, y: Number) => java.lang.Double.compare(x.doubleValue, y.doubleValue)
            case _ => a.toString.compareTo(b.toString)
          }
          val holds = op match {
            case "=" => order == 0
            case "<>" | "!=" => order != 0
            case "<" => order < 0
            case "<=" => order <= 0
            case ">" => order > 0
            case ">=" => order >= 0
          }
          put(ctx, if (holds) matchAllQuery() else new MatchNoneQueryBuilder())
        case (c: Column, Literal(value)) => put(ctx, compare(ctx, c, op, value))
        case (Literal(value), c: Column) =>
          // The constant moves to the right, so "5 < x" becomes "x > 5". Equality and inequality
          // keep their operator.
          val flipped = Map("<" -> ">", "<=" -> ">=", ">" -> "<", ">=" -> "<=").getOrElse(op, op)
          put(ctx, compare(ctx, c, flipped, value))
        case _ => unsupported(ctx)
      }
    }

    private def compare(ctx: ExprContext, c: Column, op: String, value: AnyRef): QueryBuilder = op match {
      case "=" => equal(c, value)
      case "<>" | "!=" => boolQuery().mustNot(equal(c, value))
      // Ranges on a caseless column are rejected.
      case _ if c.ignoreCase => unsupported(ctx)
      case "<" => rangeQuery(c.name).lt(value)
      case "<=" => rangeQuery(c.name).lte(value)
      case ">" => rangeQuery(c.name).gt(value)
      case ">=" => rangeQuery(c.name).gte(value)
    }

    private def equal(c: Column, value: AnyRef): QueryBuilder =
      if (c.ignoreCase) regexpQuery(c.name, caseless(value.toString, like = false)) else termQuery(c.name, value)

    override def exitIN_EXPR(ctx: IN_EXPRContext): Unit = {
      val c = column(ctx.expr(0))
      val values = ctx.expr.asScala.tail.map(literal)
      val in =
        // Caseless IN joins one caseless pattern per value with "|", so 'ab' and 'c' give
        // "[aA][bB]|[cC]".
        if (c.ignoreCase) regexpQuery(c.name, values.map(v => caseless(v.toString, like = false)).mkString("|"))
        else termsQuery(c.name, values.asJava)
      put(ctx, negate(ctx.NOT, in))
    }

    override def exitBETWEEN_EXP(ctx: BETWEEN_EXPContext): Unit = {
      val c = column(ctx.expr)
      if (c.ignoreCase) unsupported(ctx)
      put(ctx, negate(ctx.NOT, rangeQuery(c.name).gte(value(ctx.low)).lte(value(ctx.high))))
    }

    override def exitLIKE_EXPR(ctx: LIKE_EXPRContext): Unit = {
      val c = column(ctx.expr(0))
      val pattern = literal(ctx.expr(1)).toString
      val like =
        if (c.ignoreCase) regexpQuery(c.name, caseless(pattern, like = true))
        else wildcardQuery(c.name, pattern.flatMap {
          case '%' => "*"
          case '_' => "?"
          case ch@('*' | '?' | '\\') => "\\" + ch
          case ch => ch.toString
        })
      put(ctx, negate(ctx.NOT, like))
    }

    override def exitIS_EXPR(ctx: IS_EXPRContext): Unit = {
      val exists = existsQuery(column(ctx.expr).name)
      // "IS NOT NULL" keeps the exists query, while "IS NULL" requires the field to be absent.
      put(ctx, if (ctx.NOT != null) exists else boolQuery().mustNot(exists))
    }
  }

  /** A number (Long, else Double) or a quoted string, '' standing for a quote. */
  private def value(token: Token): AnyRef = {
    // 'it''s' gives it's. "42" gives Long 42, "4.2" falls back to Double 4.2, and other text
    // throws NumberFormatException.
    val text = token.getText
    if (token.getType == ExprParser.STRING) text.substring(1, text.length - 1).replace("''", "'")
    else Try(java.lang.Long.valueOf(text): AnyRef).getOrElse(java.lang.Double.valueOf(text))
  }

  private def negate(not: TerminalNode, query: QueryBuilder): QueryBuilder =
    if (not == null) query else boolQuery().mustNot(query)

  /** A Lucene regular expression matching the text in any case; with like, % and _ match any text and any character. */
  private def caseless(text: String, like: Boolean): String = text.flatMap {
    case '%' if like => ".*"
    case '_' if like => "."
    // Letters become two-case classes and every other non-digit is escaped. With like, "A_1%"
    // gives "[aA].1.*".
    case ch if ch.isLetter => s"[${ch.toLower}${ch.toUpper}]"
    case ch if ch.isDigit => ch.toString
    case ch => "\\" + ch
  }

  private def unsupported(ctx: ExprContext): Nothing = throw new IllegalArgumentException(ctx.getText)
}
