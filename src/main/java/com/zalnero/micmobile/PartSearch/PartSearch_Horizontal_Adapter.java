package com.zalnero.micmobile.PartSearch;

/**
 * Declared as a field of PartSearch and never used there.
 */
public class PartSearch_Horizontal_Adapter {
}
