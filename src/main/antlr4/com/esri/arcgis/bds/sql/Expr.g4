grammar Expr;

// One rule: ExprBaseListener holds the callbacks of these labels and no others.
// BETWEEN takes literal tokens, so that its AND is not read as the AND of two conditions.
expr
    : UPPER '(' expr ')'                                         # UPPER_EXPR
    | LOWER '(' expr ')'                                         # LOWER_EXPR
    | '(' expr ')'                                               # BRACK_EXPR
    | expr op=('=' | '<>' | '!=' | '<' | '<=' | '>' | '>=') expr # LES_MOR_EXPR
    | expr NOT? IN '(' expr (',' expr)* ')'                      # IN_EXPR
    | expr NOT? BETWEEN low=(NUMBER | STRING) AND high=(NUMBER | STRING) # BETWEEN_EXP
    | expr NOT? LIKE expr                                        # LIKE_EXPR
    | expr IS NOT? NULL                                          # IS_EXPR
    | expr AND expr                                              # AND_EXPR
    | expr OR expr                                               # OR_EXPR
    | (NUMBER | STRING)                                          # LIT_EXPR
    | ID                                                         # COLUMN_EXPR
    ;

AND     : A N D;
OR      : O R;
NOT     : N O T;
IN      : I N;
BETWEEN : B E T W E E N;
LIKE    : L I K E;
IS      : I S;
NULL    : N U L L;
UPPER   : U P P E R;
LOWER   : L O W E R;

NUMBER  : '-'? DIGIT+ ('.' DIGIT*)? ([eE] [+-]? DIGIT+)?;
STRING  : '\'' (~'\'' | '\'\'')* '\'';
ID      : [a-zA-Z_] [a-zA-Z_0-9.]*;
WS      : [ \t\r\n]+ -> skip;

fragment DIGIT : [0-9];
fragment A : [aA]; fragment B : [bB]; fragment D : [dD]; fragment E : [eE]; fragment I : [iI];
fragment K : [kK]; fragment L : [lL]; fragment N : [nN]; fragment O : [oO]; fragment P : [pP];
fragment R : [rR]; fragment S : [sS]; fragment T : [tT]; fragment U : [uU]; fragment W : [wW];
