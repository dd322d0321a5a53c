package eu.prilavik.corax.stomp

// END-LINE
const val NL: String = "\\n"

// END-LINE x2
const val NBODY: String = "\\n\\n"

// END-OF-MESSAGE
const val EOM: String = "\\u0000"

/**
 * Escapes quote, backslash and control characters (LF and CR as \n and \r) so the body can sit
 * inside the JSON string, e.g. a"b becomes a\"b.
 */
fun escapeStompBody(inString: String): String {
    // Stays null until the first character needing escape; if none is found, the input is returned
    // unchanged.
    var sbu: StringBuilder? = null
    var i = 0
    val len = inString.length - 1
    while (i <= len) {
        val c = inString[i]
        if (c == '"') {
            sbu = getStringBuilder(sbu, inString, i)
            sbu.append("\\\"")
        } else if (c == '\n') {
            sbu = getStringBuilder(sbu, inString, i)
            sbu.append("\\n")
        } else if (c == '\r') {
            sbu = getStringBuilder(sbu, inString, i)
            sbu.append("\\r")
        } else if (c == '\\') {
            sbu = getStringBuilder(sbu, inString, i)
            sbu.append("\\\\")
        } else if (c < ' ') {
            sbu = getStringBuilder(sbu, inString, i)
            sbu.append("\\u%04x".format(c.code))
        } else {
            if (sbu != null) {
                sbu.append(c)
            }
        }
        if (i == len) {
            break
        }
        i++
    }
    return if (sbu != null) sbu.toString() else inString
}

private fun getStringBuilder(sbu: StringBuilder?, inString: String, i: Int): StringBuilder {
    var sb = sbu
    if (sb == null) {
        sb = StringBuilder(inString.length)
        // Copies the unescaped prefix before character i on first use.
        sb.append(inString.substring(0, i))
    }
    return sb
}
