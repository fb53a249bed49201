/*
 * Stand-in for the maker's client SDK: a channel to the platform.
 */
package com.melraro.channel;

public interface TSChannel extends TSChannelWrapper {
}
