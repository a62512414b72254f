/*
 * Compiles a bus write call into AVR instructions that copy the bits of one or more registers onto
 * the pins of a named bus, which may span several ports. compileBusWrite parses the call
 * arguments, looks the bus up in the compiler, lines the register bits up with the bus pins and
 * groups them into one eight-slot array per port, slot 0 being pin 7. Each port is then emitted in
 * turn: a single store when the register already matches the port, a nibble swap when its halves
 * are exchanged, and otherwise a pin-by-pin build in a scratch register or with sbi and cbi.
 * Options and temporary registers passed in the call choose between these per-pin forms.
 */
package ru.gallazo.therat.avr.compile.bus

import ru.gallazo.compiler.compiler.CompilerException
import ru.gallazo.compiler.compiler.internalError
import ru.gallazo.compiler.lexer.SourceLocation
import ru.gallazo.compiler.parser.BinaryOperNode
import ru.gallazo.compiler.parser.FunctionCallNode
import ru.gallazo.compiler.parser.IdentifierNode
import ru.gallazo.compiler.parser.Node
import ru.gallazo.compiler.parser.Operator
import ru.gallazo.compiler.parser.RegisterGroupNode
import ru.gallazo.compiler.parser.RegisterNode
import ru.gallazo.compiler.parser.StringLiteralNode
import ru.gallazo.therat.arch.avr.AvrDevice
import ru.gallazo.therat.arch.avr.RegisterBit
import ru.gallazo.therat.avr.AvrRatCompiler
import ru.gallazo.therat.avr.CallArgumentNode
import ru.gallazo.therat.avr.Pin
import ru.gallazo.therat.avr.errorRegisterOrPairExpected
import ru.gallazo.therat.avr.errorSizeMismatch
import ru.gallazo.therat.avr.errorWrongArgument

/**
 * Arguments are the bus with its access (name->port, ddr or pin), the source register or register
 * group, then optionally an options string and a temporary register or group. The register bits
 * are trimmed to the bus width, so a wider source is accepted and only a narrower one is rejected.
 */
fun compileBusWrite(compiler: AvrRatCompiler, node: FunctionCallNode, dev: AvrDevice) {
    val args = node.args
    if (args.size < 2 || args.size > 4) {
        errorWrongWriteBusCall(node)
    }
    val busNode = args[0]
    val busName = getBusName(busNode)
    val portNamePrefix = getPortNamePrefix(busNode) 

    val regsNode = args[1]
    if (regsNode is CallArgumentNode) {
        val regs = regsNode.expr
        val optionsStr = if (args.size > 2) args[2] else null
        val temps = if (args.size > 3)  args[3] else null
        // A zero mask means no temporary register was given; later steps branch on that.
        val tempRegsMask = if (temps != null) parseTempRegs(temps) else 0u

        val bus = compiler.buses[busName] ?: errorBusNotFound(busName, busNode.location)
        val regBits = getRegistersBits(regs, bus.size)
        // After trimming, the list is never longer than the bus, so a shorter list means the
        // source has too few bits.
        if (regBits.size < bus.size) {
            errorSizeMismatch(node.location, bus.size, regBits.size)
        }
        val map = buildMap(bus, regBits, portNamePrefix)
        val options = if (optionsStr != null) parseOptions(optionsStr) else 0
        compileAllPorts(compiler, map, options, tempRegsMask, dev, node.location)
    } else errorWrongArgument(regsNode)
}

/**
 * Bit flags combined by parseOptions; each option sets one bit of the returned Int.
 */
private const val OPT_FAST = 1
private const val OPT_SMALL = 2
private const val OPT_ATOMIC = 4
private const val OPT_USE_T = 8
private const val OPT_USE_STACK = 16

/**
 * Ports are emitted in the map's order, which is the order in which they first appear in the bus.
 */
private fun compileAllPorts(compiler: AvrRatCompiler, map: Map<String, Array<RegisterBit?>>, options: Int, tempRegMask: UInt, dev: AvrDevice, loc: SourceLocation) {
    map.forEach { (port, bits) ->
        compilePortWrite(compiler, port, bits, map, options, tempRegMask, dev, loc)
    }
}

/**
 * Chooses the shortest form for one port. Example: r20.7 down to r20.0 in slots 0..7 match pins
 * 7..0 and become one write of r20. If slot 0 holds r20.3 through slot 7 holding r20.4, the
 * register is swapped and written, and then either left swapped when r20 is itself a temporary, or
 * copied into the first temporary before the swap, or swapped back afterwards to restore it.
 */
