/*
 * Stand-in for the Acceleo 3 engine, which no reachable registry serves: only the type that
 * Generate_vmj names.
 */
package org.eclipse.acceleo.engine.generation.strategy;

/**
 * Strategy that decides how generated files are written.
 */
public interface IAcceleoGenerationStrategy {
}
