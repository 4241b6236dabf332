/*
 * An exception that carries only a message. validateConnection throws it when the name contains
 * any digit, so main's sample "Tutorial 60" prints that error.
 */
package com.ixbedex.ed2eapp.util

class JException(message: String) : Exception(message) {

    fun main(args: Array<String>) {
        try {
            validateConnection("Tutorial 60")
        } catch (e: JException) {
            println(e.message)
        } catch (e: Exception) {
            println(e.message)
        }

    }

    @Throws(JException::class)
    fun validateConnection(name: String) {
        val regex = Regex(".*\\d+.*")
        if (regex.matches(name)) {
            throw JException("Your name : $name : contains numerals.")
        }
    }
}
