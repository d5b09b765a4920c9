// Plays the monitoring server's part around CertificateChecker: check, let the user accept, check again.
package com.garterel.vropscertificatechecker.example

import com.garterel.vropscertificatechecker.CertificateChecker
import com.garterel.vropscertificatechecker.TargetSpecificCertificate
import com.garterel.vropscertificatechecker.TrustStoreMetadata
import com.integrien.alive.common.adapter3.AdapterBase
import com.integrien.alive.common.adapter3.CheckCertificateResult.CheckCertificateResultState
import com.integrien.alive.common.adapter3.config.AdapterConfig
import com.integrien.alive.common.adapter3.config.CertificateConfig
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.system.exitProcess

private const val USAGE = "Usage: STORE_FILE PASSWORD_PROPERTIES_FILE [--accept] (ALIAS DESCRIPTION PEM_FILE|HOST:PORT)..."

fun main(args: Array<String>) {
    val accept = "--accept" in args
    val rest = args.filter { it != "--accept" }
    // Two file arguments followed by whole triples: 5 arguments give one target and 8 give two,
    // while 6 is rejected.
    if (rest.size < 5 || (rest.size - 2) % 3 != 0) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    // A source of the form host:digits becomes a network address; anything else is read as a PEM
    // file path. With "host:443", the greedy group splits at the last colon, giving "host" and
    // port 443.
    val certificates = rest.drop(2).chunked(3).map { (alias, description, source) ->
        val address = Regex("^(.+):(\\d+)$").matchEntire(source)
        if (address == null) TargetSpecificCertificate(Path.of(source), alias, description)
        else TargetSpecificCertificate(InetSocketAddress(address.groupValues[1], address.groupValues[2].toInt()), alias, description)
    }
    // rest[0] is the store file and rest[1] the password properties file.
    val checker = CertificateChecker(certificates, TrustStoreMetadata(Path.of(rest[0]), Path.of(rest[1])), AdapterLoggerFactory())
    val adapterInstance = ResourceConfig("example adapter instance")
    val adapterConfig = AdapterConfig(adapterInstance)
    // Keyed by thumbprint and passed to every check, so entries added below stay visible to the
    // checker on the next pass.
    val certificateMap = HashMap<String, CertificateConfig>()

    // Without --accept this runs once. With it, each pass accepts the one reported certificate and
    // checks again, until the state is not UNKNOWN_CERTIFICATE.
    while (true) {
        val result = checker.check(adapterConfig, certificateMap)
        // listOfNotNull drops absent parts, so with no message of either kind only the state is
        // printed.
        println(listOfNotNull(result.state, result.message ?: result.localizedMessage?.text).joinToString(": "))
        if (!accept || result.state != CheckCertificateResultState.UNKNOWN_CERTIFICATE) break
        // The user clicks Accept: the server trusts the reported certificate for this adapter instance.
        val accepted = CertificateConfig().apply { thumbprint = AdapterBase.getThumbprint(result.certificateChain[0].encoded) }
        // orEmpty covers a null list, and + builds a new list rather than changing the current
        // one.
        adapterInstance.trustedCertificates = adapterInstance.trustedCertificates.orEmpty() + accepted
        // The key must equal the thumbprint so the checker can find the accepted entry.
        certificateMap[accepted.thumbprint] = accepted
    }
    // Shows how many accepted entries remain in the trusted list and the map after the last check.
    println("Trusted list: ${adapterInstance.trustedCertificates.orEmpty().size} entries; certificate map: ${certificateMap.size} entries")
}
