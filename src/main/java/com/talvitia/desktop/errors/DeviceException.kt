/*
 * Exception without a message that isDeviceError always counts as a device error.
 */
package com.talvitia.desktop.errors

class DeviceException : Exception()
