package com.talvitia.desktop.j2534

/**
 * One usable J2534 device entry: its DLL, the registry view it was found in
 * and the DLL bitness.
 */
data class J2534Device(
    val name: String,
    val key: String,
    val dllPath: String,
    val view: String,
    val dllBitness: String,
    val protocols: List<String> = emptyList(),
)
