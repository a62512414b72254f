/*
 * Compiles assignment-style binary expressions of the 8085 dialect into assembler mnemonics for
 * I8085RatCompiler. compileBinaryOp sends each compound operator to a handler. Each handler
 * resolves its operands with resolveArg and picks one instruction form by the operand kinds:
 * register, register pair, memory cell, port or number. Operands wrapped in ++ or -- go through
 * compileWithPrefixOrSuffix, which puts the inc/dec before or after the main instruction.
 * Unsupported shapes end in errorWrongExpression or internalError. Both are used where a value of
 * any type is expected, so they never return.
 */
package ru.gallazo.therat.i8085.compile

import kotlin.math.abs

import ru.gallazo.compiler.compiler.errorLimitedValueExpected
import ru.gallazo.compiler.compiler.errorWrongExpression
import ru.gallazo.compiler.compiler.internalError
import ru.gallazo.compiler.general.DataType
import ru.gallazo.compiler.lexer.SourceLocation
import ru.gallazo.compiler.parser.BinaryOperNode
import ru.gallazo.compiler.parser.IdentifierNode
import ru.gallazo.compiler.parser.MemArrayNode
import ru.gallazo.compiler.parser.Node
import ru.gallazo.compiler.parser.NumberNode
import ru.gallazo.compiler.parser.Operator
import ru.gallazo.compiler.parser.PortArrayNode
import ru.gallazo.compiler.parser.PrefixOperNode
import ru.gallazo.compiler.parser.RegisterNode
import ru.gallazo.compiler.parser.SuffixOperNode
import ru.gallazo.compiler.parser.VariableNode
import ru.gallazo.compiler.parser.errorNumberExpected
import ru.gallazo.therat.i8085.I8085RatCompiler
import ru.gallazo.therat.i8085.RegisterPairNode
import ru.gallazo.therat.i8085.errorPairExpectedButRegisterFound
import ru.gallazo.therat.i8085.errorPortsCanOnlyReadWriteToA
import ru.gallazo.therat.i8085.errorRegisterExpectedButPairFound
import ru.gallazo.therat.i8085.errorWrongPortOffset

/**
 * Entry point for a BinaryOperNode used as a statement. MINUS_ASSIGN shares the plus handler,
 * which reads the operator itself to choose subtraction.
 */
fun I8085RatCompiler.compileBinaryOp(binop: BinaryOperNode) {
    when(binop.operator) {
        Operator.ASSIGN -> this.compileAssignOp(binop)
        Operator.PLUS_ASSIGN -> this.compilePlusAssignOp(binop)
        Operator.MINUS_ASSIGN -> this.compilePlusAssignOp(binop)
        Operator.OR_ASSIGN -> this.compileOrAndXorAssignOp(binop)
        Operator.XOR_ASSIGN -> this.compileOrAndXorAssignOp(binop)
        Operator.AND_ASSIGN -> this.compileOrAndXorAssignOp(binop)
        Operator.SHL_ASSIGN -> this.compileShiftAssignOp(binop)
        Operator.SHR_ASSIGN -> this.compileShiftAssignOp(binop)
        Operator.MUL_ASSIGN -> this.compileMulAssignOp(binop)
        else -> errorWrongExpression(binop)
    }
}

fun I8085RatCompiler.compileAssignOp(assign: BinaryOperNode) {
    this.compileAssignOp(assign.left, assign.right, assign.location)
}

/**
 * Branch order matters. A register or pair target is checked before a register source. So "B = C"
 * is a register load, and only a non-register target with a register source is treated as a store.
 */
