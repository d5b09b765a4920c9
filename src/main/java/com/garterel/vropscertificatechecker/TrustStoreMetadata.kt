/*
 * Pairs a trust store file path with its password properties file path.
 */
package com.garterel.vropscertificatechecker

import java.nio.file.Path

data class TrustStoreMetadata(val storeFile: Path, val passwordPropertiesFile: Path)
