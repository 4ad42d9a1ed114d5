/*
 * Names the two SCAFs. index fixes their order, and SCAFUtils.scafTypeForIndex maps an index back
 * to its type.
 */
package net.alrato.omnisinterface.offline

/**
 * The two SCAFs: the app's own (its forms) and the client's base SCAF (the client scripts). index is the slot each has
 * in ScafController's arrays.
 */
enum class SCAFType(val index: Int) {
    APP(0),
    OMNIS(1),
}
