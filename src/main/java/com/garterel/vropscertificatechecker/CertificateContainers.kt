package com.garterel.vropscertificatechecker

import com.integrien.alive.common.adapter3.config.CertificateConfig

// Note: the CertificateConfigs contained here are from the config of an AdapterInstance
// object. This should not be our own certificate; it should be from some other source.
data class TrustedCertificates(val ourCertificates: Set<TargetSpecificCertificate>, val otherCertificates: List<CertificateConfig>)
