/*
 * Defines the syntax tree that the parser builds and the compilers consume. Each node keeps its
 * source location, which is what CompilerException reports. Each operator carries the exact symbol
 * text that the parser compares with SYMBOL tokens.
 */
package ru.gallazo.compiler.parser

import ru.gallazo.compiler.compiler.CompilerException
import ru.gallazo.compiler.general.Variable
import ru.gallazo.compiler.lexer.SourceLocation

/**
 * Each text must equal a single SYMBOL token as the lexer emits it. The parser treats as an
 * assignment any operator whose text ends in '=', so a new operator ending in '=' would become
 * one.
 */
enum class Operator(val text: String) {
    ASSIGN("="), PLUS_ASSIGN("+="), MINUS_ASSIGN("-="), OR_ASSIGN("|="), XOR_ASSIGN("^="), AND_ASSIGN("&="),
    SHL_ASSIGN("<<="), SHR_ASSIGN(">>="), MUL_ASSIGN("*="),
    PLUS("+"), MINUS("-"), INC("++"), DEC("--"), BINARY_NOT("~"), ARROW_RIGHT("->")
}

abstract class Node(val location: SourceLocation)

class BinaryOperNode(location: SourceLocation, val operator: Operator, val left: Node, val right: Node) : Node(location)

class PrefixOperNode(location: SourceLocation, val operator: Operator, val expression: Node) : Node(location)

class SuffixOperNode(location: SourceLocation, val operator: Operator, val expression: Node) : Node(location)

class IdentifierNode(location: SourceLocation, val name: String) : Node(location)

class RegisterNode(location: SourceLocation, val reg: String) : Node(location)

// The first register is the most significant one, as in r17:r16.
class RegisterGroupNode(location: SourceLocation, val regs: List<String>) : Node(location) {
    fun size() = regs.size
    operator fun get(i: Int) = regs[i]
}

// The radix is the one the number was written in, and the assembly keeps it.
class NumberNode(location: SourceLocation, val value: Int, val radix: Int = 10) : Node(location)

class StringLiteralNode(location: SourceLocation, val str: String) : Node(location)

/**
 * Built for both the bare [x] form and mem[x].
 */
class MemArrayNode(location: SourceLocation, val index: Node) : Node(location)

class PortArrayNode(location: SourceLocation, val index: Node) : Node(location)

class FunctionCallNode(location: SourceLocation, val name: String, val args: List<Node>) : Node(location)

/**
 * Made by var statements and by I8085RatCompiler.resolveArg for a declared name; address is read
 * through to the variable.
 */
class VariableNode(location: SourceLocation, val variable: Variable) : Node(location) {
    val address: Int
        get() = variable.address
}

/**
 * Raised by Parser.number() when the parsed primary is anything other than a number literal.
 */
fun errorNumberExpected(node: Node): Nothing {
    throw CompilerException("Number expected", node.location)
}
