package com.galbero.core

// What the web UI gets as onUsbNotification
class UsbNotification(val mode: String, val isValid: Boolean)
