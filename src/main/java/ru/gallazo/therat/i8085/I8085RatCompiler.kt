/*
 * Compiles i8080/i8085 statements. A var statement is stored by name, a binary operation goes to
 * compileBinaryOp, and anything else is an error. The helpers serve that compilation: resolveArg
 * turns pair names and declared names into their nodes, simplifyBinaryOp folds constant sums, and
 * decomposeAssignOperation splits a chain of terms into single steps. The compileAsm wrappers
 * write pairs in 8080 syntax. resolveArg finds a variable only after its var statement has been
 * compiled.
 */
package ru.gallazo.therat.i8085

import ru.gallazo.compiler.compiler.Compiler
import ru.gallazo.compiler.compiler.CompilerException
import ru.gallazo.compiler.compiler.errorWrongExpression
import ru.gallazo.compiler.general.Variable
import ru.gallazo.compiler.lexer.SourceLocation
import ru.gallazo.compiler.parser.BinaryOperNode
import ru.gallazo.compiler.parser.IdentifierNode
import ru.gallazo.compiler.parser.Node
import ru.gallazo.compiler.parser.NumberNode
import ru.gallazo.compiler.parser.Operator
import ru.gallazo.compiler.parser.RegisterNode
import ru.gallazo.compiler.parser.VariableNode
import ru.gallazo.therat.i8085.compile.compileBinaryOp

private val PAIRS = setOf("BC", "DE", "HL", "SP")
/**
 * M is among the names, so the parser makes it a register. The pairs, including SP, are parsed as
 * registers too.
 */
private val REGISTERS = setOf("A", "B", "C", "D", "E", "H", "L", "M") + PAIRS

class RegisterPairNode(location: SourceLocation, val pair: String) : Node(location)

/**
 * Register names are matched in any case, so hl becomes HL.
 */
class I8085RatCompiler : Compiler({ it.uppercase().takeIf { r -> r in REGISTERS } }) {
    // Filled as var statements compile; a later var with the same name replaces the earlier entry.
    private val variables = HashMap<String, Variable>()

    override fun compileStatement(node: Node) {
        when (node) {
            is VariableNode -> variables[node.variable.name] = node.variable
            is BinaryOperNode -> this.compileBinaryOp(node)
            else -> errorWrongExpression(node)
        }
    }

    // A pair name becomes a RegisterPairNode and a declared variable's name a VariableNode.
    fun resolveArg(node: Node): Node {
        // Pairs arrive as RegisterNode because PAIRS are register names to the parser, and here
        // they become RegisterPairNode. An identifier that names no variable is returned
        // unchanged.
        if (node is RegisterNode && node.reg in PAIRS) {
            return RegisterPairNode(node.location, node.reg)
        }
        if (node is IdentifierNode) {
            return variables[node.name]?.let { VariableNode(node.location, it) } ?: node
        }
        return node
    }

    // Folds + and - of numbers, for example 0x10 + 2 - 1 gives 0x11.
    fun simplifyBinaryOp(binop: BinaryOperNode): Node {
        // Both sides are simplified first, so nested constant sums fold from the bottom up. The
        // result keeps the left radix: 1 + 0x10 gives 17 in radix 10. (A + 1) + 2 stays unfolded
        // because its left side is not a number.
        val left = binop.left.let { if (it is BinaryOperNode) this.simplifyBinaryOp(it) else it }
        val right = binop.right.let { if (it is BinaryOperNode) this.simplifyBinaryOp(it) else it }
        if (left is NumberNode && right is NumberNode) {
            when (binop.operator) {
                Operator.PLUS -> return NumberNode(binop.location, left.value + right.value, left.radix)
                Operator.MINUS -> return NumberNode(binop.location, left.value - right.value, left.radix)
                else -> {}
            }
        }
        return BinaryOperNode(binop.location, binop.operator, left, right)
    }

    /**
     * Splits R = x + y - z into R = x, R += y, R -= z. A later operand that is R itself would read
     * the overwritten value, so it is an error.
     */
    fun decomposeAssignOperation(binop: BinaryOperNode, reg: Node): List<BinaryOperNode> {
        // Only + and - may appear in the chain; any other operator is an error.
        val op = when (binop.operator) {
            Operator.PLUS -> Operator.PLUS_ASSIGN
            Operator.MINUS -> Operator.MINUS_ASSIGN
            else -> errorWrongExpression(binop)
        }
        // The check runs at each level of the chain on the right operand only. In A = B + C - A
        // the last operand is A, so it throws.
        if (regName(this.resolveArg(binop.right)) == regName(reg)) errorWrongExpression(binop.right)
        val left = binop.left
        // The recursion follows the left spine, where additive puts the earlier terms. So A = B +
        // C - D yields A = B, A += C, A -= D in source order.
        val first = if (left is BinaryOperNode) this.decomposeAssignOperation(left, reg)
                    else listOf(BinaryOperNode(left.location, Operator.ASSIGN, reg, left))
        return first + BinaryOperNode(binop.location, op, reg, binop.right)
    }

    private fun regName(node: Node) = when (node) {
        is RegisterNode -> node.reg
        is RegisterPairNode -> node.pair
        else -> null
    }

    // Only ++ and -- of a single register are accepted: A++ emits inr with A.
    fun compileRegOp(reg: RegisterNode, operator: Operator) {
        when (operator) {
            Operator.INC -> this.compileAsmReg("inr", reg, reg.location)
            Operator.DEC -> this.compileAsmReg("dcr", reg, reg.location)
            else -> errorWrongExpression(reg)
        }
    }

    fun compileAsmPair(mnemonic: String, pair: RegisterPairNode, loc: SourceLocation) =
            this.compileAsm(mnemonic, loc, asmPair(pair))

    // The pair goes out under its 8080 name, so compileAsmPairNum("lxi", HL, 0x2000) emits lxi
    // with H, 0x2000.
    fun compileAsmPairNum(mnemonic: String, pair: RegisterPairNode, num: NumberNode, loc: SourceLocation) =
            this.compileAsm(mnemonic, loc, asmPair(pair), asmNumber(num))

    fun compileAsmPairLabel(mnemonic: String, pair: RegisterPairNode, label: IdentifierNode, loc: SourceLocation) =
            this.compileAsm(mnemonic, loc, asmPair(pair), label.name)

    // 8080 assemblers name a pair by its first register: B, D, H, and SP.
    private fun asmPair(pair: RegisterPairNode) = if (pair.pair == "SP") "SP" else pair.pair.take(1)
}

fun errorPairExpectedButRegisterFound(node: RegisterNode): Nothing {
    throw CompilerException("Register pair expected, but register found: ${node.reg}", node.location)
}

fun errorRegisterExpectedButPairFound(node: RegisterPairNode): Nothing {
    throw CompilerException("Register expected, but register pair found: ${node.pair}", node.location)
}

fun errorPortsCanOnlyReadWriteToA(node: Node): Nothing {
    throw CompilerException("Ports can only be read to A or written from A", node.location)
}

fun errorWrongPortOffset(node: NumberNode): Nothing {
    throw CompilerException("Wrong port offset: ${node.value}, 0..255 expected", node.location)
}
