/*
 * Turns the lexer's tokens into one node for each non-empty line by recursive descent. From
 * loosest to tightest the levels are: assignment (right-grouping), additive + and -
 * (left-grouping), prefix ++ -- ~, suffix ++ -- and ->, then primary. Every method shares the
 * cursor pos. The helpers accept, expect and operator advance it only on a match, and unexpected
 * reports the token at pos. The words var and bus are keywords only at the start of a statement.
 */
package ru.gallazo.compiler.parser

import ru.gallazo.compiler.compiler.CompilerException
import ru.gallazo.compiler.general.DataType
import ru.gallazo.compiler.general.Variable
import ru.gallazo.compiler.lexer.Token
import ru.gallazo.compiler.lexer.TokenType

/**
 * That is, = and all the compound assignments.
 */
private val ASSIGNS = Operator.entries.filter { it.text.endsWith("=") }
private val ADDITIVE = listOf(Operator.PLUS, Operator.MINUS)
private val PREFIX = listOf(Operator.INC, Operator.DEC, Operator.BINARY_NOT)
private val SUFFIX = listOf(Operator.INC, Operator.DEC, Operator.ARROW_RIGHT)

/**
 * Parses one statement a line. The register function tells the target's register names from
 * other names.
 */
class Parser(private val tokens: List<Token>, private val register: (String) -> String?) {
    // No rule consumes an END token, so while a line is being parsed, next stays inside tokens.
    private var pos = 0

    private val next: Token
        get() = tokens[pos]

    // An empty line is only END and yields no node. After a statement the next token must be END,
    // so leftovers such as 'A = B C' throw on C. The final pos++ steps over that END.
    fun parse(): List<Node> {
        val res = ArrayList<Node>()
        while (pos < tokens.size) {
            if (next.type != TokenType.END) {
                res.add(statement())
            }
            if (next.type != TokenType.END) unexpected()
            pos++
        }
        return res
    }

    private fun statement(): Node {
        val start = next
        // For example, 'var word ptr @ 0x2000' gives Variable("ptr", WORD, 8192, null), and a [16]
        // after the name would set arraySize to 16.
        if (start.type == TokenType.NAME && start.text == "var") {
            // var TYPE NAME @ ADDRESS, or var TYPE NAME[SIZE] @ ADDRESS
            pos++
            val typeName = name()
            // The comparison upper-cases the written name, so byte and BYTE both give BYTE.
            // STRUCTURED is excluded and cannot be declared here.
            val type = DataType.entries.find { it != DataType.STRUCTURED && it.name == typeName.text.uppercase() }
                    ?: throw CompilerException("Unknown type: ${typeName.text}", typeName.location)
            val varName = name().text
            val size = if (accept("[")) number().value.also { expect("]") } else null
            expect("@")
            return VariableNode(start.location, Variable(varName, type, number().value, size))
        }
        // For example, 'bus data = PB3, PB2' gives FunctionCallNode("bus", [data, PB3, PB2]), with
        // every argument an IdentifierNode, even if a name is also a register.
        if (start.type == TokenType.NAME && start.text == "bus") {
            // bus NAME = PB3, PB2, ... is a call of "bus" with the name and the pins
            pos++
            val args = mutableListOf<Node>(identifier())
            expect("=")
            do args.add(identifier()) while (accept(","))
            return FunctionCallNode(start.location, "bus", args)
        }
        return expression()
    }

    // Assignments group from the right, so C = B = A is C = (B = A).
    private fun expression(): Node {
        val left = additive()
        val op = operator(ASSIGNS) ?: return left
        // The node takes its left operand's location. Because the right side recurses, A = B += 1
        // nests the += on the right.
        return BinaryOperNode(left.location, op, left, expression())
    }

    // Terms group to the left, so a - b + c becomes (a - b) + c. The loop leaves only through the
    // return inside the operator call.
    private fun additive(): Node {
        var left = prefix()
        while (true) {
            left = BinaryOperNode(left.location, operator(ADDITIVE) ?: return left, left, prefix())
        }
    }

    // Prefix operators nest to the right, so ~--A is ~(--A). The node is located at the operator,
    // not at the operand.
    private fun prefix(): Node {
        val start = next
        val op = operator(PREFIX) ?: return suffix()
        return PrefixOperNode(start.location, op, prefix())
    }

