package com.garterel.vropscertificatechecker

import com.integrien.alive.common.adapter3.config.CertificateConfig

data class TrustedCertificates(
    val ourCertificates: Set<TargetSpecificCertificate>,
    val otherCertificates: List<CertificateConfig>
)
