package app.util

/**
 * The e-mail addresses of a stored list as the pickers show them: blanks and nulls dropped,
 * surrounding spaces removed, each address once, in the order first seen.
 */
fun toEmailList(emails: List<String?>?): ArrayList<String> {
    val result = ArrayList<String>()
    emails?.forEach { email ->
        val address = email?.trim()
        if (!address.isNullOrEmpty() && !result.contains(address)) {
            result.add(address)
        }
    }
    return result
}