    // -> takes one primary as its right side and makes a binary node, while ++ and -- wrap the
    // node built so far. So A++ -> B is (A++) -> B.
    private fun suffix(): Node {
        var node = primary()
        while (true) {
            val op = operator(SUFFIX) ?: return node
            node = if (op == Operator.ARROW_RIGHT) BinaryOperNode(node.location, op, node, primary())
                   else SuffixOperNode(node.location, op, node)
        }
    }

    // The first token is consumed before any case is tried, and the cases run in order. mem[ and
    // port[ win over a call, and a NAME followed by '(' is a call even when the name is a
    // register.
    private fun primary(): Node {
        val t = tokens[pos++]
        val loc = t.location
        return when {
            t.type == TokenType.NUMBER -> number(t, false)
            // A '-' is a sign only when a NUMBER token follows it, and -0x10 keeps radix 16 with
            // value -16.
            t.type == TokenType.SYMBOL && t.text == "-" && next.type == TokenType.NUMBER -> number(tokens[pos++], true)
            t.type == TokenType.STRING -> StringLiteralNode(loc, t.text)
            t.type == TokenType.SYMBOL && t.text == "[" -> MemArrayNode(loc, expression().also { expect("]") })
            t.type == TokenType.NAME && t.text == "mem" && accept("[") -> MemArrayNode(loc, expression().also { expect("]") })
            t.type == TokenType.NAME && t.text == "port" && accept("[") -> PortArrayNode(loc, expression().also { expect("]") })
            t.type == TokenType.NAME && accept("(") -> {
                val args = ArrayList<Node>()
                if (!accept(")")) {
                    do args.add(expression()) while (accept(","))
                    expect(")")
                }
                FunctionCallNode(loc, t.text, args)
            }
            // The register function's spelling is stored, not the source spelling, for example HL
            // on i8085 even when written hl.
            t.type == TokenType.NAME && register(t.text) != null -> {
                // r17:r16 is a group of registers, the most significant first
                val regs = mutableListOf(register(t.text)!!)
                // r17:r16 gives RegisterGroupNode(["r17", "r16"]). A non-register after ':' throws
                // at that name, which is tokens[pos - 1] since name() has just consumed it.
                while (accept(":")) {
                    regs.add(register(name().text) ?: throw CompilerException("Register expected", tokens[pos - 1].location))
                }
                if (regs.size == 1) RegisterNode(loc, regs[0]) else RegisterGroupNode(loc, regs)
            }
            t.type == TokenType.NAME -> IdentifierNode(loc, t.text)
            else -> {
                // Steps back so that unexpected quotes the offending token itself rather than the
                // one after it.
                pos--
                unexpected()
            }
        }
    }

    // The radix comes from the prefix: '0x1F' gives radix 16 and value 31, and '0b101' gives radix
    // 2 and value 5. The sign is applied after parsing the digits.
    private fun number(t: Token, negative: Boolean): NumberNode {
        val radix = when (t.text.take(2).lowercase()) {
            "0x" -> 16
            "0b" -> 2
            else -> 10
        }
        val value = (if (radix == 10) t.text else t.text.substring(2)).toInt(radix)
        return NumberNode(t.location, if (negative) -value else value, radix)
    }

    // Goes through primary so that a leading minus is accepted; any other parsed node is reported
    // as 'Number expected' at its location.
    private fun number(): NumberNode {
        val node = primary()
        return if (node is NumberNode) node else errorNumberExpected(node)
    }

    private fun name(): Token = if (next.type == TokenType.NAME) tokens[pos++] else unexpected()

    private fun identifier(): IdentifierNode = name().let { IdentifierNode(it.location, it.text) }

    // Compares whole token text; the lexer already makes <<= and similar symbols a single token,
    // so no lookahead is needed. On a miss it returns null and pos stays put.
    private fun operator(ops: List<Operator>): Operator? {
        if (next.type != TokenType.SYMBOL) return null
        return ops.find { it.text == next.text }?.also { pos++ }
    }

    private fun accept(symbol: String): Boolean {
        if (next.type != TokenType.SYMBOL || next.text != symbol) return false
        pos++
        return true
    }

    private fun expect(symbol: String) {
        if (!accept(symbol)) unexpected()
    }

    // At END the message names the end of line, since the END token's text is empty.
    private fun unexpected(): Nothing {
        throw CompilerException(if (next.type == TokenType.END) "Unexpected end of line" else "Unexpected '${next.text}'",
                next.location)
    }
}
