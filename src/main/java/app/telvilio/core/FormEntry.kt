/*
 * Plain holder for one entry's id, date string, win flag and ppt value.
 */
package app.telvilio.core

class FormEntry(val id: String, val date: String, val won: Boolean, val ppt: Double)
