package ru.gallazo.compiler.compiler

import kotlin.math.abs

import ru.gallazo.compiler.lexer.Lexer
import ru.gallazo.compiler.lexer.SourceLocation
import ru.gallazo.compiler.parser.Node
import ru.gallazo.compiler.parser.NumberNode
import ru.gallazo.compiler.parser.Parser
import ru.gallazo.compiler.parser.RegisterNode

class CompilerException(message: String, val location: SourceLocation?) : Exception(message)

fun internalError(): Nothing = error("Internal compiler error")

fun errorWrongExpression(node: Node): Nothing = errorWrongExpression(node.location)

fun errorWrongExpression(location: SourceLocation): Nothing {
    throw CompilerException("Wrong expression", location)
}

fun errorLimitedValueExpected(kind: String, location: SourceLocation): Nothing {
    throw CompilerException("$kind value expected", location)
}

/**
 * The base of both targets. It parses the source and collects the assembly lines that the
 * target's compileStatement emits. The register function gives a target register's name as the
 * assembly writes it, or null for any other name.
 */
abstract class Compiler(private val register: (String) -> String?) {
    private val lines = ArrayList<String>()

    fun compile(text: String, file: String): List<String> {
        Parser(Lexer(text, file).tokens(), register).parse().forEach {
            this.compileStatement(it)
        }
        return lines
    }

    abstract fun compileStatement(node: Node)

    fun warning(message: String, node: Node) {
        System.err.println("${node.location}: warning: $message")
    }

    fun compileAsm(mnemonic: String, loc: SourceLocation, vararg args: String) {
        lines.add("\t" + mnemonic + if (args.isEmpty()) "" else "\t" + args.joinToString(", "))
    }

    fun compileAsmReg(mnemonic: String, reg: RegisterNode, loc: SourceLocation) = compileAsm(mnemonic, loc, reg.reg)

    fun compileAsmRegReg(mnemonic: String, dest: RegisterNode, src: RegisterNode, loc: SourceLocation) =
            compileAsm(mnemonic, loc, dest.reg, src.reg)

    fun compileAsmNum(mnemonic: String, num: NumberNode, loc: SourceLocation) = compileAsm(mnemonic, loc, asmNumber(num))

    fun compileAsmNum(mnemonic: String, num: Int, loc: SourceLocation) = compileAsm(mnemonic, loc, num.toString())

    fun compileAsmRegNum(mnemonic: String, reg: RegisterNode, num: NumberNode, loc: SourceLocation) =
            compileAsm(mnemonic, loc, reg.reg, asmNumber(num))

    fun compileAsmRegNum(mnemonic: String, reg: RegisterNode, num: Int, loc: SourceLocation) =
            compileAsm(mnemonic, loc, reg.reg, num.toString())

    // A number is written in the radix it was written in, for example 0x2000 or 0b101.
    protected fun asmNumber(num: NumberNode): String {
        val prefix = when (num.radix) {
            16 -> "0x"
            2 -> "0b"
            else -> ""
        }
        return (if (num.value < 0) "-" else "") + prefix + abs(num.value).toString(num.radix).uppercase()
    }
}
