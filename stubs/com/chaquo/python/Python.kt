/*
 * Stand-in for Chaquopy's com.chaquo.python.Python: the served chaquopy_java jar needs Android's
 * native Python and cannot run here. This one starts Debian's CPython (/usr/bin/python3) once per
 * process with the platform's path, and hands every call on to it, so that the project's Python
 * code computes every result; PyObject is a handle on a value that lives in that interpreter.
 */
package com.chaquo.python

import java.io.BufferedReader
import java.io.File
import java.io.PrintWriter
import java.util.Base64

class Python private constructor(private val bridge: Bridge) {

    /** Where the app's Python code lies. */
    abstract class Platform {
        abstract fun getPath(): String
    }

    fun getModule(name: String): PyObject = bridge.obj(bridge.ask("import", name))!!

    companion object {
        private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun isStarted() = instance != null

        @JvmStatic
        @Synchronized
        fun start(platform: Platform) {
            check(instance == null) { "Python is already started" }
            instance = Python(Bridge(platform.getPath()))
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): Python = checkNotNull(instance) { "Python is not started" }
    }
}

/**
 * One python3 process that answers a line for each line asked: "ok<TAB>answer" or "err<TAB>message".
 * Objects stay in its table under a handle; "none" stands for Python's None, which Java sees as null.
 */
internal class Bridge(path: String) {
    private val process = ProcessBuilder("/usr/bin/python3", "-u", "-c", DRIVER)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .apply { environment()["PYTHONPATH"] = File(path).absolutePath }
        .start()
    private val requests = PrintWriter(process.outputStream.bufferedWriter(), true)
    private val answers: BufferedReader = process.inputStream.bufferedReader()

    @Synchronized
    fun ask(vararg words: String): String {
        requests.println(words.joinToString("\t"))
        val answer = answers.readLine() ?: throw IllegalStateException("python3 has stopped")
        val (status, value) = answer.split('\t', limit = 2)
        if (status != "ok") throw RuntimeException(decode(value))
        return value
    }

    fun obj(handle: String) = if (handle == "none") null else PyObject(this, handle)

    companion object {
        fun encode(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())
        fun decode(text: String) = String(Base64.getDecoder().decode(text))

        private val DRIVER = """
import sys, base64, importlib
out, sys.stdout = sys.stdout, sys.stderr
objs = {}
def put(o):
    if o is None:
        return 'none'
    objs[id(o)] = o
    return str(id(o))
def arg(a):
    kind, v = a[0], a[2:]
    return {'b': lambda: base64.b64decode(v), 's': lambda: base64.b64decode(v).decode(),
            'f': lambda: float(v), 'i': lambda: int(v), 'z': lambda: v == 'true',
            'o': lambda: objs[int(v)], 'n': lambda: None}[kind]()
for line in sys.stdin:
    op, *a = line.rstrip('\n').split('\t')
    try:
        o = objs[int(a[0])] if op != 'import' else None
        if op == 'import': r = put(importlib.import_module(a[0]))
        elif op == 'getattr': r = put(getattr(o, a[1], None))
        elif op == 'call': r = put(o(*map(arg, a[1:])))
        elif op == 'str': r = base64.b64encode(str(o).encode()).decode()
        elif op == 'len': r = str(len(o))
        elif op == 'items': r = ' '.join(put(x) for x in o)
        elif op == 'bool': r = str(bool(o))
        elif op == 'float': r = repr(float(o))
        out.write('ok\t' + r + '\n')
    except Exception as e:
        out.write('err\t' + base64.b64encode(repr(e).encode()).decode() + '\n')
    out.flush()
"""
    }
}
