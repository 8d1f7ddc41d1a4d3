/*
 * The port's state as getEthernetInfo answers the page, with these field names in the JSON.
 */
package com.galbero.core.data

class EthernetInfo(
    var ipAddr: String,
    var subMask: String,
    var gateway: String,
    var dns: String,
    var state: Int,
    var visa: String,
    var mac: String
)
