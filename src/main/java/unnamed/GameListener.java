package unnamed;

/**
 * Shared sizes of the game objects. Body width and height of object type t are sizes[2 * t] and
 * sizes[2 * t + 1]: 0 player, 2 turret, 3 soldier, 4 mushroom, 5 snail, 6 bee.
 */
public interface GameListener {
    /**
     * Indices 2 and 3, the pair of type 1, are zero.
     */
    int[] sizes = {20, 40, 0, 0, 40, 40, 30, 46, 20, 30, 24, 30, 16, 16};
    /** Height above the player's feet where its overlay is drawn. */
    int overlayOffset = 62;
}
