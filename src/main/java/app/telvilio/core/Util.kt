package app.telvilio.core

/** A random id of 8 base-36 characters. */
fun randomId(): String = (1..8).map { "0123456789abcdefghijklmnopqrstuvwxyz".random() }.joinToString("")

/** Whether dotted version [a] is older than [b] ("0.1.9" < "0.1.10"); missing parts count as 0. */
fun versionLess(a: String, b: String): Boolean {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d < 0
    }
    return false
}
