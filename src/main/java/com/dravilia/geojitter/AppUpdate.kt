/*
 * Holds the version, build number, url and notes of an app update.
 */
package com.dravilia.geojitter

data class AppUpdate(val version: String, val build: Int, val url: String, val notes: String)
