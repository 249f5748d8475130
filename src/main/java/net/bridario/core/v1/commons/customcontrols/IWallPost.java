package net.bridario.core.v1.commons.customcontrols;

/**
 * An entry to publish on a social network's wall; each network's control takes its own kind
 * (FacebookWallPost for Facebook).
 */
public interface IWallPost {
}
