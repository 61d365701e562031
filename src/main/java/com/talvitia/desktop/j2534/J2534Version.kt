package com.talvitia.desktop.j2534

/** Version strings an adapter reports via PassThruReadVersion. */
data class J2534Version(
    val firmware: String,
    val dll: String,
    val api: String,
)
