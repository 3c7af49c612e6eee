package com.zalnero.micmobile.LookUp;

/**
 * Declared as a field of ListViewAndroidExample and never used there.
 */
public class BaseAdapter2 {
}
