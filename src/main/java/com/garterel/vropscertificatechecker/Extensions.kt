/*
 * Formats a path for display as the Repr of its absolute path string.
 */
package com.garterel.vropscertificatechecker

import com.vmware.reprlib.Repr

import java.nio.file.Path

fun Path.repr(): String {
    return Repr.repr(toAbsolutePath().toString())
}
