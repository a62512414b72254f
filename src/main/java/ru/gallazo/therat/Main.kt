package ru.gallazo.therat

import java.io.File
import java.io.IOException
import kotlin.system.exitProcess

import ru.gallazo.compiler.compiler.Compiler
import ru.gallazo.compiler.compiler.CompilerException
import ru.gallazo.therat.arch.avr.AvrDevice
import ru.gallazo.therat.avr.AvrRatCompiler
import ru.gallazo.therat.i8085.I8085RatCompiler
import ru.gallazo.therat.i8085.decompiler.I8085Decompiler
import ru.gallazo.therat.i8085.decompiler.Options

private const val USAGE = """usage:
  i8085 FILE               compile FILE to i8080/i8085 assembly, written to FILE's name with .asm
  avr DEVICE FILE          compile FILE to AVR assembly for DEVICE (atmega328p, atmega2560)
  decompile [--8085] [--offset ADDR] [--entry ADDR]... [--chains] [--zero] [--incdec] FILE
                           print the pseudocode of an i8080/i8085 image (.bin/.rom raw, else RKR)"""

fun main(args: Array<String>) {
    try {
        // The compile modes need exact argument counts, so one extra argument falls through to
        // usage.
        when {
            args.size == 2 && args[0] == "i8085" -> compileFile(I8085RatCompiler(), args[1])
            args.size == 3 && args[0] == "avr" -> compileFile(AvrRatCompiler(AvrDevice(args[1])), args[2])
            args.isNotEmpty() && args[0] == "decompile" -> decompile(args.drop(1))
            else -> usage()
        }
    } catch (e: CompilerException) {
        // An error without a location, such as an unknown AVR device, prints as 'error: message'.
        // Otherwise it prints as 'file:line:column: error: message'.
        System.err.println(listOfNotNull(e.location, "error", e.message).joinToString(": "))
        exitProcess(1)
    } catch (e: IOException) {
        System.err.println("error: $e")
        exitProcess(1)
    }
}

private fun usage(): Nothing {
    System.err.println(USAGE)
    exitProcess(2)
}

private fun compileFile(compiler: Compiler, path: String) {
    val file = File(path)
    val lines = compiler.compile(file.readText(), path)
    // The output goes beside the source, so dir/prog.rat becomes dir/prog.asm. Each line ends with
    // a newline, including the last.
    file.resolveSibling(file.nameWithoutExtension + ".asm").writeText(lines.joinToString("\n", postfix = "\n"))
}

private fun decompile(args: List<String>) {
    var is8085 = false
    var options = Options()
    var path: String? = null
    val it = args.iterator()
    while (it.hasNext()) {
        // Each flag rebuilds Options with copy, and --entry may repeat, adding one address each
        // time. A second path or any other -- argument prints usage.
        when (val arg = it.next()) {
            "--8085" -> is8085 = true
            "--offset" -> options = options.copy(romOffset = address(it))
            "--entry" -> options = options.copy(entryPoints = options.entryPoints + address(it))
            "--chains" -> options = options.copy(ratChains = true)
            "--zero" -> options = options.copy(optimizeZero = true)
            "--incdec" -> options = options.copy(optimizeIncDec = true)
            else -> if (path == null && !arg.startsWith("--")) path = arg else usage()
        }
    }
    val decompiler = I8085Decompiler(is8085)
    decompiler.printResult(decompiler.loadFile(path ?: usage(), options))
}

// Decimal, or hex with 0x.
private fun address(args: Iterator<String>): Int {
    val s = if (args.hasNext()) args.next() else usage()
    // '0x1F00' reads as hex 7936 and '4096' as decimal 4096. A missing or unparsable value prints
    // usage, and only a lowercase 0x prefix is recognized.
    return (if (s.startsWith("0x")) s.substring(2).toIntOrNull(16) else s.toIntOrNull()) ?: usage()
}
