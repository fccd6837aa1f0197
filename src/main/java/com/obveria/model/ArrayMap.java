package com.obveria.model;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in the order they were put, so saved maps print in a fixed order.
 */
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
}
