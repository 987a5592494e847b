/*
 * Holds a nullable rendered string, so a missing value stays null.
 */
package com.example.hamdeltv

data class Title(val rendered: String?)
