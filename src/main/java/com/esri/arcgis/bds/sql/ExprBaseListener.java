/*
 * Gives every callback of ExprListener an empty body, so a subclass overrides only the events it
 * acts on. An ANTLR ParseTreeWalker drives these calls: it calls enter before a node's children
 * are walked, and calls exit after them. Each method here matches one labelled alternative of the
 * Expr grammar, plus the generic rule, terminal and error hooks. None of them keeps state.
 */
package com.esri.arcgis.bds.sql;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link ExprListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class ExprBaseListener implements ExprListener
{
    /**
     * Each enter/exit pair gets the context of its own alternative, so an override can read that
     * alternative's child nodes directly.
     */
    @Override
    public void enterCOLUMN_EXPR(ExprParser.COLUMN_EXPRContext ctx) { }

    @Override
    public void exitCOLUMN_EXPR(ExprParser.COLUMN_EXPRContext ctx) { }

    @Override
    public void enterIN_EXPR(ExprParser.IN_EXPRContext ctx) { }

    @Override
    public void exitIN_EXPR(ExprParser.IN_EXPRContext ctx) { }

    @Override
    public void enterBRACK_EXPR(ExprParser.BRACK_EXPRContext ctx) { }

    @Override
    public void exitBRACK_EXPR(ExprParser.BRACK_EXPRContext ctx) { }

    @Override
    public void enterOR_EXPR(ExprParser.OR_EXPRContext ctx) { }

    @Override
    public void exitOR_EXPR(ExprParser.OR_EXPRContext ctx) { }

    @Override
    public void enterBETWEEN_EXP(ExprParser.BETWEEN_EXPContext ctx) { }

    @Override
    public void exitBETWEEN_EXP(ExprParser.BETWEEN_EXPContext ctx) { }

    @Override
    public void enterUPPER_EXPR(ExprParser.UPPER_EXPRContext ctx) { }

    @Override
    public void exitUPPER_EXPR(ExprParser.UPPER_EXPRContext ctx) { }

    @Override
    public void enterAND_EXPR(ExprParser.AND_EXPRContext ctx) { }

    @Override
    public void exitAND_EXPR(ExprParser.AND_EXPRContext ctx) { }

    @Override
    public void enterLOWER_EXPR(ExprParser.LOWER_EXPRContext ctx) { }

    @Override
    public void exitLOWER_EXPR(ExprParser.LOWER_EXPRContext ctx) { }

    @Override
    public void enterLES_MOR_EXPR(ExprParser.LES_MOR_EXPRContext ctx) { }

    @Override
    public void exitLES_MOR_EXPR(ExprParser.LES_MOR_EXPRContext ctx) { }

    @Override
    public void enterIS_EXPR(ExprParser.IS_EXPRContext ctx) { }

    @Override
    public void exitIS_EXPR(ExprParser.IS_EXPRContext ctx) { }

    @Override
    public void enterLIKE_EXPR(ExprParser.LIKE_EXPRContext ctx) { }

    @Override
    public void exitLIKE_EXPR(ExprParser.LIKE_EXPRContext ctx) { }

    @Override
    public void enterLIT_EXPR(ExprParser.LIT_EXPRContext ctx) { }

    @Override
    public void exitLIT_EXPR(ExprParser.LIT_EXPRContext ctx) { }

    /**
     * The walker calls this for every rule node before the more specific enter method. Overriding
     * it sees every node no matter which alternative it is.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) { }

    /**
     * The walker calls this after the specific exit method, once a node's children are done.
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) { }

    /**
     * This is called once for each token leaf in the tree.
     */
    @Override
    public void visitTerminal(TerminalNode node) { }

    /**
     * The parser inserts error nodes while recovering from syntax errors. With this empty body,
     * they are skipped without notice.
     */
    @Override
    public void visitErrorNode(ErrorNode node) { }
}