private fun compilePortWrite(compiler: AvrRatCompiler, port: String, bits: Array<RegisterBit?>,
                             map: Map<String, Array<RegisterBit?>>, options: Int, tempRegMask: UInt,
                             dev: AvrDevice, loc: SourceLocation) {
    println("\t$port, ${bits[0]} ${bits[1]} ${bits[2]} ${bits[3]} ${bits[4]} ${bits[5]} ${bits[6]} ${bits[7]}")
    if (isOrderedBitsOfOneRegister(bits)) {
        writePort(port, bits[0]!!.name, compiler, loc, dev)
    } else if (isOneFullRegisterBits(bits)) {
        val reg = bits[0]!!.name
        val regMask = registerMask(reg)
        if (isSwappableRegisterBits(bits)) {
            val regNode = RegisterNode(loc, reg)
            if (tempRegMask and regMask != 0u) {
                compiler.compileAsmReg("swap", regNode, loc)
                writePort(port, reg, compiler, loc, dev)
            } else if (tempRegMask != 0u) {
                val tempReg = firstTempRegFromMask(tempRegMask)
                val tempRegName = registerName(tempReg)
                val tempRegNode = RegisterNode(loc, tempRegName)
                compiler.compileAsmRegReg("mov", tempRegNode, regNode, loc)
                compiler.compileAsmReg("swap", tempRegNode, loc)
                writePort(port, tempRegName, compiler, loc, dev)
            } else {
                compiler.compileAsmReg("swap", regNode, loc)
                writePort(port, reg, compiler, loc, dev)
                compiler.compileAsmReg("swap", regNode, loc)
            }
        } else compilePortBitsWrite(compiler, port, bits, map, options, tempRegMask, dev, loc)
    } else compilePortBitsWrite(compiler, port, bits, map, options, tempRegMask, dev, loc)
}

/**
 * Writes the bus pins of a port one by one. The value is built in a scratch register, read from the
 * port first when the port has pins outside the bus, so that those pins keep their value. "small"
 * sets and clears the pins on the port itself instead.
 */
private fun compilePortBitsWrite(compiler: AvrRatCompiler, port: String, bits: Array<RegisterBit?>,
                                 map: Map<String, Array<RegisterBit?>>, options: Int, tempRegMask: UInt,
                                 dev: AvrDevice, loc: SourceLocation) {
    // With T, each bus pin is copied through the T flag by bst and bld, so the bus bits need not
    // be cleared first.
    val useT = options and OPT_USE_T != 0
    // Without a temporary register "stack" saves the first of r16..r31 that holds no bus bit.
    val scratch = when {
        options and OPT_SMALL != 0 -> null
        tempRegMask != 0u -> registerName(firstTempRegFromMask(tempRegMask))
        // Registers holding a bit of any port in the map are excluded, so loading the scratch
        // register cannot overwrite a source bit read later for this or another port.
        options and OPT_USE_STACK != 0 -> (16..31).map { "r$it" }.first { r ->
            map.values.none { portBits -> portBits.any { it?.name == r } }
        }
        else -> throw CompilerException("Temporary register expected", loc)
    }
    // The node is only used on paths where scratch is not null.
    val scratchNode = RegisterNode(loc, scratch ?: "")
    // Only a register taken by stack is saved and restored; a given temporary may be clobbered.
    val stack = scratch != null && tempRegMask == 0u
    if (stack) compiler.compileAsmReg("push", scratchNode, loc)
    // cli here and sei below bracket the read of the port, the bit build and the write.
    if (options and OPT_ATOMIC != 0) compiler.compileAsm("cli", loc)
    // Null slots are pins outside the bus; reading the port first keeps their current levels.
    if (scratch != null && bits.contains(null)) readPort(scratch, port, compiler, loc, dev)
    if (scratch != null && !useT) {
        // Example: bus pins in slots 0 and 1 (pins 7 and 6) give busMask 0xC0, and andi with 0x3F
        // clears them. When every slot is a bus pin the mask is 0xFF, and andi with 0 zeroes the
        // unread scratch register.
        val busMask = (0..7).filter { bits[it] != null }.sumOf { 1 shl (7 - it) }
        compiler.compileAsmRegNum("andi", scratchNode, busMask.inv() and 0xFF, loc)
    }
    val address = dev.getIoAddr(port).toString()
    for (i in bits.indices) {
        val bit = bits[i] ?: continue
        val src = RegisterNode(loc, bit.name)
        // Slot i is pin 7 - i, matching the layout from buildMap.
        val pin = 7 - i
        if (scratch == null) {
            // sbrc and sbrs skip the next instruction when the source bit is clear or set
            // respectively, so exactly one of sbi and cbi runs.
            compiler.compileAsmRegNum("sbrc", src, bit.number, loc)
            compiler.compileAsm("sbi", loc, address, pin.toString())
            compiler.compileAsmRegNum("sbrs", src, bit.number, loc)
            compiler.compileAsm("cbi", loc, address, pin.toString())
        } else if (useT) {
            compiler.compileAsmRegNum("bst", src, bit.number, loc)
            compiler.compileAsmRegNum("bld", scratchNode, pin, loc)
        } else {
            // The pin was cleared by andi above, so only set source bits need an ori.
            compiler.compileAsmRegNum("sbrc", src, bit.number, loc)
            compiler.compileAsmRegNum("ori", scratchNode, 1 shl pin, loc)
        }
    }
    if (scratch != null) writePort(port, scratch, compiler, loc, dev)
    if (options and OPT_ATOMIC != 0) compiler.compileAsm("sei", loc)
    if (stack) compiler.compileAsmReg("pop", scratchNode, loc)
}

