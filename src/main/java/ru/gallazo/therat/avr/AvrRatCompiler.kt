/*
 * Compiles AVR statements of two kinds. A bus declaration stores its pin list in buses under the
 * bus name. A write_bus call is passed to compileBusWrite together with the device. Any other
 * statement is an error. Register names r0 to r31 are recognized in any case and handed to the
 * parser in lowercase.
 */
package ru.gallazo.therat.avr

import ru.gallazo.compiler.compiler.Compiler
import ru.gallazo.compiler.compiler.CompilerException
import ru.gallazo.compiler.compiler.errorWrongExpression
import ru.gallazo.compiler.lexer.SourceLocation
import ru.gallazo.compiler.parser.FunctionCallNode
import ru.gallazo.compiler.parser.IdentifierNode
import ru.gallazo.compiler.parser.Node
import ru.gallazo.compiler.parser.RegisterNode
import ru.gallazo.therat.arch.avr.AvrDevice
import ru.gallazo.therat.avr.compile.bus.compileBusWrite

/**
 * Matches r0 through r31 only: [12]?[0-9] covers 0 to 29, and 3[01] covers 30 and 31.
 */
private val REGISTER = Regex("r([12]?[0-9]|3[01])")
/**
 * PB3 gives port 'B' and pin 3.
 */
private val PIN = Regex("P([A-Z])([0-7])")

data class Pin(val port: Char, val pin: Int)

// An argument of a call, as the call's compiler receives it.
class CallArgumentNode(location: SourceLocation, val expr: Node) : Node(location)

/**
 * R17 reaches the parser as r17. Names outside r0 to r31 map to null and stay identifiers.
 */
class AvrRatCompiler(private val device: AvrDevice) : Compiler({ it.lowercase().takeIf { r -> REGISTER.matches(r) } }) {
    val buses = HashMap<String, List<Pin>>()

    override fun compileStatement(node: Node) {
        // The casts rely on the parser's bus form, whose arguments are all IdentifierNodes. A
        // repeated bus name replaces the earlier pin list.
        if (node is FunctionCallNode && node.name == "bus") {
            // The pins are listed from the most significant bit.
            buses[(node.args[0] as IdentifierNode).name] = node.args.drop(1).map {
                val match = PIN.matchEntire((it as IdentifierNode).name) ?: errorWrongArgument(it)
                Pin(match.groupValues[1][0], match.groupValues[2].toInt())
            }
        } else if (node is FunctionCallNode && node.name == "write_bus") {
            // Each argument is wrapped in a CallArgumentNode that keeps its location, and the call
            // is rebuilt around the wrapped list.
            val args = node.args.map { CallArgumentNode(it.location, it) }
            compileBusWrite(this, FunctionCallNode(node.location, node.name, args), device)
        } else {
            errorWrongExpression(node)
        }
    }

    fun compileAsmNumReg(mnemonic: String, num: Int, reg: RegisterNode, loc: SourceLocation) =
            compileAsm(mnemonic, loc, num.toString(), reg.reg)
}

fun errorWrongArgument(node: Node): Nothing {
    throw CompilerException("Wrong argument", node.location)
}

fun errorRegisterOrPairExpected(node: Node): Nothing {
    throw CompilerException("Register or register group expected", node.location)
}

fun errorSizeMismatch(location: SourceLocation, expected: Int, found: Int): Nothing {
    throw CompilerException("Size mismatch: $expected bits expected, $found found", location)
}
