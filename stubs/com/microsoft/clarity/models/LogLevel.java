/*
 * Stand-in for the Microsoft Clarity log levels (com.microsoft.clarity:clarity), because the
 * Clarity SDK can't be had here. Only the level the app uses.
 */
package com.microsoft.clarity.models;

public enum LogLevel {
    None
}
