package com.briribex.kmpdfkit.form;

/**
 * Kind of the focused form widget; NONE when no widget has focus. The engine reports the ordinal,
 * so the order must not change.
 */
public enum WidgetType {
    NONE,
    PUSHBUTTON,
    CHECKBOX,
    RADIOBUTTON,
    TEXT,
    LISTBOX,
    COMBOBOX,
    SIGNATURE
}