fun I8085RatCompiler.compileAssignOp(leftArg: Node, rightArg: Node, loc: SourceLocation) {
    val left = this.resolveArg(leftArg)
    val right = this.resolveArg(rightArg)

    if (left is RegisterNode) {
        this.compileAssignRegisterTo(left, right, loc)
    } else if (left is RegisterPairNode) {
        this.compileAssignPairTo(left, right, loc)
    } else if (right is RegisterNode) {
        this.compileAssignNodeToRegister(left, right, loc)
    } else if (right is BinaryOperNode && right.operator == Operator.ASSIGN) {
        // chained assignment: evaluate the inner one first, then copy its target
        this.compileAssignOp(right)
        // For "a = b = 5", the inner "b = 5" is emitted first. Then its target b is copied into a.
        this.compileAssignOp(left, right.left, loc)
    } else if (left is MemArrayNode) {
        this.compileAssignMemTo(left, right, loc)
    } else {
        // Only scalar variables become a memory cell. Anything else that reaches here, such as an
        // array variable, is rejected.
        val leftRes = if (left is VariableNode) left.toMemArrayItem() else errorWrongExpression(leftArg)
        if (leftRes !is MemArrayNode) errorWrongExpression(leftArg)
        this.compileAssignMemTo(leftRes, right, loc)
    }
}

/**
 * Stores into a memory cell. A numeric address takes only HL (shld) or A (sta) as source. A number
 * source needs the address in HL and uses "mvi M". A register source also needs HL and uses "mov
 * M,reg".
 */
fun I8085RatCompiler.compileAssignMemTo(memDest: MemArrayNode, src: Node, loc: SourceLocation) {
    if (memDest.index is NumberNode) {
        if (this.isRegWithOptionalIncOrDec(src, "HL")) {
            this.compileWithPrefixOrSuffix(src, loc) {
                this.compileAsmNum("shld", memDest.index, loc)
            }
        } else if (this.isRegWithOptionalIncOrDec(src, "A")) {
            this.compileWithPrefixOrSuffix(src, loc) {
                this.compileAsmNum("sta", memDest.index, loc)
            }
        } else {
            errorWrongExpression(src)
        }
    } else if (src is NumberNode) {
        if (this.isRegWithOptionalIncOrDec(memDest.index, "HL")) {
            this.compileWithPrefixOrSuffix(memDest.index, loc) {
                this.compileAsmRegNum("mvi", RegisterNode(memDest.location, "M"), src, loc)
            }
        } else {
            errorWrongExpression(memDest.index)
        }
    } else if (this.isRegWithOptionalIncOrDec(src) && this.isRegWithOptionalIncOrDec(memDest.index, "HL")) {
        // Wrappers nest, so for "[HL++] = B--" the output is "mov M,B", then "dcr B", then "inx
        // H". Any prefix on HL comes first of all.
        this.compileWithPrefixOrSuffix(memDest.index, loc) {
            this.compileWithPrefixOrSuffix(src, loc) {
                if (it is RegisterNode) {
                    this.compileAsmRegReg("mov", RegisterNode(memDest.location, "M"), it, loc)
                } else {
                    internalError()
                }
            }
        }
    } else {
        errorWrongExpression(src)
    }
}

// Accepts a register or pair, optionally wrapped in a prefix/suffix ++ or --
private fun I8085RatCompiler.isRegWithOptionalIncOrDec(node: Node, regName: String? = null) : Boolean {
    var expression = node
    if (node is PrefixOperNode) {
        if (node.operator == Operator.INC || node.operator == Operator.DEC) {
            expression = node.expression
        } else {
            return false
        }
    } else if (node is SuffixOperNode) {
        if (node.operator == Operator.DEC || node.operator == Operator.INC) {
            expression = node.expression
        } else {
            return false
        }
    } else if (node !is RegisterNode && node !is RegisterPairNode) {
        return false
    }

    if (regName == null) {
        return expression is RegisterNode || expression is RegisterPairNode
    }

    val arg = this.resolveArg(expression)
    return (arg is RegisterNode && arg.reg.equals(regName, ignoreCase = true))
            || (arg is RegisterPairNode && arg.pair.equals(regName, ignoreCase = true))
}


