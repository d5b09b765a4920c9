/*
 * Holds our certificates missing from the trust store, split by adapter-instance approval.
 */
package com.garterel.vropscertificatechecker

data class MissingCertificates(
    val trusted: List<TargetSpecificCertificate>,
    val untrusted: List<TargetSpecificCertificate>
)
