package ru.gallazo.compiler.lexer

import ru.gallazo.compiler.compiler.CompilerException

data class SourceLocation(val file: String, val line: Int, val column: Int) {
    override fun toString() = "$file:$line:$column"
}

enum class TokenType { NUMBER, NAME, STRING, SYMBOL, END }

class Token(val type: TokenType, val text: String, val location: SourceLocation)

// Whitespace and comments match no group. The groups are in the order of TokenType.
private val TOKEN = Regex("""\s+|//.*|(0[xX][0-9a-fA-F]+|0[bB][01]+|\d+)|([A-Za-z_]\w*)|"([^"]*)"|""" +
        """(<<=|>>=|\+\+|--|->|[-+|^&*]=|[-+~=\[\](),:@])""")

/**
 * Splits source text into tokens. Every line ends with an END token, since a statement takes one
 * line.
 */
class Lexer(private val text: String, private val file: String) {

    fun tokens(): List<Token> {
        val res = ArrayList<Token>()
        text.lines().forEachIndexed { i, line ->
            var column = 0
            while (column < line.length) {
                val loc = SourceLocation(file, i + 1, column + 1)
                val match = TOKEN.matchAt(line, column)
                        ?: throw CompilerException("Unexpected character '${line[column]}'", loc)
                column = match.range.last + 1
                val group = (1..4).firstOrNull { match.groups[it] != null } ?: continue
                res.add(Token(TokenType.entries[group - 1], match.groups[group]!!.value, loc))
            }
            res.add(Token(TokenType.END, "", SourceLocation(file, i + 1, line.length + 1)))
        }
        return res
    }
}
