package unnamed;

/**
 * Marks the actor that scenes and scripts play on by default (the hero).
 */
public interface SceneIds {
}