/**
 * Emits code only for a prefix wrapper and returns the bare register. A suffix wrapper is
 * unwrapped without code, because compileSuffixIncDec handles it after the main instruction.
 */
private fun I8085RatCompiler.compilePrefixIncDec(node: Node, loc: SourceLocation) : Node {
    if (node is PrefixOperNode) {
        this.compileIncDec(node.expression, node.operator, loc)
        return node.expression
    } else if (node is SuffixOperNode) {
        return node.expression
    } else if (node is RegisterNode || node is RegisterPairNode) {
        return node
    } else {
        internalError()
    }
}

/**
 * Mirror of compilePrefixIncDec. Only a suffix wrapper emits its inc/dec here.
 */
private fun I8085RatCompiler.compileSuffixIncDec(node: Node, loc: SourceLocation) : Node {
    if (node is SuffixOperNode) {
        this.compileIncDec(node.expression, node.operator, loc)
        return node.expression
    } else if (node is PrefixOperNode) {
        return node.expression
    } else if (node is RegisterNode || node is RegisterPairNode) {
        return node
    } else {
        internalError()
    }
}

// Emits the prefix inc/dec, then the operation on the register itself, then the suffix inc/dec
private fun I8085RatCompiler.compileWithPrefixOrSuffix(node: Node, loc: SourceLocation, operation: (Node) -> Unit) {
    val regOrPair = this.compilePrefixIncDec(node, loc)
    operation(this.resolveArg(regOrPair))
    this.compileSuffixIncDec(node, loc)
}

/**
 * Single registers get inr/dcr and pairs get inx/dcx. Any other operand or operator is an internal
 * error, since callers have already filtered these.
 */
private fun I8085RatCompiler.compileIncDec(reg: Node, operator: Operator, loc: SourceLocation) {
    val arg = this.resolveArg(reg)
    if (arg is RegisterNode) {
        when (operator) {
            Operator.INC -> this.compileAsmReg("inr", arg, loc)
            Operator.DEC -> this.compileAsmReg("dcr", arg, loc)
            else -> internalError()
        }
    } else if (arg is RegisterPairNode) {
        when (operator) {
            Operator.INC -> this.compileAsmPair("inx", arg, loc)
            Operator.DEC -> this.compileAsmPair("dcx", arg, loc)
            else -> internalError()
        }
    } else {
        internalError()
    }
}

/**
 * Loads one 8-bit register from a source. Scalar variables are first turned into memory cells. The
 * branches are tried in order, so a plain RegisterNode source is handled before the inc/dec
 * fallback at the end.
 */
