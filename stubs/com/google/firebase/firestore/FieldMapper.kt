// Part of the Firestore stand-in (see FirebaseFirestore.kt): turns maps and plain objects into
// stored fields and back, the way Firestore stores numbers (Long, Double) and lists.
package com.google.firebase.firestore

import java.lang.reflect.Modifier

internal object FieldMapper {
    fun toFields(data: Any): Map<String, Any?> = when (data) {
        is Map<*, *> -> data.entries.associate { (key, value) -> key.toString() to store(value) }
        else -> fieldsOf(data.javaClass).associate { it.name to store(it.get(data)) }
    }

    fun <T> toObject(fields: Map<String, Any?>, valueType: Class<T>): T {
        val instance = valueType.getDeclaredConstructor().newInstance()
        // Fields the class lacks are ignored; fields the document lacks keep their defaults.
        fieldsOf(valueType).filter { it.name in fields && (fields[it.name] != null || !it.type.isPrimitive) }.forEach { field ->
            field.set(instance, convert(fields[field.name], field.type))
        }
        return instance
    }

    /**
     * Values of different types are compared by their text here; for example, 10 against "9"
     * compares "10" with "9". Firestore instead orders values of different types by type before
     * value.
     */
    fun compare(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Comparable<*> && a.javaClass == b?.javaClass -> @Suppress("UNCHECKED_CAST") (a as Comparable<Any>).compareTo(b)
        else -> a.toString().compareTo(b.toString())
    }

    private fun fieldsOf(type: Class<*>) = type.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }

    private fun store(value: Any?): Any? = when (value) {
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Collection<*> -> value.map(::store)
        is Array<*> -> value.map(::store)
        else -> value
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
        List::class.java.isAssignableFrom(type) -> (value as List<*>).toList()
        else -> value
    }
}
