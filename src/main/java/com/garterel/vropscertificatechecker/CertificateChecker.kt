package com.garterel.vropscertificatechecker

import com.integrien.alive.common.adapter3.CheckCertificateResult
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.config.AdapterConfig
import com.integrien.alive.common.adapter3.config.CertificateConfig
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.reprlib.Repr
import com.vmware.vcops.common.l10n.LocalizedMsg
import com.vmware.vrops.logging.AdapterLoggerFactory

import java.security.cert.Certificate

class CertificateChecker constructor(
    // Certificates specific to the target. Any of these missing from the trust store are reported
    // to the user so that they can be accepted and added to the trust store.
    private val targetSpecificCertificates: Iterable<TargetSpecificCertificate>,
    private val trustStoreMetadata: TrustStoreMetadata,
    private val loggerFactory: AdapterLoggerFactory) {

    private val logger: Logger = loggerFactory.getLogger(javaClass)

    /**
     * Checks the given adapter instance to ensure that all our certificates are installed in our
     * trust store. If our certificates are fully installed, we will return success. If any of our
     * certificates are in the adapter instance trust list, we will set the trust list to the other
     * certificates only, removing ours. If any of our certificates are missing from the trust
     * store, but in the trust list, then we will add them to the trust store. If any of our
     * certificates are missing from the trust store, and missing from the trust list, then we
     * report one of them as an unknown certificate so that the user is prompted to accept it.
     *
     * @param adapterConfig Configuration of the adapter instance that is being checked.
     *
     * @param certificateMap Certificate map of the adapter instance. Any of our certificates found
     *                       in the trust list of the adapter instance are removed from it.
     *
     * @return Result object indicating success or failure, and the certificate to accept on
     *         failure.
     */
    fun check(adapterConfig: AdapterConfig,
              certificateMap: MutableMap<String, CertificateConfig>): CheckCertificateResult {
        val adapterInstance = adapterConfig.getAdapterInstResource()
        logger.debug("Starting certificate check for adapter instance $adapterInstance")
        try {
            val thumbprintToTargetSpecificCertificate = indexTargetSpecificCertificatesByThumbprint()

            // Remove our certificates from list of trusted certificates if they are in there.
            val trustedCertificates = categorizeAdapterInstanceTrustedCertificates(
                adapterInstance, thumbprintToTargetSpecificCertificate)
            if (trustedCertificates.ourCertificates.isEmpty()) {
                logger.debug("None of our certificates are in the list of certificates trusted by adapter instance $adapterInstance")
            } else {
                logger.debug("Removing ${Repr.repr(trustedCertificates.ourCertificates, "certificate")} of ours from list of trusted certificates for adapter instance $adapterInstance by setting trusted certificates to list containing ${Repr.repr(trustedCertificates.otherCertificates,"certificate")} from other sources. Note that the result of this operation is not always successful nor does it always take effect immediately.")
                adapterInstance.setTrustedCertificates(trustedCertificates.otherCertificates)

                logger.debug("Removing ${Repr.repr(trustedCertificates.ourCertificates,"certificates")} of ours from certificate map for adapter instance $adapterInstance")
                trustedCertificates.ourCertificates.forEach { ourCertificate ->
                    logger.debug("Removing $ourCertificate from certificate map for adapter instance $adapterInstance")
                    val oldCertificateConfig = certificateMap.remove(ourCertificate.thumbprint)
                    if (oldCertificateConfig == null) {
                        logger.debug("${ourCertificate.toString().capitalize()} was not present in certificate map for adapter instance $adapterInstance")
                    } else {
                        logger.debug("Successfully removed $ourCertificate from certificate map for adapter instance $adapterInstance")
                    }
                }
            }

            val vropsTrustStore = VropsGlobalTrustStore(trustStoreMetadata, loggerFactory)
            val missingCertificates = findMissingCertificates(
                vropsTrustStore,
                trustedCertificates.ourCertificates,
                thumbprintToTargetSpecificCertificate.values)

            // Our certificates that are missing from the trust store but were found in the trusted
            // certificate list of the adapter instance are added to the trust store.
            if (missingCertificates.trusted.isNotEmpty()) {
                logger.debug("Found ${Repr.repr(missingCertificates.trusted, "certificate")} that are newly-trusted and missing from the trust store; adding them")
                vropsTrustStore.add(missingCertificates.trusted)
            }

            return formatResult(missingCertificates.untrusted)
        } catch (e: Exception) {
            val result = CheckCertificateResult()
            result.setState(CheckCertificateResult.CheckCertificateResultState.FAILURE)
            result.setMessage(e.message)
            result.setLocalizedMessage(LocalizedMsg._tr(e.message))
            return result
        }
    }

    private fun indexTargetSpecificCertificatesByThumbprint(): Map<String, TargetSpecificCertificate> {
        if (targetSpecificCertificates.none()) {
            throw Exception("Must provide at least one target-specific certificate")
        }

        val thumbprintToCertificate = LinkedHashMap<String, TargetSpecificCertificate>()

        logger.debug("Indexing target-specific certificates by thumbprint")
        targetSpecificCertificates.forEach {
            val oldValue = thumbprintToCertificate.get(it.thumbprint)
            if (oldValue == null) {
                thumbprintToCertificate.put(it.thumbprint, it)
            } else {
                throw Exception("Found existing certificate $oldValue with same thumbprint as $it")
            }
        }

        return thumbprintToCertificate
    }

    /**
     * @param thumbprintToOurCertificate Mapping where the keys are the thumbprints of our
     *                                   certificates.
     */
    private fun categorizeAdapterInstanceTrustedCertificates(adapterInstance: ResourceConfig, thumbprintToOurCertificate: Map<String, TargetSpecificCertificate>): TrustedCertificates {
        logger.debug("Finding certificates trusted by adapter instance ${adapterInstance} that match our certificates")

        val ourCertificates = HashSet<TargetSpecificCertificate>()
        val otherCertificates = ArrayList<CertificateConfig>()

        val adapterInstanceTrustedCertificates = adapterInstance.getTrustedCertificates()?: emptyList()
        if (adapterInstanceTrustedCertificates.isEmpty()) {
            logger.debug("Adapter instance $adapterInstance had no trusted certificates")
        } else {
            adapterInstanceTrustedCertificates.forEach { adapterInstanceTrustedCertificate ->
                val ourCertificate = thumbprintToOurCertificate.get(adapterInstanceTrustedCertificate.getThumbprint())
                if (ourCertificate == null) {
                    logger.debug("Certificate trusted by adapter instance $adapterInstance did not match any of our certificates")
                    otherCertificates.add(adapterInstanceTrustedCertificate)
                } else {
                    logger.debug("Found $ourCertificate trusted by adapter instance $adapterInstance")
                    ourCertificates.add(ourCertificate)
                }
            }
        }

        return TrustedCertificates(ourCertificates, otherCertificates)
    }

    // Finds our target-specific certificates that are missing from the global trust store, split
    // into those the user has approved (trusted by the adapter instance) and those not yet approved.
    private fun findMissingCertificates(trustStore: VropsGlobalTrustStore,
                                        trustedCertificates: Set<TargetSpecificCertificate>,
                                        targetSpecificCertificates: Iterable<TargetSpecificCertificate>): MissingCertificates {
        val trustedTargetSpecificCertificates = ArrayList<TargetSpecificCertificate>()
        val untrustedTargetSpecificCertificates = ArrayList<TargetSpecificCertificate>()

        logger.debug("Checking the global vROps trust store for our target-specific certificates")
        targetSpecificCertificates.forEach { targetSpecificCertificate ->
            if (trustStore.contains(targetSpecificCertificate)) {
                logger.debug("${targetSpecificCertificate.toString().capitalize()} is already in trust store")
            } else {
                if (trustedCertificates.contains(targetSpecificCertificate)) {
                    logger.debug("${targetSpecificCertificate.toString().capitalize()} is missing from the trust store but user has approved it")
                    trustedTargetSpecificCertificates.add(targetSpecificCertificate)
                } else {
                    logger.debug("${targetSpecificCertificate.toString().capitalize()} is missing from the trust store and user has not approved it")
                    untrustedTargetSpecificCertificates.add(targetSpecificCertificate)
                }
            }
        }

        return MissingCertificates(trustedTargetSpecificCertificates, untrustedTargetSpecificCertificates)
    }

    private fun formatResult(missingUntrustedCertificates: List<TargetSpecificCertificate>): CheckCertificateResult {
        if (missingUntrustedCertificates.isEmpty()) {
            logger.debug("All target-specific certificates are installed; certificate check passed!")
            val result = CheckCertificateResult()
            result.setState(CheckCertificateResult.CheckCertificateResultState.SUCCESS)
            result.setPassesHostnameVerification(true)
            return result
        }

        logger.debug("Certificate check failed due to certificates missing from vROps global trust store")

        // Only one certificate can be reported per result, so the first missing one is reported.
        val firstMissingUntrustedCertificate = missingUntrustedCertificates.first()
        val untrustedCount = missingUntrustedCertificates.size
        if (untrustedCount > 1) {
            logger.debug("Found $untrustedCount missing untrusted certificates. We can only report one, so we are arbitrarily choosing $firstMissingUntrustedCertificate")
        }
        logger.debug("Reporting untrusted $firstMissingUntrustedCertificate")

        val result = CheckCertificateResult()
        result.setCertificateChain(arrayOf<Certificate>(firstMissingUntrustedCertificate.certificate))
        result.setSkipHostNameVerification(true)
        result.setState(CheckCertificateResult.CheckCertificateResultState.UNKNOWN_CERTIFICATE)
        result.setLocalizedMessage(LocalizedMsg._tr("${firstMissingUntrustedCertificate.description} TLS certificate missing from trust store. Click Accept to add it and try again."))
        return result
    }
}