fun I8085RatCompiler.compileAssignRegisterTo(reg: RegisterNode, right: Node, loc: SourceLocation) {
    val src = if (right is VariableNode) right.toMemArrayItem() else this.resolveArg(right)
    if (src is NumberNode) {
        // "xra A" zeroes A without an immediate byte. Unlike mvi, it also changes the flags.
        if (src.value == 0 && reg.isA()) {
            this.compileAsmReg("xra", reg, loc)
        } else if (src.value < 0 && src.value >= -128) {
            // Negative bytes are stored as two's complement. For example, -2 masks to 0xFE (254),
            // and -128 masks to 0x80.
            this.compileAsmRegNum("mvi", reg, (src.value and 0xff), loc)
        } else if (0 <= src.value && src.value < 256) {
            this.compileAsmRegNum("mvi", reg, src, loc)
        } else {
            errorLimitedValueExpected("Byte", src.location)
        }
    } else if (src is RegisterNode) {
        // "A = A" emits nothing.
        if (reg.reg != src.reg) {
            this.compileAsmRegReg("mov", reg, src, loc)
        }
    } else if (src is BinaryOperNode) {
        this.compileAssignRegistersToBinaryOp(reg, src, loc)
    } else if (reg.isA() && src is MemArrayNode) {
        // A has three ways to load from memory. A constant address uses lda, an HL pointer uses
        // "mov A,M", and a BC or DE pointer uses ldax. Other registers reach memory only through
        // HL, in the next branch.
        val index = this.resolveArg(src.index)
        if (index is NumberNode) {
            this.compileAsmNum("lda", index, loc)
        } else if (isRegWithOptionalIncOrDec(index, "HL")) {
            this.compileWithPrefixOrSuffix(index, loc) {
                this.compileAsmRegReg("mov", reg, RegisterNode(src.location, "M"), loc)
            }
        } else if (isRegWithOptionalIncOrDec(index, "BC") || isRegWithOptionalIncOrDec(index, "DE")) {
            this.compileWithPrefixOrSuffix(index, loc) {
                this.compileAsmPair("ldax", it as RegisterPairNode, loc)
            }
        } else {
            errorWrongExpression(reg)
        }
    } else if (src is MemArrayNode && isRegWithOptionalIncOrDec(src.index, "HL")) {
        this.compileWithPrefixOrSuffix(src.index, loc) {
            this.compileAsmRegReg("mov", reg, RegisterNode(src.location, "M"), loc)
        }
    } else if (src is SuffixOperNode && (src.operator == Operator.INC || src.operator == Operator.DEC)) {
        // "A = B++" first copies B into A. It then applies the increment to B through
        // compileRegOp, so A receives the old value.
        this.compileAssignRegisterTo(reg, this.resolveArg(src.expression), loc)
        this.compileRegOp(this.resolveArg(src.expression) as? RegisterNode ?: errorWrongExpression(src), src.operator)
    } else if (src is RegisterPairNode) {
        errorRegisterExpectedButPairFound(src)
    } else if (src is PortArrayNode) {
        // Port reads exist only for A, and the port index must be a literal from 0 to 255.
        if (reg.isA()) {
            if (src.index is NumberNode) {
                if (src.index.value < 0 || src.index.value > 255) {
                    errorWrongPortOffset(src.index)
                }
                this.compileAsmNum("in", src.index, loc)
            } else {
                errorNumberExpected(src.index)
            }
        } else {
            errorPortsCanOnlyReadWriteToA(reg)
        }
    } else if (reg.isA() && src is PrefixOperNode && src.operator == Operator.BINARY_NOT) {
        // "A = ~x" loads x into A unless it is already A, then complements A with cma.
        if (!src.expression.isA()) {
            this.compileAssignRegisterTo(reg, this.resolveArg(src.expression), loc)
        }
        this.compileAsm("cma", loc)
    } else if (isRegWithOptionalIncOrDec(src)) {
        // Handles a prefix-wrapped register source. For example, "A = ++B" gives "inr B" then "mov
        // A,B".
        this.compileWithPrefixOrSuffix(src, loc) {
            val srcReg = it as RegisterNode
            if (reg.reg != srcReg.reg) {
                this.compileAsmRegReg("mov", reg, srcReg, loc)
            }
        }
    } else {
        errorWrongExpression(reg)
    }
}

/**
 * Loads a 16-bit pair from a number, label, expression, SP from HL, or HL from a constant address.
 * Other sources pass to the last branch.
 */
fun I8085RatCompiler.compileAssignPairTo(dest: RegisterPairNode, right: Node, loc: SourceLocation) {
    val src = if (right is VariableNode) right.toMemArrayItem() else this.resolveArg(right)
    if (src is NumberNode) {
        this.compileAsmPairNum("lxi", dest, src, loc)
    } else if (src is IdentifierNode) {
        this.compileAsmPairLabel("lxi", dest, src, loc)
    } else if (src is BinaryOperNode) {
        this.compileAssignRegistersToBinaryOp(dest, src, loc)
    } else if (dest.isSP() && src.isHL()) {
        this.compileAsm("sphl", loc)
    } else if (dest.isHL() && src is MemArrayNode && src.index is NumberNode) {
        this.compileAsmNum("lhld", src.index, loc)
    } else if (src !is RegisterPairNode || src.pair != dest.pair) {
        if (src is RegisterNode) {
            errorPairExpectedButRegisterFound(src)
        }
        // An array variable is never turned into a memory cell. Its address itself is loaded as an
        // immediate into HL or DE.
        if ((dest.isHL() || dest.isDE()) && src is VariableNode && src.variable.arraySize != null) {
            this.compileAsmPairNum("lxi", dest, NumberNode(src.location, src.address, 16), loc)
        } else {
            errorWrongExpression(loc)
        }
    }
}

