package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend: only its enabled flag. This stand-in draws no legend.
 */
public class Legend {
    public boolean enabled = true;
}
