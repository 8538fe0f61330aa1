/*
 * Maps the left and right mouse buttons to the integer codes 1 and 2.
 */
package ovh.devcraft.shared.input

enum class MouseButton(val button: Int) {
    LEFT(1), RIGHT(2)
}