/**
 * A nested ASSIGN is compiled first, and its target is then copied into reg. Any other operator is
 * simplified first by simplifyBinaryOp. If a binary node remains, decomposeAssignOperation splits
 * it into assignment nodes, which are compiled one by one through compileBinaryOp. Otherwise the
 * single simplified value is assigned directly.
 */
private fun I8085RatCompiler.compileAssignRegistersToBinaryOp(reg: Node, binop: BinaryOperNode, loc: SourceLocation) {
    if (reg !is RegisterNode && reg !is RegisterPairNode) {
        errorWrongExpression(binop)
    } else {
        if (binop.operator == Operator.ASSIGN) {
            this.compileAssignOp(binop)
            this.compileAssignOp(reg, this.resolveArg(binop.left), loc)
        } else {
            val simplified = this.simplifyBinaryOp(binop)
            if (simplified is BinaryOperNode) {
                val parts = this.decomposeAssignOperation(simplified, reg)
                parts.forEach {
                    this.compileBinaryOp(it)
                }
            } else {
                this.compileAssignOp(reg, simplified, loc)
            }
        }
    }
}

/**
 * Stores a register into memory or a port. Through HL, any register can be stored, because the
 * recursive call with destination M emits "mov M,reg". Through BC or DE (stax), a constant address
 * (sta) or a port (out), only A is allowed.
 */
fun I8085RatCompiler.compileAssignNodeToRegister(left: Node, reg: RegisterNode, loc: SourceLocation) {
    val dest = if (left is VariableNode) left.toMemArrayItem() else left
    if (dest is MemArrayNode) {
        if (this.isRegWithOptionalIncOrDec(dest.index, "HL")) {
            this.compileWithPrefixOrSuffix(dest.index, loc) {
                this.compileAssignRegisterTo(RegisterNode(dest.location, "M"), reg, loc)
            }
        } else if (reg.isA() && (this.isRegWithOptionalIncOrDec(dest.index, "BC") || this.isRegWithOptionalIncOrDec(dest.index, "DE"))) {
            this.compileWithPrefixOrSuffix(dest.index, loc) {
                this.compileAsmPair("stax", it as RegisterPairNode, loc)
            }
        } else if (reg.isA() && dest.index is NumberNode) {
            this.compileAsmNum("sta", dest.index, loc)
        } else {
            errorWrongExpression(dest)
        }
    } else if (dest is PortArrayNode) {
        if (reg.isA()) {
            if (dest.index is NumberNode) {
                if (dest.index.value < 0 || dest.index.value > 255) {
                    errorWrongPortOffset(dest.index)
                }
                this.compileAsmNum("out", dest.index, loc)
            } else {
                errorNumberExpected(dest.index)
            }
        } else {
            errorPortsCanOnlyReadWriteToA(reg)
        }
    } else {
        errorWrongExpression(dest)
    }
}

// Plain scalar variables are accessed as a memory cell at the variable's address
private fun VariableNode.toMemArrayItem() : Node {
    if (this.variable.arraySize == null && this.variable.structName == null && this.variable.dataType != DataType.PTR && this.variable.dataType != DataType.STRUCTURED && this.variable.dataType != DataType.PRGPTR) {
        return MemArrayNode(this.location, NumberNode(this.location, this.address, 16))
    }
    return this
}

