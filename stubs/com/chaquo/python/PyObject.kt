/*
 * Stand-in for Chaquopy's PyObject: a handle on a value in the python3 process that the Python
 * stand-in runs. Every member asks that process; nothing is computed here.
 */
package com.chaquo.python

class PyObject internal constructor(private val bridge: Bridge, private val handle: String) {

    /** The attribute of that name, or null where there is none. */
    operator fun get(key: String): PyObject? = bridge.obj(bridge.ask("getattr", handle, key))

    fun call(vararg args: Any?): PyObject? =
        bridge.obj(bridge.ask("call", handle, *args.map(::argument).toTypedArray()))

    fun isEmpty() = bridge.ask("len", handle) == "0"

    /** The items, None among them as null. */
    @Suppress("UNCHECKED_CAST")
    fun asList(): List<PyObject> =
        bridge.ask("items", handle).split(' ').filter { it.isNotEmpty() }.map(bridge::obj) as List<PyObject>

    fun toBoolean() = bridge.ask("bool", handle) == "True"

    fun toDouble() = bridge.ask("float", handle).toDouble()

    override fun toString() = Bridge.decode(bridge.ask("str", handle))

    private fun argument(value: Any?): String = when (value) {
        null -> "n:"
        is ByteArray -> "b:" + java.util.Base64.getEncoder().encodeToString(value)
        is String -> "s:" + Bridge.encode(value)
        is Boolean -> "z:$value"
        is Float, is Double -> "f:$value"
        is Number -> "i:$value"
        is PyObject -> "o:" + value.handle
        else -> throw IllegalArgumentException("cannot pass ${value.javaClass} to Python")
    }
}
