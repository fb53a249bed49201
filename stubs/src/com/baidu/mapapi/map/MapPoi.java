/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: a point of interest
 * of the base map.
 */
package com.baidu.mapapi.map;

public class MapPoi {
}
