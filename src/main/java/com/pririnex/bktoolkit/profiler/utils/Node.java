/*
 * Builds a keyed tree where each node holds a key, a value and children mapped by their own keys,
 * and the self-referential T lets subclasses get their own type back. Descendants are found by
 * walking a key path one level per element.
 */
package com.pririnex.bktoolkit.profiler.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Node<K,V,T extends Node<K,V,T>> {

    protected K key;
    protected V value;
    protected Map<K, T> children;

    public Node(K key, V value){
        this.key = key;
        this.value = value;
        createChildrenMap();
    }

    protected void createChildrenMap() {
        children = new HashMap<K, T>();
    }

    public Map<K, T> getChildren() {
        return Collections.unmodifiableMap(children);
    }

    public T getChild(K key){
        return children.get(key);
    }

    public void addChild(T value){
        // A child whose key is already present replaces the earlier one.
        children.put(value.getKey(), value);
    }

    public V getValue() {
        return value;
    }

    public K getKey() {
        return key;
    }

    /**
     * For path [a, b] this returns child a's child b, while an empty path or a missing key yields
     * null.
     */
    public T findDescendant(List<K> path){
        if(path.size() == 0) return null;

        K key = path.get(0);
        T next = children.get(key);
        if(next == null) return null;

        if(path.size() == 1) return next;

        return next.findDescendant(path.subList(1, path.size()));
    }

    // True when the last element of the path is this node's key.
    public boolean isSelf(List<K> path){
        int size = path.size();
        if(size > 0 && path.get(size - 1).equals(key))
            return true;
        return false;
    }

}
