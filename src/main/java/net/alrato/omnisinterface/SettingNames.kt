/*
 * Keys into the Settings map; setting DEBUG_WEBVIEW also changes WebView debugging.
 */
package net.alrato.omnisinterface

object SettingNames {
    const val USE_LOCAL_TIME = "USE_LOCAL_TIME"
    const val EXPECT_SCAFS = "EXPECT_SCAFS"

    const val DEBUG_WEBVIEW = "DEBUG_WEBVIEW"
}
