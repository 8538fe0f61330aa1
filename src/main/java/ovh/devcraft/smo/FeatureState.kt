package ovh.devcraft.smo

/**
 * Lifecycle of a feature that can be switched on and off (signaling connection, mesh, overlay).
 */
enum class FeatureState {
    DISABLED,
    ENABLING,
    ENABLED,
    DISABLING,
}
