// Stand-in for the makeup engine's face data (not available here): only what this project calls.
package com.pf.ymk.engine;

/** The neighbour shades of a matched shade: the index and colour distance of each (-1 when none). */
public class ShadeNeighborResult {

    public int lighter_item_index = -1;
    public double lighter_item_delta_e;
    public int darker_item_index = -1;
    public double darker_item_delta_e;
    public int warmer_item_index = -1;
    public double warmer_item_delta_e;
    public int cooler_item_index = -1;
    public double cooler_item_delta_e;
}
