package ru.gallazo.therat.arch.i8085

// The i8080 mnemonics, with RIM and SIM of the i8085.
enum class I8085Cmd {
    ACI, ADC, ADD, ADI, ANA, ANI, CALL, CC, CM, CMA, CMC, CMP, CNC, CNZ, CP, CPE, CPI, CPO, CZ, DAA, DAD, DCR, DCX,
    DI, EI, HLT, IN, INR, INX, JC, JM, JMP, JNC, JNZ, JP, JPE, JPO, JZ, LDA, LDAX, LHLD, LXI, MOV, MVI, NOP, ORA,
    ORI, OUT, PCHL, POP, PUSH, RAL, RAR, RC, RET, RIM, RLC, RM, RNC, RNZ, RP, RPE, RPO, RRC, RST, RZ, SBB, SBI,
    SHLD, SIM, SPHL, STA, STAX, STC, SUB, SUI, XCHG, XRA, XRI, XTHL;

    // JMP and CALL with their conditional forms, which all take an address.
    fun isJumpOrCall() = this in JUMPS_AND_CALLS
}

private val JUMPS_AND_CALLS = setOf(I8085Cmd.JMP, I8085Cmd.JNZ, I8085Cmd.JZ, I8085Cmd.JNC, I8085Cmd.JC, I8085Cmd.JPO,
        I8085Cmd.JPE, I8085Cmd.JP, I8085Cmd.JM, I8085Cmd.CALL, I8085Cmd.CNZ, I8085Cmd.CZ, I8085Cmd.CNC, I8085Cmd.CC,
        I8085Cmd.CPO, I8085Cmd.CPE, I8085Cmd.CP, I8085Cmd.CM)