/**
 * Both += and -= come here. Only the operator decides the minus flag passed on.
 */
fun I8085RatCompiler.compilePlusAssignOp(binop: BinaryOperNode) {
    val left = this.resolveArg(binop.left)
    val right = this.resolveArg(binop.right)
    val loc = binop.location
    val minus = binop.operator == Operator.MINUS_ASSIGN
    this.compilePlusMinusAssignOp(left, right, loc, minus)
}

/**
 * The first branch takes A with any simple operand, or any register with ±1. For example, "B += 1"
 * gives "inr B", but "B += 5" reaches the error at the third branch.
 */
fun I8085RatCompiler.compilePlusMinusAssignOp(left: Node, right: Node, loc: SourceLocation, minus: Boolean) {
    if (left is RegisterNode && (left.isA() || (right is NumberNode && abs(right.value) == 1)) && right !is BinaryOperNode) {
        when (right) {
            is NumberNode -> {
                // The sign is folded in before testing. So "A -= -1" gives num = 1 and emits "inr
                // A". A zero operand only raises a warning and emits nothing.
                val num = if (minus) -right.value else right.value
                if (num == 0) {
                    warning("zero argument", right)
                } else if (num == 1) {
                    this.compileAsmReg("inr", left, loc)
                } else if (num == -1) {
                    this.compileAsmReg("dcr", left, loc)
                } else if (minus) {
                    // sui and adi take the unnegated operand, because the mnemonic already carries
                    // the sign.
                    this.compileAsmNum("sui", right.value, loc)
                } else {
                    this.compileAsmNum("adi", right.value, loc)
                }
            }
            is RegisterNode -> this.compileAsmReg(if (minus) "sub" else "add", right, loc)
            is MemArrayNode -> {
                if (this.isRegWithOptionalIncOrDec(right.index, "HL")) {
                    this.compileWithPrefixOrSuffix(right.index, loc) {
                        // Recursing with M emits "add M" or "sub M" between the HL inc/dec steps.
                        this.compilePlusMinusAssignOp(left, RegisterNode(right.location,"M"), loc, minus)
                    }
                } else {
                    errorWrongExpression(right)
                }
            }
            else -> errorWrongExpression(left)
        }
    } else if (left is RegisterPairNode && left.isHL() && right is RegisterPairNode && !minus) {
        // Only addition of pairs into HL exists, using dad.
        this.compileAsmPair("dad", right, loc)
    } else if (left !is RegisterNode || right !is BinaryOperNode) {
        errorWrongExpression(left)
    } else {
        val simplified = this.simplifyBinaryOp(right)
        if (simplified is BinaryOperNode) {
            when (simplified.operator) {
                Operator.PLUS -> {
                    this.compilePlusMinusAssignOp(left, simplified.left, simplified.location, minus)
                    this.compilePlusMinusAssignOp(left, simplified.right, simplified.location, minus)
                }
                Operator.MINUS -> {
                    this.compilePlusMinusAssignOp(left, simplified.left, simplified.location, minus)
                    // Subtracting a difference flips the sign of its second term. For example, "A
                    // -= B - C" gives "sub B" then "add C".
                    this.compilePlusMinusAssignOp(left, simplified.right, simplified.location, !minus)
                }
                else -> errorWrongExpression(simplified)
            }
        } else {
            this.compilePlusMinusAssignOp(left, simplified, loc, minus)
        }
    }
}

/**
 * Logic operators work only on A. A number gives the immediate forms (ori, xri, ani), and a
 * register gives the register forms (ora, xra, ana).
 */
