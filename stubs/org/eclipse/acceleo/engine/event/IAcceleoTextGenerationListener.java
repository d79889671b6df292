/*
 * Stand-in for the Acceleo 3 engine, which no reachable registry serves: only the type that
 * Generate_vmj names.
 */
package org.eclipse.acceleo.engine.event;

/**
 * Listener of the text that a generation writes.
 */
public interface IAcceleoTextGenerationListener {
}
