/*
 * The settings the page sends to applyEthernetConfig; fields missing from the JSON keep the
 * defaults given here.
 */
package com.galbero.core.data

class EthernetConfiguration(
    val isDhcp: Boolean = false,
    val isAuto: Boolean = false,
    val isStatic: Boolean = false,
    val ipAddress: String = "",
    val mask: String = "",
    val gateway: String = "",
    var dns: String = ""
)
