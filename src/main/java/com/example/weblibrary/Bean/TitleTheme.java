package com.example.weblibrary.Bean;

/**
 * Colour of the toolbar's title: white selects the white layouts, black the black ones.
 */
public enum TitleTheme {
    white,
    black
}
