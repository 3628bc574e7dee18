/*
 * Declares an empty final class with no fields or methods.
 */
package com.dormefen.videoclip;

public final class AppConstants {
}
