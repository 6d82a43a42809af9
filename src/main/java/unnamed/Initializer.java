package unnamed;

/**
 * Created by the GameScreen before its other fields are set up; the game keeps no shared tables
 * that need it yet.
 */
public final class Initializer {
}
