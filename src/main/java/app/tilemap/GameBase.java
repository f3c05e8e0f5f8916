package app.tilemap;

/**
 * Game's superclass. Game keeps all of its state in statics, so nothing is shared through here.
 */
public class GameBase {
}
