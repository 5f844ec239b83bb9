package com.ea.nimble;

/**
 * A part of the library with its own id, brought back from its stored state by restore().
 */
public abstract class Component {
    public abstract String getComponentId();

    public abstract void restore();
}
