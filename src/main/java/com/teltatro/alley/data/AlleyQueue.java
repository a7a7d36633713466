/*
 * Callback type with one method, execute, taking no arguments and returning nothing.
 */
package com.teltatro.alley.data;

public interface AlleyQueue {
    void execute();
}