/**
 * Lists source bits most significant first: bits 7 to 0 of a single register, or of each register
 * of a group in group order. Leading bits are dropped down to maxSize, so for a five-pin bus a
 * single register gives bits 4..0 and bus[0] receives bit 4.
 */
private fun getRegistersBits(node: Node, maxSize: Int): List<RegisterBit> {
    val res = ArrayList<RegisterBit>()
    if (node is RegisterNode) {
        for (i in 7 downTo 0) {
            res.add(RegisterBit(node.reg, i))
        }
    } else if (node is RegisterGroupNode) {
        for (r in 0 until node.size()) {
            for (i in 7 downTo 0) {
                res.add(RegisterBit(node[r], i))
            }
        }
    } else errorRegisterOrPairExpected(node);
    while (res.size > maxSize) {
        res.removeAt(0)
    }
    return res
}

/**
 * Creates an eight-slot array for each port in first-appearance order, then puts regBits[i] into
 * slot 7 - pin of bus[i]. Requires regBits at least as long as bus and pin numbers 0..7; slots of
 * pins not on the bus stay null, and a pin listed twice keeps the later bit.
 */
private fun buildMap(bus: List<Pin>, regBits: List<RegisterBit>, portNamePrefix: String): Map<String, Array<RegisterBit?>> {
    val map = LinkedHashMap<String, Array<RegisterBit?>>()
    bus.forEach {
        val portName = portNamePrefix + it.port
        if (!map.containsKey(portName)) {
            map[portName] = arrayOfNulls(8)
        }
    }
    for (i in bus.indices) {
        val pin = bus[i]
        val portName = portNamePrefix + pin.port
        map[portName]?.set(7 - pin.pin, regBits[i])
    }
    return map
}

/**
 * True only when all eight slots come from one register with numbers falling by one, which for
 * eight slots means bits 7..0, so slot i holds bit 7 - i and the port equals the register.
 */
private fun isOrderedBitsOfOneRegister(bits: Array<RegisterBit?>): Boolean {
    for (i in 0..bits.size - 2) {
        val bit = bits[i]
        val next = bits[i + 1]
        if (bit == null || next == null || bit.name != next.name || bit.number != next.number + 1) {
            return false
        }
    }
    return true
}

/**
 * Checks only that all slots come from one register; bit order is left to isSwappableRegisterBits.
 */
private fun isOneFullRegisterBits(bits: Array<RegisterBit?>): Boolean {
    for (i in 0..bits.size - 2) {
        val bit = bits[i]
        val next = bits[i + 1]
        if (bit == null || next == null || bit.name != next.name) {
            return false
        }
    }
    return true
}

// true when the port bits are the register with its nibbles exchanged
private fun isSwappableRegisterBits(bits: Array<RegisterBit?>): Boolean {
    // Its only caller runs it after isOneFullRegisterBits, so every slot is filled and the !!
    // never meets null.
    return  bits[0]!!.number == 3 &&
            bits[1]!!.number == 2 &&
            bits[2]!!.number == 1 &&
            bits[3]!!.number == 0 &&
            bits[4]!!.number == 7 &&
            bits[5]!!.number == 6 &&
            bits[6]!!.number == 5 &&
            bits[7]!!.number == 4
}

/**
 * Collects each distinct port letter once, in bus order.
 */
private fun getBusPorts(bus: List<Pin>): String {
    var ports = ""
    bus.forEach {
        if (!ports.contains(it.port)) {
            ports += it.port
        }
    }
    return ports
}

/**
 * Concatenates the pin numbers of the given port as text, in bus order; pins 3 and 5 give "35".
 */
private fun getBusPortMask(bus: List<Pin>, port: Char): String {
    var mask = ""
    bus.forEach {
        if (it.port == port) {
            mask += it.pin
        }
    }
    return mask
}

/**
 * Reads a comma-separated string literal in which each trimmed item sets one flag. Example:
 * "atomic, T" gives 4 or 8 = 12. A blank string gives 0, but an empty item, as in "fast,", is
 * reported as an unknown option.
 */
