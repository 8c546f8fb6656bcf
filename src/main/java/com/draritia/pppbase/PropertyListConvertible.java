package com.draritia.pppbase;

/**
 * An object that PropertyListWriter can write: it hands over a property list value (a HashMap,
 * ArrayList, String, Integer or Boolean, nested as needed) that stands for it.
 */
public interface PropertyListConvertible {
    /**
     * Nested values may be convertibles too. The returned value itself is unwrapped only once.
     */
    Object toPropertyList();
}
