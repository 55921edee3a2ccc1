/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a renderer that no registry serves: something drawn on the map.
 */
package com.baidu.mapapi.map;

/**
 * Lacks the SDK's remove(), so a marker, once added, stays on the map.
 */
public class Overlay {
}
