/**
 * Marker interface of the game's units; it declares no members.
 */
interface Actor {
}
