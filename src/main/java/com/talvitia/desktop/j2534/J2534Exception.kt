package com.talvitia.desktop.j2534

/**
 * A J2534 DLL call failed (PassThruOpen/Connect/IoCtl/etc.). Carries the raw
 * J2534 status code.
 */
class J2534Exception(message: String, val code: Int) : Exception(message)
