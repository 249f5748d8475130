package net.bridario.core.v1.commons.model;

/**
 * A model that stores itself through the app's content providers.
 */
public interface IActiveRecord {

	long save();

	Object read();

	boolean update();

	boolean delete();
}
