/*
 * Declares a single no-argument update callback for implementers.
 */
package com.cyvalia.race;

public interface Updatable {

	void update();

}