private fun parseOptions(argNode: Node): Int {
    if (argNode is CallArgumentNode) {
        val expr = argNode.expr
        if (expr is StringLiteralNode) {
            if (expr.str.trim().isEmpty()) {
                return 0b0
            }
            return expr.str.split(",").fold(0b0) {acc, s ->
                val res = when (s.trim()) {
                    "fast" -> acc or OPT_FAST
                    "small" -> acc or OPT_SMALL
                    "atomic" -> acc or OPT_ATOMIC
                    "T" -> acc or OPT_USE_T
                    "stack" -> acc or OPT_USE_STACK
                    else -> errorUnknownOption(s, argNode.location)
                }
                println(s)
                res
            }
        }
    }
    errorWrongArgument(argNode)
}

/**
 * Turns one register or a register group into a mask with bit n set for rn; r16 and r17 give
 * 0x30000.
 */
private fun parseTempRegs(argNode: Node): UInt {
    if (argNode is CallArgumentNode) {
        val node = argNode.expr
        if (node is RegisterNode) {
            return registerMask(node.reg)
        }
        if (node is RegisterGroupNode) {
            return node.regs.fold(0u) { acc, r ->
                acc or registerMask(r)
            }
        }
    }
    errorWrongArgument(argNode) 
}

/**
 * The text after the leading r must parse as an integer; r20 gives 1 shl 20.
 */
private fun registerMask(name: String): UInt {
    if (!name.lowercase().startsWith("r")) internalError()
    val number = name.substring(1).toInt()
    return 1u shl number
}

/**
 * Reverses registerMask only for a mask with exactly one bit set.
 */
private fun registerName(mask: UInt): String {
    for (i in 0..31) {
        val rm = 1u shl i
        if (mask == rm) return "r$i"
    }
    return ""
}

/**
 * Returns the lowest set bit as a one-bit mask, so the lowest-numbered temporary wins; 0x30000
 * gives 0x10000, which registerName turns into r16.
 */
private fun firstTempRegFromMask(mask: UInt): UInt {
    for (i in 0..31) {
        val rm = 1u shl i
        if (mask and rm != 0u) return rm
    }
    return 0u
}

/**
 * Expects name->access and returns the identifier left of the arrow.
 */
private fun getBusName(argNode: Node): String {
    if (argNode !is CallArgumentNode) {
        errorWrongArgument(argNode)
    }
    val node = argNode.expr
    if (node is BinaryOperNode && node.operator == Operator.ARROW_RIGHT) {
        val left = node.left
        if (left is IdentifierNode) {
            return left.name
        }
    }
    errorWrongArgument(argNode)
}

/**
 * The prefix is joined with a port letter in buildMap, so port on port B names PORTB.
 */
private fun getPortNamePrefix(argNode: Node): String {
    if (argNode !is CallArgumentNode) {
        errorWrongArgument(argNode)
    }
    val node = argNode.expr
    if (node is BinaryOperNode && node.operator == Operator.ARROW_RIGHT) {
        val right = node.right
        if (right is IdentifierNode) {
            return when (right.name) {
                "port" -> "PORT"
                "ddr" -> "DDR"
                "pin" -> "PIN"
                else -> errorWrongBusAccess(right)
            }
        }
    }
    errorWrongArgument(argNode)
}

/**
 * Addresses up to 0x3F are written with out, larger ones with sts.
 */
private fun writePort(port: String, reg: String, compiler: AvrRatCompiler, loc: SourceLocation, dev: AvrDevice) {
    val address = dev.getIoAddr(port)
    val regNode = RegisterNode(loc, reg)
    if (address <= 0x3F) {
        compiler.compileAsmNumReg("out", address, regNode, loc)
    } else {
        compiler.compileAsmNumReg("sts", address, regNode, loc)
    }
}

/**
 * Mirror of writePort: in for addresses up to 0x3F, lds above.
 */
private fun readPort(reg: String, port: String, compiler: AvrRatCompiler, loc: SourceLocation, dev: AvrDevice) {
    val address = dev.getIoAddr(port)
    val regNode = RegisterNode(loc, reg)
    if (address <= 0x3F) {
        compiler.compileAsmRegNum("in", regNode, address, loc)
    } else {
        compiler.compileAsmRegNum("lds", regNode, address, loc)
    }
}

/**
 * These helpers return Nothing by throwing, so callers can use them as expressions, as after the
 * elvis operator in compileBusWrite.
 */
private fun errorWrongWriteBusCall(node: FunctionCallNode) : Nothing {
    throw CompilerException("Wrong write_bus call", node.location)
}

fun errorBusNotFound(name: String, loc: SourceLocation): Nothing {
    throw CompilerException("Bus not found: $name", loc)
}

private fun errorWrongBusAccess(node: IdentifierNode): Nothing {
    throw CompilerException("Wrong bus syntax: 'pin', 'port' or 'ddr' expected", node.location)
}

private fun errorUnknownOption(s: String, loc: SourceLocation): Nothing {
    throw CompilerException("Unknown option: \"$s\"", loc)
}
