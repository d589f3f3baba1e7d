/*
 * Single-method callback interface; implementers receive onChooseAvantar with no arguments.
 */
package com.dravibex.iwop.handler;

public interface MyFragmentListener {
    void onChooseAvantar();
}
