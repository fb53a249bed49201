/*
 * Stand-in for the maker's client SDK: the base type of a device's other resources.
 */
package com.melraro.client;

public abstract class PeerUnitRes extends TSNode {
}
