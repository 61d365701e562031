/*
 * IOException subtype without a message that isDeviceError always counts as a device error.
 */
package com.talvitia.desktop.errors

import java.io.IOException

class DeviceIoException : IOException()
