package com.briribex.kmpdfkit.annotation.stamp;

/**
 * Which kind of stamp the next tap places; NULL when none is chosen.
 */
public enum StampType {
    NULL,
    STANDARD_STAMP,
    TEXT_STAMP,
    IMAGE_STAMP
}
