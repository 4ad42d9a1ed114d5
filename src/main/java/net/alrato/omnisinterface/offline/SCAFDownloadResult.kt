/*
 * The outcome of one SCAFDownloadTask; errorText is set only on FAIL results and carries the
 * reason.
 */
package net.alrato.omnisinterface.offline

enum class SCAFDownloadResultType {
    /** A newer SCAF was downloaded and extracted. */
    SUCCESS,
    /** The local SCAF is up to date. */
    NO_UPDATE,
    FAIL,
}

class SCAFDownloadResult(val state: SCAFDownloadResultType, val errorText: String? = null)