fun I8085RatCompiler.compileOrAndXorAssignOp(binop: BinaryOperNode) {
    val left = this.resolveArg(binop.left)
    val right = this.resolveArg(binop.right)
    if (!left.isA()) errorWrongExpression(binop)
    if (right is NumberNode) {
        when(binop.operator) {
            Operator.OR_ASSIGN -> this.compileAsmNum("ori", right, binop.location)
            Operator.XOR_ASSIGN -> this.compileAsmNum("xri", right, binop.location)
            Operator.AND_ASSIGN -> this.compileAsmNum("ani", right, binop.location)
            else -> errorWrongExpression(binop)
        }
    } else if (right is RegisterNode) {
        when(binop.operator) {
            Operator.OR_ASSIGN -> this.compileAsmReg("ora", right, binop.location)
            Operator.XOR_ASSIGN -> this.compileAsmReg("xra", right, binop.location)
            Operator.AND_ASSIGN -> this.compileAsmReg("ana", right, binop.location)
            else -> errorWrongExpression(binop)
        }
    } else {
        errorWrongExpression(binop)
    }
}

fun I8085RatCompiler.compileShiftAssignOp(binop: BinaryOperNode) {
    val left = this.resolveArg(binop.left)
    val right = this.resolveArg(binop.right)
    if (right !is NumberNode) errorWrongExpression(binop)
    if (left.isA()) {
        // Emits one rotate instruction per count, so "A <<= 3" is three rlc. A count of 0 or less
        // gives an empty range and emits nothing.
        for (i in 1..right.value) {
            when(binop.operator) {
                Operator.SHL_ASSIGN -> this.compileAsm("rlc", binop.location)
                Operator.SHR_ASSIGN -> this.compileAsm("rrc", binop.location)
                else -> internalError()
            }
        }
    } else if (left.isHL() && binop.operator == Operator.SHL_ASSIGN) {
        // HL shifted left by adding it to itself
        for (i in 1..right.value) {
            // Each dad H doubles HL. So "HL <<= 2" emits two of them and multiplies HL by 4.
            this.compileAsmPair("dad", RegisterPairNode(left.location, "HL"), binop.location)
        }
    } else {
        errorWrongExpression(binop)
    }
}

/**
 * Only A times 2, 4 or 8 is supported. Each "add A" doubles A, so "A *= 8" emits three of them.
 */
fun I8085RatCompiler.compileMulAssignOp(binop: BinaryOperNode) {
    val left = this.resolveArg(binop.left)
    val right = this.resolveArg(binop.right)
    if (right !is NumberNode || left !is RegisterNode || !left.isA()) errorWrongExpression(binop)
    when(right.value) {
        2 -> this.compileAsmReg("add", left, binop.location)
        4 -> { this.compileAsmReg("add", left, binop.location); this.compileAsmReg("add", left, binop.location) }
        8 -> { this.compileAsmReg("add", left, binop.location); this.compileAsmReg("add", left, binop.location); this.compileAsmReg("add", left, binop.location) }
        else -> errorWrongExpression(binop)
    }
}


/**
 * All name checks uppercase the stored name first, so "hl" and "HL" match alike.
 */
fun RegisterNode.isA() = (this.reg.uppercase() == "A")
fun RegisterPairNode.isSP() = (this.pair.uppercase() == "SP")
fun RegisterPairNode.isHL() = (this.pair.uppercase() == "HL")
fun RegisterPairNode.isBC() = (this.pair.uppercase() == "BC")
fun RegisterPairNode.isDE() = (this.pair.uppercase() == "DE")
fun Node.isA() = (this is RegisterNode && this.isA())
/**
 * Also accepts a single RegisterNode whose name is "HL", as well as a true pair node.
 */
fun Node.isHL() = ((this is RegisterPairNode && this.isHL()) || (this is RegisterNode && this.reg.uppercase() == "HL"))
fun Node.isSP() = ((this is RegisterPairNode && this.isSP()) || (this is RegisterNode && this.reg.uppercase() == "SP"))
fun Node.isBC() = (this is RegisterPairNode && this.isBC())
fun Node.isDE() = (this is RegisterPairNode && this.isDE())
