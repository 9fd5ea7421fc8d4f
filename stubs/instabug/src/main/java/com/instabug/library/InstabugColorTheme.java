package com.instabug.library;

/** Stand-in for the bug-reporting SDK's core: the colour themes of its screens. */
public enum InstabugColorTheme {
    InstabugColorThemeLight, InstabugColorThemeDark
}
